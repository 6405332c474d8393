// Stand-in for Firebase Crash Reporting's FirebaseCrash: keeps the reported throwables, in order,
// for tests to read through getReports(); logcat writes to the Android log.
package com.google.firebase.crash;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrash
{
    private static final List<Throwable> reports = new ArrayList<>();

    public static synchronized void log(String message)
    {
    }

    public static synchronized void logcat(int priority, String tag, String message)
    {
        Log.println(priority, tag, message);
    }

    public static synchronized void report(Throwable throwable)
    {
        reports.add(throwable);
    }

    /** For tests: the throwables reported so far, oldest first. */
    public static List<Throwable> getReports()
    {
        return reports;
    }
}
