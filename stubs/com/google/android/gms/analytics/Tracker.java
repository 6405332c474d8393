// Stand-in for Google Analytics' Tracker: keeps every hit it is sent, in order, for tests to read
// through getSentHits(); with exception reporting enabled, uncaught exceptions are sent as hits too.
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

    /** One handler for the process, installed by the first tracker that enables exception reporting. */
    private static boolean handlerInstalled;

    Tracker()
    {
    }

    /**
     * Once enabled, an uncaught exception is sent as a fatal exception hit through every tracker with exception
     * reporting on, then handed to the default handler there was before (or printed when there was none).
     */
    public void enableExceptionReporting(boolean enable)
    {
        exceptionReporting = enable;
        if (enable && !handlerInstalled)
        {
            handlerInstalled = true;
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
            {
                @Override
                public void uncaughtException(Thread thread, Throwable e)
                {
                    for (Tracker tracker : GoogleAnalytics.getInstance(null).getTrackers())
                    {
                        if (tracker.exceptionReporting)
                        {
                            tracker.send(new HitBuilders.ExceptionBuilder().setDescription(e + " {" + thread.getName() + "}")
                                    .setFatal(true).build());
                        }
                    }
                    if (previous != null)
                    {
                        previous.uncaughtException(thread, e);
                    }
                    else
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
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
