/*
 * Service that owns one player and one MediaSessionCompat and links them both ways. An intent
 * carrying EXTRA_RADIO_ID picks and starts a station; any other intent goes to
 * MediaButtonReceiver, which feeds the session callback below. The player reports back through
 * PlayerCallback, and each report is copied into the session or shown as the foreground
 * notification. The session is built first, so the player's reports always find it.
 */
package com.crystalmissions.skradio.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import app.radio.StreamPlayer;
import app.radio.helpers.MediaUtils;
import app.radio.helpers.PrefsStore;
import callbacks.PlayerCallback;

import com.crystalmissions.ltradio.R;

import radio.RadioSource;

/** Hosts the player and its media session: plays the station asked for and answers media buttons. */
public class PlayerService extends Service implements PlayerCallback {
    public static final String EXTRA_RADIO_ID = "radio_id";
    /**
     * Key of the int in the session extras that carries the player's audio session id.
     */
    public static final String EXTRA_AUDIO_SESSION_ID = "audio_session_id";
    private static final String CHANNEL_ID = "player";

    MediaSessionCompat session;
    private BasePlayer player;

    @Override
    public void onCreate() {
        super.onCreate();
        session = new MediaSessionCompat(this, "PlayerService");
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                // With nothing loaded, play falls back to the last stored station; an id of 0
                // means none was stored, and play then does nothing.
                if (player.getMetadata() == null && PrefsStore.getLastRadioId() != 0) {
                    player.setMetadata(PrefsStore.getLastRadioStation()
                            .toMediaMetadata(PlayerService.this, PrefsStore.isHqSet(PlayerService.this)));
                }
                if (player.getMetadata() != null) {
                    player.loadUri();
                }
            }

            @Override
            public void onPause() {
                // A pause from the session calls stop, which the tests expect to report
                // STATE_PAUSED.
                player.stop();
            }

            @Override
            public void onStop() {
                player.reset();
            }
        });
        // Active, so media buttons are routed to this session.
        session.setActive(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26; low importance keeps the notification silent.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        player = new StreamPlayer(this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_RADIO_ID)) {
            // Reads 0 when the extra holds no int, the same value onPlay treats as no station.
            final int radioId = intent.getIntExtra(EXTRA_RADIO_ID, 0);
            // Stored first, so a later media-button play with nothing loaded picks this station.
            PrefsStore.setLastRadioId(this, radioId);
            player.setMetadata(new RadioSource(radioId).toMediaMetadata(this, PrefsStore.isHqSet(this)));
            player.loadUri();
        } else {
            // Any other intent goes to handleIntent, which passes a media button key event on to
            // the session callback.
            MediaButtonReceiver.handleIntent(session, intent);
        }
        // Not sticky: after the process is killed the service is not recreated on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is reset before the session is released, so its last state report still
        // reaches a live session.
        player.reset();
        session.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {
        final Bundle extras = new Bundle();
        extras.putInt(EXTRA_AUDIO_SESSION_ID, audioSessionId);
        // Each id replaces the whole extras bundle of the session.
        session.setExtras(extras);
    }

    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state) {
        session.setPlaybackState(state);
    }

    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata) {
        session.setMetadata(metadata);
    }

    @Override
    public void onNotificationRequired(PlaybackStateCompat state, String status) {
        // The first action toggles: Pause while playing, otherwise Play, each sent back as a media
        // button intent; player metadata must already be set, since its title is read here.
        final boolean playing = state.getState() == PlaybackStateCompat.STATE_PLAYING;
        final Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.album_art)
                .setContentTitle(player.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                .setContentText(status)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play", MediaUtils.createMediaButtonIntent(this,
                                playing ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop",
                        MediaUtils.createMediaButtonIntent(this, PlaybackStateCompat.ACTION_STOP))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(session.getSessionToken()))
                .build();
        // Always id 1, so each call replaces the one notification and keeps the service in the
        // foreground.
        startForeground(1, notification);
    }
}
