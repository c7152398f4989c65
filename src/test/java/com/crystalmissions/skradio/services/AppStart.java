/*
 * Drives MainActivity, PlayerService and the Playback helpers in sequence. It prints the station
 * list before and after a station is added, then the session state and notification before and
 * after the stream title arrives. Its only check is the timeout in Playback.waitFor.
 */
package com.crystalmissions.skradio.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.support.v4.media.MediaMetadataCompat;
import android.widget.ListView;

import com.crystalmissions.skradio.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import station.StationServer;

/**
 * The app started in its host, Robolectric, as a user would: the station list comes up, an own
 * station at the stand-in server is added and tapped, and what the user sees is printed.
 * Run it with the README's start command; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        try (StationServer station = new StationServer()) {
            station.setTitle("Stand-in FM - first song");
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            System.out.println("Stations: " + names(activity, 5));

            Playback.addStation(station);
            // The activity is set up again so its list is built after the insert. Position 0 is
            // then the added station, as PlayerServiceTest confirms through the saved last station
            // id.
            activity = Robolectric.setupActivity(MainActivity.class);
            System.out.println("Stations: " + names(activity, 3));
            final ListView list = Playback.stationList(activity);
            list.performItemClick(null, 0, 0);

            // The click only queues a service start; startedService replays that intent to create
            // and run the service.
            final PlayerService service = Playback.startedService();
            print(service);
            Playback.waitFor(() -> "Stand-in FM - first song".equals(Playback.notificationText(service)));
            print(service);
            // This runs while the server is still open; the try block closes the server
            // afterwards.
            service.onDestroy();
        }
    }

    private static String names(MainActivity activity, int count) {
        final ListView list = Playback.stationList(activity);
        final StringBuilder names = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // count must not exceed the list's size. The total follows in brackets, for example
            // five names followed by (61) for the defaults alone.
            names.append(i == 0 ? "" : ", ").append(list.getAdapter().getItem(i));
        }
        return names + " ... (" + list.getAdapter().getCount() + ")";
    }

    private static void print(PlayerService service) {
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("Session state: " + Playback.sessionState(service)
                + " (3 = playing), now playing: "
                + Playback.sessionMetadata(service).getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
                + ", notification: " + (notification == null ? "none yet"
                : notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
}
