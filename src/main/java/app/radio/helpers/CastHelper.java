/*
 * Sends the player's Cast requests: it finds the shared CastContext, checks for a connected
 * session, and sends load and stop requests to that session's RemoteMediaClient. Each request
 * first asks getClient, which yields null unless a session is connected, and then hands the
 * PendingResult to answer, which turns it into a single callback text.
 */
package app.radio.helpers;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;

import callbacks.ResultCallback;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.images.WebImage;

/**
 * Requests to the Cast session. Each request answers exactly once through its callback: "OK" on
 * success, another text on failure.
 */
public class CastHelper {

    /** The shared Cast context, or null where Cast can't start (no Play services). */
    public static CastContext getCastContext(Context context) {
        // Any runtime failure here, such as Cast being unable to start, becomes null for callers
        // to check.
        try {
            return CastContext.getSharedInstance(context);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static boolean isConnected(SessionManager sessionManager) {
        final CastSession session = sessionManager.getCurrentCastSession();
        // A session object can exist while it is not connected, so both checks are needed.
        return session != null && session.isConnected();
    }

    /** Loads and plays the station as a live stream. */
    public static void loadMedia(SessionManager sessionManager, MediaMetadataCompat metadata, ResultCallback callback) {
        final RemoteMediaClient client = getClient(sessionManager);
        if (client == null) {
            callback.onResult("No connected Cast session");
            return;
        }
        // Station title goes to KEY_TITLE, the display icon URI becomes one WebImage, and the
        // media URI becomes the content id.
        final MediaMetadata castMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        castMetadata.putString(MediaMetadata.KEY_TITLE, metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        castMetadata.addImage(new WebImage(
                Uri.parse(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI))));
        // Always sent as live audio/mpeg, whatever the URL; autoplay, set below, makes the
        // receiver start playing on load.
        final MediaInfo mediaInfo = new MediaInfo.Builder(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                .setContentType("audio/mpeg")
                .setMetadata(castMetadata)
                .build();
        answer(client.load(new MediaLoadRequestData.Builder().setMediaInfo(mediaInfo).setAutoplay(true).build()),
                callback);
    }

    public static void stopMedia(SessionManager sessionManager, ResultCallback callback) {
        final RemoteMediaClient client = getClient(sessionManager);
        if (client == null) {
            callback.onResult("No connected Cast session");
            return;
        }
        answer(client.stop(), callback);
    }

    private static void answer(PendingResult<RemoteMediaClient.MediaChannelResult> request, ResultCallback callback) {
        // Success maps to "OK" and any other status to its text, so a caller tells success only by
        // equality with "OK".
        request.setResultCallback(r -> callback.onResult(r.getStatus().isSuccess() ? "OK" : r.getStatus().toString()));
    }

    private static RemoteMediaClient getClient(SessionManager sessionManager) {
        return isConnected(sessionManager) ? sessionManager.getCurrentCastSession().getRemoteMediaClient() : null;
    }
}
