/*
 * Shared by AppStart and PlayerServiceTest. The helpers find the station list in MainActivity's
 * view tree, insert an own station that points at a StationServer, and build the service from the
 * intent the app queued. They then read session and notification state back, partly through
 * private support-library fields.
 */
package com.crystalmissions.skradio.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.view.ViewGroup;
import android.widget.ListView;

import com.crystalmissions.skradio.MyApplication;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import radio.RadioSource;
import station.StationServer;

/** Test helpers: ExoPlayer's thread runs freely on the host's clock, so the main looper is idled, moving that clock on, until a condition holds. */
public final class Playback {

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall-clock time. Each round advances the main looper by 20 ms of
        // simulated time and sleeps 20 ms so other threads can progress, which gives about 1000
        // rounds at most.
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // The condition is checked once more, so a success in the last round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The metadata the service last gave its session (the host's MediaController doesn't report it). */
    public static MediaMetadataCompat sessionMetadata(PlayerService service) {
        // Reads MediaSessionCompat's private mImpl.mMetadata by reflection, so it depends on those
        // field names.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(service.session, "mImpl"), "mMetadata");
    }

    /** Adds an own station that plays from the stand-in server. */
    public static RadioSource addStation(StationServer server) {
        return MyApplication.getDatabase()
                .insertAll(List.of(new RadioSource("A Stand-in FM", server.getUrl(), server.getUrl(), "w", true))).get(0);
    }

    /** Runs the service with the intent the app last started it with, as Android would. */
    public static PlayerService startedService() {
        // getNextStartedService removes the intent from the queue, so a second call would get the
        // next queued start.
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1).get();
    }

    public static int sessionState(PlayerService service) {
        return service.session.getController().getPlaybackState().getState();
    }

    public static ListView stationList(Activity activity) {
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static String notificationText(Service service) {
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        // String.valueOf turns a missing text into the string null rather than returning null.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
