// Stand-in for Google Analytics' Tracker: keeps every hit it is sent, in order, for tests to read
// through getSentHits().
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker
{
    boolean exceptionReporting;
    boolean advertisingIdCollection;
    boolean autoActivityTracking;

    private final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker()
    {
    }

    public void enableExceptionReporting(boolean enable)
    {
        exceptionReporting = enable;
    }

    public void enableAdvertisingIdCollection(boolean enable)
    {
        advertisingIdCollection = enable;
    }

    public void enableAutoActivityTracking(boolean enable)
    {
        autoActivityTracking = enable;
    }

    public void send(Map<String, String> params)
    {
        sentHits.add(new HashMap<>(params));
    }

    /** For tests: the hits sent so far, oldest first. */
    public List<Map<String, String>> getSentHits()
    {
        return sentHits;
    }
}
