/*
 * Exercises the app end to end under Robolectric. It covers MainActivity's theme and default list,
 * and a tapped station playing from a local StationServer until its stream title reaches the
 * session metadata and the notification. It also checks that media buttons reach the session
 * callback. Each test that starts PlayerService calls onDestroy itself before the server closes.
 */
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

    /**
     * Reads the artist field, which these tests expect to hold the please-wait text first and the
     * stream title later.
     */
    private static String artist(PlayerService service) {
        return Playback.sessionMetadata(service).getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
    }

    @Test
    public void launcherListsDefaultStationsOnceThemed() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(R.style.MainThemeBlue, (int) shadowOf(activity).callGetThemeResId());
        assertEquals(61, Playback.stationList(activity).getAdapter().getCount());
        // A second launch still shows 61, so the defaults are not inserted again.
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(61, Playback.stationList(activity).getAdapter().getCount());
        assertEquals("Beveik Radijas", Playback.stationList(activity).getAdapter().getItem(0).toString());
    }

    @Test
    public void tappedStationPlaysWithTitleInSessionAndNotification() throws Exception {
        try (StationServer server = new StationServer()) {
            server.setTitle("Artist - Song");
            // The first launch runs before the insert, and a second launch builds the list that
            // includes the new station. It sits at position 0, as the saved last id shows.
            Robolectric.setupActivity(MainActivity.class);
            final RadioSource station = Playback.addStation(server);
            final ListView list = Playback.stationList(Robolectric.setupActivity(MainActivity.class));
            list.performItemClick(null, 0, 0);

            final PlayerService service = Playback.startedService();
            assertEquals(PlaybackStateCompat.STATE_PLAYING, Playback.sessionState(service));
            // Playing is reported at once, while the artist still holds the please-wait text until
            // the server's title is read.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.please_wait), artist(service));
            assertEquals(station.getSourceId(), PrefsStore.getLastRadioId());
            // The title arrives through the player's own thread, so the test polls instead of
            // asserting straight away.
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
        // Runs the main looper so that sending the PendingIntent is delivered as a service start.
        ShadowLooper.idleMainLooper();
        // peek leaves the media button intent queued, so startedService below starts the service
        // with this pause intent.
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(Intent.ACTION_MEDIA_BUTTON, started.getAction());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE,
                ((KeyEvent) started.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());

        try (StationServer server = new StationServer()) {
            // The last station id is set before the service starts, and onPlay then puts that
            // station's name into the metadata title.
            PrefsStore.setLastRadioId(RuntimeEnvironment.getApplication(), Playback.addStation(server).getSourceId());
            final PlayerService service = Playback.startedService();
            // The callback is read from the session's private fields, so the calls reach it
            // directly without going through a controller.
            final MediaSessionCompat.Callback callback = ReflectionHelpers.getField(
                    ReflectionHelpers.getField(service.session, "mImpl"), "mCallback");
            callback.onPlay();
            assertEquals(PlaybackStateCompat.STATE_PLAYING, Playback.sessionState(service));
            assertEquals("A Stand-in FM", Playback.sessionMetadata(service).getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            callback.onPause();
            assertEquals(PlaybackStateCompat.STATE_PAUSED, Playback.sessionState(service));
            callback.onPlay();
            assertEquals(PlaybackStateCompat.STATE_PLAYING, Playback.sessionState(service));
            callback.onStop();
            assertEquals(PlaybackStateCompat.STATE_STOPPED, Playback.sessionState(service));
            service.onDestroy();
        }
    }
}
