package app.radio;

import a5.h0_2;

import analytics.EventLogger;
import analytics.EventLoggerFactory;

import android.content.ContentResolver;
import android.content.Context;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import app.radio.helpers.CastHelper;
import app.radio.helpers.MediaUtils;
import app.radio.helpers.PrefsStore;

import callbacks.PlayerCallback;
import callbacks.ResultCallback;

import com.crystalmissions.ltradio.R;
import com.crystalmissions.skradio.services.BasePlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.a1_2;
import com.google.android.exoplayer2.k_2;
import com.google.android.exoplayer2.n0_2;
import com.google.android.exoplayer2.o0_2;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;

import equalizer.EqualizerBand;

import k6.p_2;
import k6.q_2;
import k6.r_2;

import r5.i0_2;

/**
 * Plays one stream either through a local player or through a cast session. While prepared is
 * true, requests go to the cast session instead of the local player.
 */
public final class StreamPlayer extends BasePlayer {
    private final Context appContext;
    private String url = null;
    private final r_2<p_2> sessionListener = new r_2<p_2>() {
        @Override
        public void i(p_2 castSession, String appId) {
            // A cast session has started. If audio is playing, the local player is dropped and
            // playback is asked for again through the cast queue.
            prepared = true;
            if (playing) {
                releasePlayer();
                requestPlay();
            }
        }

        @Override
        public void e(p_2 castSession, int error) {
            // reset() runs while prepared is still true, so its stop request still goes to the
            // cast session. busy is then cleared so later requests start at once.
            reset();
            prepared = false;
            busy = false;
        }

        @Override
        public void a(p_2 castSession) {
        }

        @Override
        public void b(p_2 castSession, boolean flag) {
        }

        @Override
        public void c(p_2 castSession, int error) {
        }

        @Override
        public void d(p_2 castSession, int error) {
        }

        @Override
        public void f(p_2 castSession, String sessionId) {
        }

        @Override
        public void g(p_2 castSession) {
        }

        @Override
        public void h(p_2 castSession, int reason) {
        }
    };
    private PlayerCallback callback;
    private MediaMetadataCompat metadata;
    private k_2 player;
    private boolean prepared;
    private q_2 session;
    private String status;
    private Equalizer equalizer;
    private int state;
    private boolean playing;
    private boolean paused;
    private EventLogger logger;

    // Cast requests run one at a time; the last one asked for while busy waits in action.
    private boolean busy;
    private ResultCallback action;

    public StreamPlayer(Context context, PlayerCallback callback) {
        super(context);
        this.appContext = context.getApplicationContext();
        this.callback = callback;

        initSession(context);
        setState(PlaybackStateCompat.STATE_PAUSED);
    }

    private void preparePlayer(final String url) {
        // A player is built only when none exists and no cast session is active, so repeated calls
        // don't create a second player.
        if (player == null && !prepared) {
            player = new k_2.b_2(appContext).f();
            // The value passed here is used as the audio session id for the equalizer and for the
            // callback.
            setupEqualizer(player.p());
            player.c(2);
            // The user agent depends on the URL prefix.
            final String userAgent = url.startsWith("http://stream-data.example/radioLiveData") ?
                    MediaUtils.buildUserAgent() :
                    i0_2.h0(appContext, appContext.getPackageName());
            final e4.a_2.b_2 dataSourceFactory = new e4.a_2.b_2(
                    MediaUtils.createHttpClient(false)
            )
                    .c(userAgent);
            // M3U8 URLs get an HLS source with an explicit MIME type; any other URL uses the
            // generic factory.
            final a5.a_2 mediaSource = MediaUtils.isM3u8Url(url) ?
                    new HlsMediaSource.Factory(dataSourceFactory)
                    .a(new n0_2.c_2().h(url).d("application/x-mpegURL").a()) :
                    new h0_2.b_2(dataSourceFactory)
                    .b(new n0_2.c_2().h(url).a());
            player.b(mediaSource);
            player.F();
            player.h(new a1_2.e_2() {
                @Override
                public void K(int state) {
                    if (state == 3) {
                        if (equalizer != null && PrefsStore.isEqualizerEnabled(appContext)) {
                            equalizer.setEnabled(true);
                        }
                        // The status is cleared only while it still holds the wait text, so a
                        // title set from stream metadata is kept.
                        if (appContext.getString(R.string.please_wait).equals(status)) {
                            setStatusText(null);
                        }
                        return;
                    }

                    if (state == 6 || state == 8) {
                        setStatusText(appContext.getString(R.string.please_wait));
                    }
                }

                @Override
                public void y(PlaybackException e) {
                    // Any playback error stops playback and releases the player.
                    stop();
                }

                @Override
                public void Q(o0_2 mediaMetadata) {
                    setStatusText((String) mediaMetadata.k);
                }
            });
        }
    }

    private PlaybackStateCompat buildPlaybackState() {
        final PlaybackStateCompat.b_2 builder = new PlaybackStateCompat.b_2()
                .b(getPlaybackStateCode());
        builder.d(state, -1L, 1, SystemClock.elapsedRealtime());
        return builder.a();
    }

    private ResultCallback makeStartAction() {
        return o -> StreamPlayer.this.startSession(o);
    }

    private ResultCallback makePlayAction() {
        return o -> StreamPlayer.this.playSession(o);
    }

    private ResultCallback makeStopAction() {
        return o -> StreamPlayer.this.stopSession(o);
    }

    /**
     * If no request is running, this one runs now. Otherwise it replaces the waiting action, so
     * only the newest waiting request survives.
     */
    private void requestStart() {
        if (!busy) {
            busy = true;
            makeStartAction().onResult(null);
        } else {
            action = makeStartAction();
        }
    }

    private void requestPlay() {
        if (!busy) {
            busy = true;
            makePlayAction().onResult(null);
        } else {
            action = makePlayAction();
        }
    }

    private void requestStop() {
        if (!busy) {
            busy = true;
            makeStopAction().onResult(null);
        } else {
            action = makeStopAction();
        }
    }

    private EventLogger getLogger(Context context) {
        if (logger == null) {
            logger = new EventLoggerFactory().create(context);
        }

        return logger;
    }

    /**
     * The offered actions follow the state: stopped allows play and pause, paused allows play and
     * stop, playing allows pause and stop. Any other state offers every action, including
     * play/pause.
     */
    private long getPlaybackStateCode() {
        final long action;

        switch (state) {
            case PlaybackStateCompat.STATE_STOPPED:
                action = PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE;

                break;
            case PlaybackStateCompat.STATE_PAUSED:
                action = PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_STOP;

                break;
            case PlaybackStateCompat.STATE_PLAYING:
                action = PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_STOP;

                break;
            default:
                action = PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_STOP;
        }

        return action;
    }

    private void initSession(Context context) {
        final k6.b_2 castContext = CastHelper.getCastContext(context);
        if (castContext != null) {
            // If the session is already connected at construction, play() goes to the cast session
            // from the start.
            session = castContext.c();
            session.a(sessionListener);
            if (CastHelper.isConnected(session)) {
                prepared = true;
            }
        }
    }

    private void handleStartResult(Object result) {
        // Any result other than "OK" marks playback stopped; either way the queue moves on.
        if (!result.equals("OK")) {
            setState(PlaybackStateCompat.STATE_STOPPED);
        }

        finishPending();
    }

    private void afterStart(Object result) {
        CastHelper.loadMedia(session, metadata, r -> StreamPlayer.this.handleStartResult(r));
    }

    private void startSession(Object result) {
        // Starting stops the current cast media first, and only then loads the metadata.
        CastHelper.stopMedia(session, r -> StreamPlayer.this.afterStart(r));
    }

    private void handlePlayResult(Object result) {
        if (!result.equals("OK")) {
            setState(PlaybackStateCompat.STATE_STOPPED);
        }

        finishPending();
    }

    private void playSession(Object result) {
        CastHelper.loadMedia(session, metadata, r -> StreamPlayer.this.handlePlayResult(r));
    }

    private void handleStopResult(Object result) {
        finishPending();
    }

    private void stopSession(Object result) {
        CastHelper.stopMedia(session, r -> StreamPlayer.this.handleStopResult(r));
    }

    /**
     * A first or different URL releases the old player and builds a new one. The same URL is
     * rebuilt only when not playing; preparePlayer does nothing if a player still exists.
     */
    private void changeUrl(String url) {
        final boolean differs = this.url == null || !url.equals(this.url);
        if (differs) {
            releasePlayer();
            this.url = url;
            preparePlayer(url);
            startPlayback();
        } else if (!isPlaying()) {
            preparePlayer(url);
            startPlayback();
        }
    }

    /**
     * A waiting action runs with busy still true, and its own completion calls back here. busy is
     * cleared only when nothing is waiting.
     */
    private void finishPending() {
        if (action != null) {
            action.onResult(null);
            action = null;
        } else {
            busy = false;
        }
    }

    private void releasePlayer() {
        setStatusText(null);

        if (player != null) {
            player.a();
            player = null;
        }

        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
    }

    /**
     * The session id is reported even when the equalizer is off. A stored preset of 0 or more
     * takes priority over the stored band levels.
     */
    private void setupEqualizer(int sessionId) {
        callback.onAudioSessionIdChanged(sessionId);

        if (PrefsStore.isEqualizerEnabled(appContext)) {
            if (equalizer != null) {
                equalizer.release();
                equalizer = null;
            }

            try {
                equalizer = new Equalizer(0, sessionId);

                final short presetNumber = PrefsStore.getEqualizerActivePreset(appContext);
                if (presetNumber > -1) {
                    equalizer.usePreset(presetNumber);
                    return;
                }

                final short[] bandLevelRange = equalizer.getBandLevelRange();

                for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
                    final EqualizerBand band =
                            new EqualizerBand(i, bandLevelRange[0], bandLevelRange[1],
                                    equalizer.getCenterFreq(i),
                                    PrefsStore.getEqualizerBandLevel(appContext, i));
                    equalizer.setBandLevel(i, band.getLevel());
                }
            } catch (Exception e) {
                equalizer = null;
                getLogger(appContext)
                        .logEvent(appContext, "equalizer_error", "audioSessionId", sessionId);
            }
        }
    }

    private void setState(int state) {
        // playing is true only for STATE_PLAYING, so paused and stopped both clear it.
        this.playing = (state == PlaybackStateCompat.STATE_PLAYING);
        this.state = state;
        callback.onPlaybackStateChanged(buildPlaybackState());
    }

    private void setStatusText(String text) {
        status = text;
        updateMetadata();
    }

    /**
     * Without metadata nothing is published. The status text goes into the artist field, and the
     * notification is refreshed only while playing.
     */
    private void updateMetadata() {
        if (metadata != null) {
            final Uri artUri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(
                            appContext.getResources().getResourcePackageName(R.drawable.album_art))
                    .appendPath(appContext.getResources().getResourceTypeName(R.drawable.album_art))
                    .appendPath(appContext.getResources().getResourceEntryName(R.drawable.album_art))
                    .build();
            callback.onMetadataChanged(new MediaMetadataCompat.b_2()
                    .d(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                            metadata.k(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                    .d(MediaMetadataCompat.METADATA_KEY_TITLE,
                            metadata.k(MediaMetadataCompat.METADATA_KEY_TITLE))
                    .d(MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
                            metadata.k(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
                    .d(MediaMetadataCompat.METADATA_KEY_ARTIST, status)
                    .d(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artUri.toString())
                    .d(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                            appContext.getString(R.string.google_play_image))
                    .a()
            );
            if (playing) {
                updateNotification();
            }
        }
    }

    @Override
    protected void setMetadata(MediaMetadataCompat metadata) {
        this.metadata = metadata;
        // New metadata clears the previous status text.
        setStatusText(null);
    }

    @Override
    public MediaMetadataCompat getMetadata() {
        return metadata;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    protected void stop() {
        setState(PlaybackStateCompat.STATE_PAUSED);
        releasePlayer();

        if (prepared) {
            requestStop();
        }
    }

    @Override
    protected void play() {
        // With a cast session, if already playing, the media is restarted (stop, then load);
        // otherwise it is loaded. Locally, the state changes only when a player exists and
        // player.j() is false; otherwise nothing changes.
        if (prepared) {
            if (playing) {
                requestStart();
            } else {
                requestPlay();
            }
            setState(PlaybackStateCompat.STATE_PLAYING);
        } else if (player != null && !player.j()) {
            setStatusText(appContext.getString(R.string.please_wait));
            player.e(true);
            setState(PlaybackStateCompat.STATE_PLAYING);
        }
    }

    @Override
    public void reset() {
        setState(PlaybackStateCompat.STATE_STOPPED);
        releasePlayer();

        if (prepared) {
            requestStop();
        }
    }

    @Override
    public void pause() {
        // Pausing leaves the state at playing and only sets paused. resume() clears paused even
        // when no player exists.
        if (player != null && playing) {
            player.e(false);
            paused = true;
        }
    }

    @Override
    public void resume() {
        if (player != null && playing) {
            player.e(true);
        }
        paused = false;
    }

    @Override
    public void loadUri() {
        // metadata must be set before this is called.
        changeUrl(metadata.k(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
    }

    @Override
    public void setVolume(float volume) {
        if (player != null) {
            player.d(volume);
        }
    }

    @Override
    public void interrupt() {
        // Only local playback is affected. paused is set after reset() because reset does not
        // touch it.
        if (!prepared && playing) {
            reset();
            paused = true;
        }
    }

    @Override
    protected void updateNotification() {
        callback.onNotificationRequired(buildPlaybackState(), status);
    }
}
