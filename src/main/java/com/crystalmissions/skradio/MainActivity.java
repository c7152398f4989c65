/*
 * Lists every stored station in a plain list and starts the player service with the tapped
 * station's id.
 */
package com.crystalmissions.skradio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.crystalmissions.skradio.services.PlayerService;

import java.util.List;

import app.radio.helpers.ThemeManager;
import radio.RadioSource;

/** The station list; a tap asks the player service to play the station. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so any theme it sets is in effect when
        // the list is built.
        ThemeManager.applyTheme(this);
        super.onCreate(savedInstanceState);
        // On first run the empty catalogue is filled with defaults, then read again so the list
        // shows the saved rows.
        if (RadioSource.loadAll().isEmpty()) {
            RadioSource.populateDefaults();
        }
        final List<RadioSource> stations = RadioSource.loadAll();
        final ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, stations));
        // The service gets only the id and builds the station itself; each tap starts it again
        // with the new id.
        list.setOnItemClickListener((parent, view, position, id) -> startService(new Intent(this, PlayerService.class)
                .putExtra(PlayerService.EXTRA_RADIO_ID, stations.get(position).getSourceId())));
        setContentView(list);
    }
}
