/*
 * Returns a new EventLogger on every call and keeps nothing from the context.
 */
package analytics;

import android.content.Context;

public class EventLoggerFactory {

    public EventLogger create(Context context) {
        return new EventLogger();
    }
}
