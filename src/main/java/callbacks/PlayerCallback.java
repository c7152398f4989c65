/*
 * Reports a player sends to its host: audio session id, each playback state, each metadata change,
 * and a notification request with status text.
 */
package callbacks;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

/** What a player tells the component that hosts it. */
public interface PlayerCallback {
    void onAudioSessionIdChanged(int audioSessionId);

    void onPlaybackStateChanged(PlaybackStateCompat state);

    void onMetadataChanged(MediaMetadataCompat metadata);

    void onNotificationRequired(PlaybackStateCompat state, String status);
}
