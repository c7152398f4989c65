/*
 * Static helpers for a radio player with no shared state: building media-button PendingIntents,
 * choosing a default alarm sound, converting between stream volume steps and percentages and
 * changing volume, building resource URIs, creating an OkHttp client, generating a browser
 * user-agent string and detecting HLS playlists by extension.
 */
package app.radio.helpers;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import java.util.List;
import java.util.Random;

import network.ClientInterceptor;
import okhttp3.OkHttpClient;

public class MediaUtils {

    public static PendingIntent createMediaButtonIntent(Context context, long mediaKeyEventAction) {
        // On API 23 and later the intent is built by hand so it can carry FLAG_IMMUTABLE; null
        // comes back when the app has no single media-button receiver or the action maps to no key
        // code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ComponentName mbrComponent = findMediaButtonReceiver(context);
            if (mbrComponent == null) return null;

            int keyCode = PlaybackStateCompat.toKeyCode(mediaKeyEventAction);
            if (keyCode == KeyEvent.KEYCODE_UNKNOWN) return null;

            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(mbrComponent);
            mediaButtonIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            // The key code doubles as the request code so each action gets its own PendingIntent;
            // for example ACTION_PLAY maps to KEYCODE_MEDIA_PLAY, a different request code from
            // the pause action.
            return PendingIntent.getBroadcast(context, keyCode, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            return MediaButtonReceiver.buildMediaButtonPendingIntent(context, mediaKeyEventAction);
        }
    }

    public static Uri getDefaultRingtoneUri() {
        // Tries the alarm default, then notification, then ringtone; the result is null only when
        // all three are unset.
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (uri == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        if (uri == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        return uri;
    }

    // Returns the app's own media button receiver, only if exactly one is registered.
    private static ComponentName findMediaButtonReceiver(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent queryIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        queryIntent.setPackage(context.getPackageName());
        List<ResolveInfo> resolveInfos = packageManager.queryBroadcastReceivers(queryIntent, 0);
        if (resolveInfos.size() == 1) {
            ResolveInfo resolveInfo = resolveInfos.get(0);
            return new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
        }
        return null;
    }

    public static int getVolumePercent(AudioManager audioManager, int currentVolume, int streamType) {
        // The max volume is turned into a double so the division is not integer division; for
        // example 7 of 15 steps gives 46.67, which rounds to 47.
        return (int)Math.round(currentVolume / (audioManager.getStreamMaxVolume(streamType) * 1.0d) * 100d);
    }


    public static String buildUserAgent() {
        Random rnd = new Random();
        // The random parts fall in these ranges: WebKit major 0 to 536 and minor 0 to 35, Chrome
        // build 3000 to 3683 and patch 0 to 74, so one call might yield WebKit 412.7 with Chrome
        // 73.0.3521.40.
        String webKitMajor = String.valueOf(rnd.nextInt(537));
        String webKitMinor = String.valueOf(rnd.nextInt(36));

        rnd = new Random();
        String chromeBuild = String.valueOf(3000 + rnd.nextInt(684));
        String chromePatch = String.valueOf(rnd.nextInt(75));

        return "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/" + webKitMajor + "." + webKitMinor + " (KHTML, like Gecko) Chrome/73.0." + chromeBuild + "." + chromePatch + " Safari/537.36";
    }

    public static Uri getResourceUri(Context context, int mediaResourceId) {
        // The URI uses the android.resource scheme with the resource package as authority and the
        // type and entry names as path segments, so a raw resource named beep gets the path
        // raw/beep under that package.
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.getResources().getResourcePackageName(mediaResourceId))
                .appendPath(context.getResources().getResourceTypeName(mediaResourceId))
                .appendPath(context.getResources().getResourceEntryName(mediaResourceId))
                .build();
    }

    public static OkHttpClient createHttpClient(boolean logging) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (logging) {
            // Only the logging variant adds ClientInterceptor; otherwise the builder defaults are
            // used.
            builder.addInterceptor(new ClientInterceptor());
        }
        return builder.build();
    }

    public static boolean isM3u8Url(String url) {
        // Only the text from the last dot onward is compared, so a URL ending in .m3u8 matches,
        // one with a query after the extension such as live.m3u8?x=1 does not, and a URL without a
        // dot gives false.
        int index = url.lastIndexOf(".");
        if (index != -1) {
            String ext = url.substring(index);
            return ext.equals(".m3u8");
        }

        return false;
    }

    public static int getVolumeForPercent(AudioManager audioManager, int percent, int streamType) {
        // Inverse of getVolumePercent: 50 percent of 15 steps is 7.5, which rounds to 8.
        return (int)Math.round(audioManager.getStreamMaxVolume(streamType) * (percent / 100d));
    }

    public static void decreaseVolume(AudioManager audioManager, int streamType) {
        try {
            // Flags 0 change the volume without showing the system volume UI; a SecurityException
            // leaves the volume as it was and is not reported to the caller.
            audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_LOWER, 0);
        }
        catch (SecurityException exc) { }
    }

    public static void increaseVolume(AudioManager audioManager, int streamType) {
        try {
            audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_RAISE, 0);
        }
        catch (SecurityException exc) { }
    }

    public static void setVolume(AudioManager audioManager, int newVolume, int streamType) {
        try {
            // Same flags and exception handling as the adjust methods; newVolume is in stream
            // steps, as produced by getVolumeForPercent.
            audioManager.setStreamVolume(streamType, newVolume, 0);
        }
        catch (SecurityException exc) { }
    }

}
