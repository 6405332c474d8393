/*
 * Writes named events and their optional parameters to the Android log through one lazily made
 * shared logger.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Logs the app's events (such as app_open) with their parameters.
 */
public class EventLogger
{
    private static EventLogger instance;

    public static synchronized EventLogger getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new EventLogger();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params)
    {
        // Null params log the name alone, with no trailing space.
        Log.i("EventLogger", name + (params != null ? " " + params : ""));
    }
}
