// Stand-in for Google Analytics' GoogleAnalytics: one per process; makes the trackers (kept in
// getTrackers() for tests) and, on an activity start, sends a screen view hit (the activity's class
// name) through every tracker with automatic activity tracking enabled.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics
{
    private static GoogleAnalytics instance;

    private final List<Tracker> trackers = new ArrayList<>();

    public static synchronized GoogleAnalytics getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId)
    {
        Tracker tracker = new Tracker();
        trackers.add(tracker);
        return tracker;
    }

    public void reportActivityStart(Activity activity)
    {
        for (Tracker tracker : trackers)
        {
            if (tracker.autoActivityTracking)
            {
                Map<String, String> hit = new HashMap<>();
                hit.put("type", "screenview");
                hit.put("screen", activity.getClass().getName());
                tracker.send(hit);
            }
        }
    }

    public void reportActivityStop(Activity activity)
    {
    }

    /** For tests: the trackers made so far, oldest first. */
    public List<Tracker> getTrackers()
    {
        return trackers;
    }
}
