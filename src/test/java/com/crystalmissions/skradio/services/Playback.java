package com.crystalmissions.skradio.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import android.support.v4.media.MediaMetadataCompat;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

/** Test helpers: ExoPlayer's thread runs freely on the host's clock, so the main looper is idled, moving that clock on, until a condition holds. */
public final class Playback {

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The metadata the service last gave its session (the host's MediaController doesn't report it). */
    public static MediaMetadataCompat sessionMetadata(PlayerService service) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(service.session, "mImpl"), "mMetadata");
    }

    public static ListView stationList(Activity activity) {
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static String notificationText(Service service) {
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
