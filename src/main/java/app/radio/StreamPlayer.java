/*
 * Plays one radio stream for a media-session host, either through a local ExoPlayer with an
 * optional equalizer and a custom metadata renderer, or, while a cast session is connected, by
 * sending start, load and stop requests through CastHelper. Every change of state goes through
 * setState, which derives playing and pushes a PlaybackStateCompat with its allowed actions to the
 * PlayerCallback. Every change of status text goes through setStatusText, which republishes the
 * station metadata with the status as the artist line. Cast requests run one at a time: busy marks
 * one in flight, and at most one later request waits in action until finishPending runs it.
 * setMetadata must be called before loadUri, since loadUri reads the media URI from that metadata.
 */
package app.radio;

import analytics.EventLogger;
import analytics.EventLoggerFactory;

import android.content.ContentResolver;
import android.content.Context;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import app.player.metadata.MetadataRenderer;
import app.radio.helpers.CastHelper;
import app.radio.helpers.MediaUtils;
import app.radio.helpers.PrefsStore;

import callbacks.PlayerCallback;
import callbacks.ResultCallback;

import com.crystalmissions.ltradio.R;
import com.crystalmissions.skradio.services.BasePlayer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import equalizer.EqualizerBand;

import java.util.ArrayList;

/**
 * Plays one stream either through a local player or through a cast session. While casting is
 * true, requests go to the cast session instead of the local player.
 */
public final class StreamPlayer extends BasePlayer {
    /**
     * The application context is kept instead of the caller's context, so a shorter-lived context
     * is not held by the player, prefs or resource lookups.
     */
    private final Context appContext;
    /**
     * URL of the stream last passed to changeUrl; while it is null, the first changeUrl always
     * counts as a new URL.
     */
    private String url = null;
    /**
     * Added in initSession; it switches casting on when a cast session starts and off when it
     * ends.
     */
    private final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarted(CastSession castSession, String appId) {
            casting = true;
            // A stream already playing locally is released and loaded on the cast session instead;
            // playing stays true, so the reported state does not change.
            if (playing) {
                releasePlayer();
                requestPlay();
            }
        }

        @Override
        public void onSessionEnded(CastSession castSession, int error) {
            // reset() runs while casting is still true, so its stop request still goes to the
            // cast session. busy is then cleared so later requests start at once.
            reset();
            casting = false;
            busy = false;
        }

        // The remaining callbacks do nothing, so a resumed session does not set casting here.
        @Override
        public void onSessionStarting(CastSession castSession) {
        }

        @Override
        public void onSessionResumed(CastSession castSession, boolean flag) {
        }

        @Override
        public void onSessionStartFailed(CastSession castSession, int error) {
        }

        @Override
        public void onSessionResumeFailed(CastSession castSession, int error) {
        }

        @Override
        public void onSessionResuming(CastSession castSession, String sessionId) {
        }

        @Override
        public void onSessionEnding(CastSession castSession) {
        }

        @Override
        public void onSessionSuspended(CastSession castSession, int reason) {
        }
    };
    private PlayerCallback callback;
    /**
     * Station metadata from setMetadata; its id, title and URI are copied into every republished
     * metadata, and loadUri plays its URI. updateMetadata does nothing while it is null.
     */
    private MediaMetadataCompat metadata;
    private ExoPlayer player;
    /**
     * Set by initSession or onSessionStarted, cleared only in onSessionEnded; preparePlayer builds
     * no local player while it is true.
     */
    private boolean casting;
    private SessionManager sessionManager;
    /**
     * Artist-line text: the buffering message, the stream title, or null.
     */
    private String status;
    private Equalizer equalizer;
    /**
     * Last state given to setState; the constructor starts it as STATE_PAUSED.
     */
    private int state;
    private boolean playing;
    /**
     * Set by pause and interrupt, cleared by resume; it is kept apart from state, so a locally
     * paused stream still reports STATE_PLAYING.
     */
    private boolean paused;
    private EventLogger logger;

    // Cast requests run one at a time; the last one asked for while busy waits in action.
    private boolean busy;
    private ResultCallback action;

    /**
     * The callback is used during construction, because setState reports the initial paused state
     * to it right away.
     */
    public StreamPlayer(Context context, PlayerCallback callback) {
        super(context);
        this.appContext = context.getApplicationContext();
        this.callback = callback;

        initSession(context);
        setState(PlaybackStateCompat.STATE_PAUSED);
    }

    /**
     * Does nothing when a player already exists or while casting, so a new URL needs releasePlayer
     * first, as changeUrl does.
     */
    private void preparePlayer(final String url) {
        if (player == null && !casting) {
            // Stream titles reach the listener through the app's own metadata renderer.
            player = new ExoPlayer.Builder(appContext, new DefaultRenderersFactory(appContext) {
                @Override
                protected void buildMetadataRenderers(Context context, MetadataOutput output,
                        Looper outputLooper, int extensionRendererMode, ArrayList<Renderer> out) {
                    out.add(new MetadataRenderer(output, outputLooper));
                }
            }).build();
            // The equalizer is bound to this player's audio session, and setupEqualizer also
            // passes the session id to the callback.
            setupEqualizer(player.getAudioSessionId());
            player.setWakeMode(C.WAKE_MODE_NETWORK);
            // URLs under one fixed live-data address get their user agent from MediaUtils; every
            // other URL gets the library default built from the package name.
            final String userAgent = url.startsWith("http://stream-data.example/radioLiveData") ?
                    MediaUtils.buildUserAgent() :
                    Util.getUserAgent(appContext, appContext.getPackageName());
            final OkHttpDataSource.Factory dataSourceFactory = new OkHttpDataSource.Factory(
                    MediaUtils.createHttpClient(false)
            )
                    .setUserAgent(userAgent);
            // URLs that MediaUtils treats as M3U8 are played as HLS with an explicit HLS MIME
            // type; any other URL is read as one progressive stream.
            final MediaSource mediaSource = MediaUtils.isM3u8Url(url) ?
                    new HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(new MediaItem.Builder().setUri(url).setMimeType("application/x-mpegURL").build()) :
                    new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(new MediaItem.Builder().setUri(url).build());
            player.setMediaSource(mediaSource);
            // Preparing starts loading, but sound waits until play() sets playWhenReady.
            player.prepare();
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    // READY enables the equalizer if prefs allow it and clears only the buffering
                    // message, so a stream title already shown stays.
                    if (state == Player.STATE_READY) {
                        if (equalizer != null && PrefsStore.isEqualizerEnabled(appContext)) {
                            equalizer.setEnabled(true);
                        }
                        if (appContext.getString(R.string.please_wait).equals(status)) {
                            setStatusText(null);
                        }
                        return;
                    }

                    // Other states, such as idle or ended, leave the status as it is.
                    if (state == Player.STATE_BUFFERING) {
                        setStatusText(appContext.getString(R.string.please_wait));
                    }
                }

                @Override
                public void onPlayerError(PlaybackException e) {
                    // Any playback error goes to stop(), which reports paused and releases the
                    // player.
                    stop();
                }

                @Override
                public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
                    // Stream titles from the metadata renderer become the status, shown as the
                    // artist line.
                    setStatusText((String) mediaMetadata.title);
                }
            });
        }
    }

    /**
     * Position is unknown for a live stream; speed is 1 and the update time is elapsedRealtime.
     * The actions are chosen from the current state.
     */
    private PlaybackStateCompat buildPlaybackState() {
        return new PlaybackStateCompat.Builder()
                .setActions(getAvailableActions())
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1, SystemClock.elapsedRealtime())
                .build();
    }

    /**
     * Each factory wraps one cast step as a ResultCallback so it can run at once or be stored in
     * action.
     */
    private ResultCallback makeStartAction() {
        return this::startSession;
    }

    private ResultCallback makePlayAction() {
        return this::playSession;
    }

    private ResultCallback makeStopAction() {
        return this::stopSession;
    }

    /**
     * When idle, sets busy and runs the step at once; when busy, replaces whatever waits, so only
     * the last request made while busy runs. Example: a load is in flight, then stop and play are
     * requested; only play runs after the load completes.
     */
    private void requestStart() {
        if (!busy) {
            busy = true;
            makeStartAction().onResult(null);
        } else {
            action = makeStartAction();
        }
    }

    /**
     * Same queueing as requestStart, for a plain load of the metadata.
     */
    private void requestPlay() {
        if (!busy) {
            busy = true;
            makePlayAction().onResult(null);
        } else {
            action = makePlayAction();
        }
    }

    /**
     * Same queueing as requestStart, for stopping the cast media.
     */
    private void requestStop() {
        if (!busy) {
            busy = true;
            makeStopAction().onResult(null);
        } else {
            action = makeStopAction();
        }
    }

    /**
     * Built on first use; it is only used to log equalizer failures.
     */
    private EventLogger getLogger(Context context) {
        if (logger == null) {
            logger = new EventLoggerFactory().create(context);
        }

        return logger;
    }

    /**
     * STOPPED allows play and pause but not stop; PAUSED allows play and stop; PLAYING allows
     * pause and stop. Any other state allows all of them plus the play/pause toggle, and every
     * branch includes search, next and previous.
     */
    private long getAvailableActions() {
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

    /**
     * When CastHelper gives no cast context, sessionManager stays null and casting stays false, so
     * only local playback happens. A session already connected makes playback go to the cast
     * session from the start.
     */
    private void initSession(Context context) {
        final CastContext castContext = CastHelper.getCastContext(context);
        if (castContext != null) {
            sessionManager = castContext.getSessionManager();
            sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
            if (CastHelper.isConnected(sessionManager)) {
                casting = true;
            }
        }
    }

    /**
     * Any result other than OK reports STATE_STOPPED; either way the queue moves on to a waiting
     * request.
     */
    private void handleStartResult(Object result) {
        if (!result.equals("OK")) {
            setState(PlaybackStateCompat.STATE_STOPPED);
        }

        finishPending();
    }

    /**
     * The result of the stop is ignored, so the load runs even if stopping failed.
     */
    private void afterStart(Object result) {
        CastHelper.loadMedia(sessionManager, metadata, this::handleStartResult);
    }

    /**
     * Restart chain: stop the cast media, then afterStart loads the metadata, then
     * handleStartResult ends the step; busy stays true across all three.
     */
    private void startSession(Object result) {
        CastHelper.stopMedia(sessionManager, this::afterStart);
    }

    /**
     * Same outcome handling as handleStartResult, for a plain load.
     */
    private void handlePlayResult(Object result) {
        if (!result.equals("OK")) {
            setState(PlaybackStateCompat.STATE_STOPPED);
        }

        finishPending();
    }

    private void playSession(Object result) {
        CastHelper.loadMedia(sessionManager, metadata, this::handlePlayResult);
    }

    /**
     * The stop result is ignored; the step only hands over to the queue.
     */
    private void handleStopResult(Object result) {
        finishPending();
    }

    private void stopSession(Object result) {
        CastHelper.stopMedia(sessionManager, this::handleStopResult);
    }

    /**
     * A first or changed URL releases the old player and prepares a new one. The same URL only
     * re-prepares when not playing, and preparePlayer is a no-op if a player still exists, so
     * play() just starts it. Example: calling loadUri twice with the same URL while playing does
     * nothing the second time.
     */
    private void changeUrl(String url) {
        final boolean differs = this.url == null || !url.equals(this.url);
        if (differs) {
            releasePlayer();
            this.url = url;
            preparePlayer(url);
            play();
        } else if (!isPlaying()) {
            preparePlayer(url);
            play();
        }
    }

    /**
     * A waiting action runs with busy still true, and its own completion calls back here. It is
     * cleared before it runs, so it runs once. busy is cleared only when nothing is waiting.
     */
    private void finishPending() {
        if (action != null) {
            final ResultCallback next = action;
            action = null;
            next.onResult(null);
        } else {
            busy = false;
        }
    }

    /**
     * Clearing the status first republishes the metadata; nulling player and equalizer lets
     * preparePlayer build fresh ones.
     */
    private void releasePlayer() {
        setStatusText(null);

        if (player != null) {
            player.release();
            player = null;
        }

        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
    }

    /**
     * The session id is reported even when the equalizer is turned off in prefs.
     */
    private void setupEqualizer(int sessionId) {
        callback.onAudioSessionIdChanged(sessionId);

        if (PrefsStore.isEqualizerEnabled(appContext)) {
            // The earlier instance is freed before a new one is made for this session.
            if (equalizer != null) {
                equalizer.release();
                equalizer = null;
            }

            try {
                equalizer = new Equalizer(0, sessionId);

                final short presetNumber = PrefsStore.getEqualizerActivePreset(appContext);
                // A saved preset index of 0 or more is applied and stored band levels are skipped;
                // a negative index means custom levels.
                if (presetNumber > -1) {
                    equalizer.usePreset(presetNumber);
                    return;
                }

                final short[] bandLevelRange = equalizer.getBandLevelRange();

                for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
                    // Each band's stored level goes through EqualizerBand together with the
                    // device's level range and center frequency, and the level it returns is
                    // applied.
                    final EqualizerBand band =
                            new EqualizerBand(i, bandLevelRange[0], bandLevelRange[1],
                                    equalizer.getCenterFreq(i),
                                    PrefsStore.getEqualizerBandLevel(appContext, i));
                    equalizer.setBandLevel(i, band.getLevel());
                }
            } catch (Exception e) {
                if (equalizer != null) {
                    equalizer.release();
                }
                equalizer = null;
                getLogger(appContext)
                        .logEvent(appContext, "equalizer_error", "audioSessionId", sessionId);
            }
        }
    }

    /**
     * playing is derived only here, so it is true exactly while the last reported state is
     * STATE_PLAYING.
     */
    private void setState(int state) {
        this.playing = (state == PlaybackStateCompat.STATE_PLAYING);
        this.state = state;
        callback.onPlaybackStateChanged(buildPlaybackState());
    }

    private void setStatusText(String text) {
        status = text;
        updateMetadata();
    }

    private void updateMetadata() {
        if (metadata != null) {
            final Uri artUri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(
                            appContext.getResources().getResourcePackageName(R.drawable.album_art))
                    .appendPath(appContext.getResources().getResourceTypeName(R.drawable.album_art))
                    .appendPath(appContext.getResources().getResourceEntryName(R.drawable.album_art))
                    .build();
            callback.onMetadataChanged(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                            metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                            metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
                            metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, status)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artUri.toString())
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                            appContext.getString(R.string.google_play_image))
                    .build()
            );
            // The notification is refreshed only while playing.
            if (playing) {
                updateNotification();
            }
        }
    }

    @Override
    protected void setMetadata(MediaMetadataCompat metadata) {
        this.metadata = metadata;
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

    /**
     * Reports paused rather than stopped and releases the local player; while casting it also
     * queues a stop of the cast media.
     */
    @Override
    protected void stop() {
        setState(PlaybackStateCompat.STATE_PAUSED);
        releasePlayer();

        if (casting) {
            requestStop();
        }
    }

    @Override
    protected void play() {
        // With a cast session, if already playing, the media is restarted (stop, then load);
        // otherwise it is loaded. Locally, the state changes only when a player exists and
        // player.getPlayWhenReady() is false; otherwise nothing changes.
        if (casting) {
            if (playing) {
                requestStart();
            } else {
                requestPlay();
            }
            setState(PlaybackStateCompat.STATE_PLAYING);
        } else if (player != null && !player.getPlayWhenReady()) {
            setStatusText(appContext.getString(R.string.please_wait));
            player.setPlayWhenReady(true);
            setState(PlaybackStateCompat.STATE_PLAYING);
        }
    }

    @Override
    public void reset() {
        setState(PlaybackStateCompat.STATE_STOPPED);
        releasePlayer();

        if (casting) {
            requestStop();
        }
    }

    @Override
    public void pause() {
        if (player != null && playing) {
            player.setPlayWhenReady(false);
            paused = true;
        }
    }

    @Override
    public void resume() {
        if (player != null && playing) {
            player.setPlayWhenReady(true);
        }
        paused = false;
    }

    @Override
    public void loadUri() {
        changeUrl(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
    }

    @Override
    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    @Override
    public void interrupt() {
        if (!casting && playing) {
            reset();
            paused = true;
        }
    }

    @Override
    protected void updateNotification() {
        callback.onNotificationRequired(buildPlaybackState(), status);
    }
}
