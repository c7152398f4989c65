/*
 * Writes each event as a warning under the tag EventLogger, for example equalizer_error:
 * audioSessionId=7.
 */
package analytics;

import android.content.Context;
import android.util.Log;

/** Writes events to the Android log; no analytics service is used. */
public class EventLogger {

    public void logEvent(Context context, String event, String param, int value) {
        Log.w("EventLogger", event + ": " + param + "=" + value);
    }
}
