// Stand-in for Firebase Crash Reporting's FirebaseCrash: nothing is sent; logcat writes to the Android log.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash
{
    public static void log(String message)
    {
    }

    public static void logcat(int priority, String tag, String message)
    {
        Log.println(priority, tag, message);
    }

    public static void report(Throwable throwable)
    {
    }
}
