/*
 * Sends usage events, activity starts and stops, and exceptions to Google Analytics through one
 * tracker held in static fields. init creates the tracker from the R.xml.analytics configuration
 * and must run before any other method, because every other method dereferences analytics or
 * tracker. Each track method builds one hit under a fixed category (user-progress, user-action,
 * user-preferences, user-social or user-notification) with the caller's action and label.
 * trackException also forwards to FirebaseCrash.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.funeasylearn.croatian.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crash.FirebaseCrash;

public class Analytics {
    private static GoogleAnalytics analytics;
    private static Tracker tracker;

    public enum UserAction {
        EUA_CANCEL,
        EUA_REPEAT,
        EUA_BACK,
        EUA_NEXT,
        EUA_EXIT,
        EUA_RATE,
        EUA_MORE_APPS,
        EUA_REMOVE_ADS,
        EUA_PLUS_ONE,
        EUA_LIKE,
        EUA_PURCHASE,
        EUA_GAME_CENTER
    }

    /**
     * Calling it again replaces the shared tracker with a new one. The tracker gets exception
     * reporting and automatic activity tracking turned on. Each call also logs an app_open event
     * through EventLogger, so every call counts as one app open.
     */
    public static void init(Context context) {
        analytics = GoogleAnalytics.getInstance(context);
        tracker = analytics.newTracker(R.xml.analytics);
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
        EventLogger.getInstance(context).logEvent("app_open", null);
    }

    /**
     * reportStart and reportStop pass the activity to the GoogleAnalytics instance rather than the
     * tracker, so they also need init to have run first.
     */
    public static void reportStart(Activity a) {
        analytics.reportActivityStart(a);
    }

    public static void reportStop(Activity a) {
        analytics.reportActivityStop(a);
    }

    /**
     * The action is sent under the fixed category user-progress.
     */
    public static void trackProgress(String action, String label) {
        tracker.send(new HitBuilders.EventBuilder().setCategory("user-progress").setAction(action).setLabel(label).build());
    }

    public static void trackUserAction(UserAction action) {
        trackUserAction(action, "");
    }

    /**
     * Maps each enum constant to a fixed action string. EUA_EXIT is sent as ua-main_back, while
     * EUA_BACK is ua-game_back. The one-argument overload sends an empty label. Every constant of
     * UserAction has a case, so eventAction is never left empty.
     */
    public static void trackUserAction(UserAction action, String label) {
        String eventAction = "";
        switch (action) {
            case EUA_CANCEL:
                eventAction = "ua-game_cancel";
                break;

            case EUA_REPEAT:
                eventAction = "ua-game_repeat";
                break;

            case EUA_BACK:
                eventAction = "ua-game_back";
                break;

            case EUA_NEXT:
                eventAction = "ua-game_next";
                break;

            case EUA_EXIT:
                eventAction = "ua-main_back";
                break;

            case EUA_RATE:
                eventAction = "ua-rate";
                break;

            case EUA_MORE_APPS:
                eventAction = "ua-more_apps";
                break;

            case EUA_REMOVE_ADS:
                eventAction = "ua-remove_ads";
                break;

            case EUA_PLUS_ONE:
                eventAction = "ua-plus_one";
                break;

            case EUA_LIKE:
                eventAction = "ua-like";
                break;

            case EUA_PURCHASE:
                eventAction = "ua-purchase";
                break;

            case EUA_GAME_CENTER:
                eventAction = "ua-game_center";
                break;
        }
        tracker.send(new HitBuilders.EventBuilder().setCategory("user-action").setAction(eventAction).setLabel(label).build());
    }

    public static void trackPreferences(String name, String value) {
        tracker.send(new HitBuilders.EventBuilder().setCategory("user-preferences").setAction(name).setLabel(value).build());
    }

    /**
     * Every exception goes to Analytics with the thread name. Fatal ones are also reported to
     * FirebaseCrash, while others are only logged as warnings.
     */
    public static void trackException(Exception e, boolean fatal) {
        // The description combines the current thread's name with the exception, built by
        // Errors.ExceptionDescriber; the non-fatal branch builds it a second time for the logcat
        // call. Fatal exceptions get a plain Error log line before the report and return early.
        tracker.send(new HitBuilders.ExceptionBuilder().setDescription(new Errors.ExceptionDescriber().getDescription(Thread.currentThread().getName(), e)).setFatal(fatal).build());
        if (fatal) {
            FirebaseCrash.log("Error");
            FirebaseCrash.report(e);
            return;
        }
        FirebaseCrash.logcat(Log.WARN, "Warning", new Errors.ExceptionDescriber().getDescription(Thread.currentThread().getName(), e));
    }

    public static void trackSocial(String name, String value) {
        tracker.send(new HitBuilders.EventBuilder().setCategory("user-social").setAction(name).setLabel(value).build());
    }

    public static void trackNotification(String name, String value) {
        tracker.send(new HitBuilders.EventBuilder().setCategory("user-notification").setAction(name).setLabel(value).build());
    }
}
