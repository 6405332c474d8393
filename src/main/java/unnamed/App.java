package unnamed;

import android.app.Application;


/**
 * The application: sets up the app singleton and analytics at start.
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
    }
}
