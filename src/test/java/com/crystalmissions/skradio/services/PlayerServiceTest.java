package com.crystalmissions.skradio.services;

import static com.crystalmissions.skradio.services.Playback.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.widget.ListView;

import app.radio.helpers.MediaUtils;
import app.radio.helpers.PrefsStore;

import com.crystalmissions.ltradio.R;
import com.crystalmissions.skradio.MainActivity;
import com.crystalmissions.skradio.MyApplication;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import radio.RadioSource;
import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    private static int state(PlayerService service) {
        return service.session.getController().getPlaybackState().getState();
    }

    private static String artist(PlayerService service) {
        return Playback.sessionMetadata(service).getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
    }

    private static RadioSource addStation(StationServer server) {
        return MyApplication.getDatabase()
                .insertAll(List.of(new RadioSource("A Stand-in FM", server.getUrl(), server.getUrl(), "w", true))).get(0);
    }

    private static PlayerService startedService() {
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void launcherListsDefaultStationsOnceThemed() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(R.style.MainThemeBlue, (int) shadowOf(activity).callGetThemeResId());
        assertEquals(61, Playback.stationList(activity).getAdapter().getCount());
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(61, Playback.stationList(activity).getAdapter().getCount());
        assertEquals("Beveik Radijas", Playback.stationList(activity).getAdapter().getItem(0).toString());
    }

    @Test
    public void tappedStationPlaysWithTitleInSessionAndNotification() throws Exception {
        try (StationServer server = new StationServer()) {
            server.setTitle("Artist - Song");
            Robolectric.setupActivity(MainActivity.class);
            final RadioSource station = addStation(server);
            final ListView list = Playback.stationList(Robolectric.setupActivity(MainActivity.class));
            list.performItemClick(null, 0, 0);

            final PlayerService service = startedService();
            assertEquals(PlaybackStateCompat.STATE_PLAYING, state(service));
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.please_wait), artist(service));
            assertEquals(station.getSourceId(), PrefsStore.getLastRadioId());
            waitFor(() -> "Artist - Song".equals(Playback.notificationText(service)));
            assertEquals("Artist - Song", artist(service));
            assertEquals("A Stand-in FM", shadowOf(service).getLastForegroundNotification()
                    .extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            service.onDestroy();
        }
    }

    @Test
    public void mediaButtonsReachTheSessionCallback() throws Exception {
        final PendingIntent pause = MediaUtils.createMediaButtonIntent(RuntimeEnvironment.getApplication(),
                PlaybackStateCompat.ACTION_PAUSE);
        pause.send();
        ShadowLooper.idleMainLooper();
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(Intent.ACTION_MEDIA_BUTTON, started.getAction());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE,
                ((KeyEvent) started.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());

        try (StationServer server = new StationServer()) {
            PrefsStore.setLastRadioId(RuntimeEnvironment.getApplication(), addStation(server).getSourceId());
            final PlayerService service = startedService();
            final MediaSessionCompat.Callback callback = ReflectionHelpers.getField(
                    ReflectionHelpers.getField(service.session, "mImpl"), "mCallback");
            callback.onPlay();
            assertEquals(PlaybackStateCompat.STATE_PLAYING, state(service));
            assertEquals("A Stand-in FM", Playback.sessionMetadata(service).getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            callback.onPause();
            assertEquals(PlaybackStateCompat.STATE_PAUSED, state(service));
            callback.onPlay();
            assertEquals(PlaybackStateCompat.STATE_PLAYING, state(service));
            callback.onStop();
            assertEquals(PlaybackStateCompat.STATE_STOPPED, state(service));
            service.onDestroy();
        }
    }
}
