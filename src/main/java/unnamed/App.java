package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The application: sets up the app singleton and analytics at start; every activity's start and stop
 * is reported to analytics.
 */
public class App extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        AppComponents.init(this);
        Analytics.init(this);
        // Made now, so the saved progress it takes in is that of before this run's games, which it counts as they end.
        AppComponents.getInstance().getAchievementsManager();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityStarted(Activity activity)
            {
                Analytics.reportStart(activity);
            }

            @Override
            public void onActivityStopped(Activity activity)
            {
                Analytics.reportStop(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {
            }

            @Override
            public void onActivityResumed(Activity activity)
            {
            }

            @Override
            public void onActivityPaused(Activity activity)
            {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState)
            {
            }

            @Override
            public void onActivityDestroyed(Activity activity)
            {
            }
        });
    }
}
