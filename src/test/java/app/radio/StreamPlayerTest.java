/*
 * Robolectric tests of StreamPlayer as its host sees it. Each test builds a player with a Recorder
 * as its PlayerCallback and starts it through play, which sets station metadata and calls loadUri.
 * The tests then check the states, metadata and audio session ids the Recorder caught.
 * StationServer supplies the stream URL. mockConstruction replaces every platform Equalizer the
 * player builds. mockStatic on CastContext.getSharedInstance yields a mocked Cast session, and the
 * test answers each of that session's pending results by hand. waitFor covers the asynchronous
 * parts, waiting until a condition holds.
 */
package app.radio;

import static com.crystalmissions.skradio.services.Playback.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyShort;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.content.Context;
import android.media.audiofx.Equalizer;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import app.radio.helpers.PrefsStore;

import callbacks.PlayerCallback;

import com.crystalmissions.ltradio.R;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class StreamPlayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Artist text shown while loading; the first test expects it right after loadUri.
     */
    private final String pleaseWait = context.getString(R.string.please_wait);

    /** Records what the player tells the service. */
    private static final class Recorder implements PlayerCallback {
        /**
         * Only the latest report of each kind is kept, so assertions see the last state, id and
         * metadata.
         */
        int state;
        int audioSessionId;
        MediaMetadataCompat metadata;

        @Override
        public void onAudioSessionIdChanged(int audioSessionId) {
            this.audioSessionId = audioSessionId;
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            this.state = state.getState();
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            this.metadata = metadata;
        }

        /**
         * Ignored, as no test here checks notifications.
         */
        @Override
        public void onNotificationRequired(PlaybackStateCompat state, String status) {
        }

        /**
         * Throws while no metadata has been reported, so it is called only after loadUri.
         */
        String artist() {
            return metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
        }
    }

    private static MediaMetadataCompat station(String url) {
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Station")
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, url)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, "android.resource://icon")
                .build();
    }

    /**
     * Same order the service uses: metadata first, then loadUri.
     */
    private StreamPlayer play(Recorder recorder, String url) {
        final StreamPlayer player = new StreamPlayer(context, recorder);
        player.setMetadata(station(url));
        player.loadUri();
        return player;
    }

    @Test
    public void localPlaybackStates() throws Exception {
        try (StationServer server = new StationServer()) {
            final Recorder recorder = new Recorder();
            final StreamPlayer player = play(recorder, server.getUrl());
            // PLAYING is reported at once, with the please-wait artist, before any audio arrives.
            assertEquals(PlaybackStateCompat.STATE_PLAYING, recorder.state);
            assertEquals(pleaseWait, recorder.artist());
            // The server has no stream title set, so the player's cleared artist reads null.
            waitFor(() -> recorder.artist() == null);

            // A paused player still counts as playing.
            player.pause();
            assertTrue(player.isPaused());
            assertTrue(player.isPlaying());
            player.resume();
            assertFalse(player.isPaused());

            // stop reports PAUSED rather than STOPPED, and loadUri can start again from there.
            player.stop();
            assertEquals(PlaybackStateCompat.STATE_PAUSED, recorder.state);
            player.loadUri();
            assertEquals(PlaybackStateCompat.STATE_PLAYING, recorder.state);
            // interrupt reports STOPPED but leaves isPaused true, while reset ends with isPlaying
            // false.
            player.interrupt();
            assertEquals(PlaybackStateCompat.STATE_STOPPED, recorder.state);
            assertTrue(player.isPaused());
            // reset straight after a fresh loadUri must still end in STOPPED.
            player.loadUri();
            player.reset();
            assertEquals(PlaybackStateCompat.STATE_STOPPED, recorder.state);
            assertFalse(player.isPlaying());
        }
    }

    @Test
    public void errorsStopPlaybackAndM3u8GoesThroughHls() throws Exception {
        // Closed before use, so nothing answers at its URL and the load fails.
        final StationServer closed = new StationServer();
        closed.close();
        final Recorder unreachable = new Recorder();
        play(unreachable, closed.getUrl());
        // A failed load ends in PAUSED, the same state stop gives.
        waitFor(() -> unreachable.state == PlaybackStateCompat.STATE_PAUSED);

        // The stand-in answers MP3 on any path: the HLS playlist parser rejects it, progressive plays it.
        try (StationServer server = new StationServer()) {
            final Recorder hls = new Recorder();
            // Only the URL suffix changes, so the player must choose HLS from the .m3u8 ending
            // alone.
            play(hls, server.getUrl().replace(".mp3", ".m3u8"));
            waitFor(() -> hls.state == PlaybackStateCompat.STATE_PAUSED);
        }
    }

    @Test
    public void streamTitleBecomesArtist() throws Exception {
        try (StationServer server = new StationServer()) {
            // The whole stream title becomes the artist, while the title keeps the station name.
            server.setTitle("Artist - Song");
            final Recorder recorder = new Recorder();
            play(recorder, server.getUrl());
            waitFor(() -> "Artist - Song".equals(recorder.artist()));
            assertEquals("Station", recorder.metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        }
    }

    /** The audio device's equalizer is a mock: its settings are checked on the calls it gets. */
    @Test
    public void equalizerTakesPresetOrElseBandLevels() throws Exception {
        // Each Equalizer construction's arguments in order, which are priority and audio session
        // id.
        final List<List<?>> arguments = new ArrayList<>();
        try (StationServer server = new StationServer();
             MockedConstruction<Equalizer> equalizers = mockConstruction(Equalizer.class, (equalizer, c) -> {
                 arguments.add(c.arguments());
                 // Range -1500..1500 and two bands, so band 1's stored Short.MAX_VALUE must be
                 // clamped to 1500.
                 when(equalizer.getBandLevelRange()).thenReturn(new short[] { -1500, 1500 });
                 when(equalizer.getNumberOfBands()).thenReturn((short) 2);
                 // Preset 9 throws, which the third run uses to reach the error path.
                 doThrow(new UnsupportedOperationException()).when(equalizer).usePreset((short) 9);
             })) {
            // Stored settings: equalizer on, band 0 at 300, band 1 above the range, and no preset
            // yet.
            PrefsStore.setEqualizerEnabled(context, true);
            PrefsStore.setEqualizerBandLevel(context, (short) 0, (short) 300);
            PrefsStore.setEqualizerBandLevel(context, (short) 1, Short.MAX_VALUE);
            final Recorder recorder = new Recorder();
            // Reset at once, since only the settings applied at load matter; every run builds its
            // own Equalizer.
            play(recorder, server.getUrl()).reset();
            // Priority 0 and the id the player reported through onAudioSessionIdChanged.
            assertEquals(List.of(0, recorder.audioSessionId), arguments.get(0));
            final Equalizer bands = equalizers.constructed().get(0);
            verify(bands).setBandLevel((short) 0, (short) 300);
            verify(bands).setBandLevel((short) 1, (short) 1500);
            // With no preset stored, levels are set band by band.
            verify(bands, never()).usePreset(anyShort());

            // A stored preset takes over: usePreset(2) and no band levels.
            PrefsStore.setEqualizerActivePreset(context, (short) 2);
            play(new Recorder(), server.getUrl()).reset();
            verify(equalizers.constructed().get(1)).usePreset((short) 2);
            verify(equalizers.constructed().get(1), never()).setBandLevel(anyShort(), anyShort());

            PrefsStore.setEqualizerActivePreset(context, (short) 9);
            final Recorder failed = new Recorder();
            play(failed, server.getUrl()).reset();
            // The failing preset is logged through EventLogger with the session id, and that
            // Equalizer is released; get(0) needs no earlier EventLogger entry in this test.
            assertEquals("equalizer_error: audioSessionId=" + failed.audioSessionId,
                    ShadowLog.getLogsForTag("EventLogger").get(0).msg);
            verify(equalizers.constructed().get(2)).release();
        }
    }

    /** The Cast device's stand-in: a connected session whose requests the test answers one by one. */
    @Test
    public void castRequestsRunOneAtATime() throws Exception {
        // Mocks chain CastContext to SessionManager to CastSession to RemoteMediaClient, the path
        // CastHelper walks.
        final SessionManager sessions = mock(SessionManager.class);
        final CastSession session = mock(CastSession.class);
        final RemoteMediaClient client = mock(RemoteMediaClient.class);
        final CastContext castContext = mock(CastContext.class);
        when(castContext.getSessionManager()).thenReturn(sessions);
        when(sessions.getCurrentCastSession()).thenReturn(session);
        when(session.getRemoteMediaClient()).thenReturn(client);
        // Callbacks of requests sent but not yet answered, oldest first; poll answers the oldest.
        final ArrayDeque<ResultCallback<RemoteMediaClient.MediaChannelResult>> inFlight = new ArrayDeque<>();
        final PendingResult<RemoteMediaClient.MediaChannelResult> pending = mock(PendingResult.class);
        // Every load and stop returns this one PendingResult, so each setResultCallback queues one
        // more callback.
        doAnswer(i -> inFlight.add(i.getArgument(0))).when(pending).setResultCallback(any());
        when(client.load(any(MediaLoadRequestData.class))).thenReturn(pending);
        when(client.stop()).thenReturn(pending);
        final RemoteMediaClient.MediaChannelResult ok = mock(RemoteMediaClient.MediaChannelResult.class);
        // Success status, which CastHelper turns into "OK".
        when(ok.getStatus()).thenReturn(Status.RESULT_SUCCESS);

        try (MockedStatic<CastContext> cast = mockStatic(CastContext.class);
             StationServer server = new StationServer()) {
            // Cast looks available and the session connected, so loadUri sends a Cast load instead
            // of playing locally.
            cast.when(() -> CastContext.getSharedInstance(any(Context.class))).thenReturn(castContext);
            when(session.isConnected()).thenReturn(true);
            final Recorder recorder = new Recorder();
            final StreamPlayer player = play(recorder, server.getUrl());
            assertEquals(PlaybackStateCompat.STATE_PLAYING, recorder.state);
            final ArgumentCaptor<MediaLoadRequestData> request = ArgumentCaptor.forClass(MediaLoadRequestData.class);
            verify(client).load(request.capture());
            // The load carries the server URL as its content id.
            assertEquals(server.getUrl(), request.getValue().getMediaInfo().getContentId());

            // While the load is in flight, a stop and then a play wait; only the newest runs, once.
            player.stop();
            player.play();
            inFlight.poll().onResult(ok);
            // After the first answer there are two loads and no stop: the stop was dropped for the
            // later play.
            verify(client, times(2)).load(any(MediaLoadRequestData.class));
            verify(client, never()).stop();
            inFlight.poll().onResult(ok);
            // Both answers are used up, so no request is left waiting.
            assertTrue(inFlight.isEmpty());

            // Play while playing restarts: stop, then load.
            player.play();
            // The first answer completes the stop; only then is the third load sent, answered
            // next.
            inFlight.poll().onResult(ok);
            verify(client).stop();
            inFlight.poll().onResult(ok);
            verify(client, times(3)).load(any(MediaLoadRequestData.class));

            // A session that ends resets.
            final ArgumentCaptor<SessionManagerListener<CastSession>> listener = ArgumentCaptor.forClass(SessionManagerListener.class);
            // The player registered a listener for CastSession sessions; capturing it lets the
            // test end the session.
            verify(sessions).addSessionManagerListener(listener.capture(), eq(CastSession.class));
            // Ending the session reports STOPPED and sends a second stop, whose answer is then
            // consumed.
            listener.getValue().onSessionEnded(session, 0);
            assertEquals(PlaybackStateCompat.STATE_STOPPED, recorder.state);
            verify(client, times(2)).stop();
            inFlight.poll().onResult(ok);

            // Without a session the player plays locally; a session that starts takes it over.
            when(session.isConnected()).thenReturn(false);
            final Recorder local = new Recorder();
            final StreamPlayer localPlayer = play(local, server.getUrl());
            verify(sessions, times(2)).addSessionManagerListener(listener.capture(), eq(CastSession.class));
            when(session.isConnected()).thenReturn(true);
            // A started session makes that local player send a fourth load and stay PLAYING.
            listener.getValue().onSessionStarted(session, "app");
            verify(client, times(4)).load(any(MediaLoadRequestData.class));
            assertEquals(PlaybackStateCompat.STATE_PLAYING, local.state);

            // A waiting request answered at once (the session has gone) runs once.
            localPlayer.reset();
            when(session.isConnected()).thenReturn(false);
            // Answering the last load releases the waiting request; with no connected session
            // CastHelper answers it directly without calling client.stop, so stops stay at two and
            // nothing new is queued.
            inFlight.poll().onResult(ok);
            assertTrue(inFlight.isEmpty());
            verify(client, times(2)).stop();
        }
    }
}
