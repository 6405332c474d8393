/*
 * Holds the one instance made by init and hands out the app's shared objects through getters that
 * each create their object on first call and return that same object afterwards. getInstance
 * returns null until init has run. The getters are synchronized on the instance, so two threads
 * asking first still get one object. Only the achievements getter does more than construct: it
 * pulls the course, saved progress and game summary through other getters and passes them in
 * before returning.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import com.funeasylearn.base.global.FileDownload;

/**
 * The application singleton: it hands out the app's shared objects. The Application creates it at start.
 */
public class AppComponents
{
    /**
     * Written only by init; calling init again replaces it with a fresh instance whose getters
     * build new objects.
     */
    private static AppComponents instance;

    private final Context context;
    private UserSettings settings;
    private TutorialManager tutorialManager;
    private MediaDownloader mediaDownloader;
    private BillingManager billingManager;
    private LanguageList languages;
    private ChecksumStore checksums;
    private Flowers flowers;
    private Account account;
    private FileDownload fileDownload;
    private com.zendesk.sdk.support.SupportDesk support;
    private Courses courses;
    private UserDatabase database;
    private ProgressStats progressStats;
    /** The running game's holder (VocabController for the vocabulary game); null when no game runs. */
    private GameHolder currentGame;
    private SoundPlayer soundPlayer;
    private GamesServiceManager gameServices;
    private AchievementManager achievementsManager;
    private CloudSync cloudSync;
    private BannerAdManager adManager;
    private SelectionState selectionState;

    private AppComponents(Context context)
    {
        this.context = context;
    }

    public static void init(Context context)
    {
        // Prefs is initialised before the instance exists, so it is ready by the time any getter
        // can be reached.
        Prefs.init(context);
        // Keeps the application context rather than the caller's, so the process-wide singleton
        // does not hold on to an activity.
        instance = new AppComponents(context.getApplicationContext());
    }

    public static AppComponents getInstance()
    {
        return instance;
    }

    public Context getContext()
    {
        return context;
    }

    public String getAppVersion()
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // When the package manager cannot find this app's own package, the version is the
            // empty string instead of an exception.
            return "";
        }
    }

    /**
     * Pattern shared by the lazy getters below: the null check and the creation happen under the
     * instance lock, so concurrent first calls cannot build two objects.
     */
    public synchronized UserSettings getSettings()
    {
        if (settings == null)
        {
            settings = new UserSettings();
        }
        return settings;
    }

    public synchronized TutorialManager getTutorialManager()
    {
        if (tutorialManager == null)
        {
            tutorialManager = new TutorialManager(context);
        }
        return tutorialManager;
    }

    public synchronized MediaDownloader getMediaDownloader()
    {
        if (mediaDownloader == null)
        {
            mediaDownloader = new MediaDownloader(context);
        }
        return mediaDownloader;
    }

    public synchronized BillingManager getBillingManager()
    {
        if (billingManager == null)
        {
            billingManager = new BillingManager(context);
        }
        return billingManager;
    }

    public synchronized LanguageList getLanguages()
    {
        if (languages == null)
        {
            languages = new LanguageList(context);
        }
        return languages;
    }

    public synchronized ChecksumStore getChecksums()
    {
        if (checksums == null)
        {
            checksums = new ChecksumStore(context);
        }
        return checksums;
    }

    public synchronized Flowers getFlowers()
    {
        if (flowers == null)
        {
            flowers = new Flowers();
        }
        return flowers;
    }

    public synchronized Account getAccount()
    {
        if (account == null)
        {
            account = new Account();
        }
        return account;
    }

    public synchronized com.zendesk.sdk.support.SupportDesk getSupport()
    {
        if (support == null)
        {
            support = new com.zendesk.sdk.support.SupportDesk();
        }
        return support;
    }

    public synchronized FileDownload getFileDownload()
    {
        if (fileDownload == null)
        {
            fileDownload = new FileDownload();
        }
        return fileDownload;
    }

    public synchronized Courses getCourses()
    {
        if (courses == null)
        {
            courses = new Courses();
        }
        return courses;
    }

    public synchronized UserDatabase getDatabase()
    {
        if (database == null)
        {
            database = new UserDatabase();
        }
        return database;
    }

    public synchronized ProgressStats getProgressStats()
    {
        if (progressStats == null)
        {
            progressStats = new ProgressStats();
        }
        return progressStats;
    }

    public synchronized SoundPlayer getSoundPlayer()
    {
        if (soundPlayer == null)
        {
            soundPlayer = new SoundPlayer();
        }
        return soundPlayer;
    }

    /**
     * Creates nothing, unlike the other getters: it returns what setCurrentGame last stored, which
     * may be null.
     */
    public synchronized GameHolder getCurrentGame()
    {
        return currentGame;
    }

    /**
     * Synchronized like the getter, so a reader on another thread sees the latest holder; null
     * means no game runs.
     */
    public synchronized void setCurrentGame(GameHolder game)
    {
        currentGame = game;
    }

    public synchronized GamesServiceManager getGameServices()
    {
        if (gameServices == null)
        {
            gameServices = new GamesServiceManager(context);
        }
        return gameServices;
    }

    /**
     * Made with the course, the word results and every unit's scores, which it takes into the achievements once the
     * services' achievements have loaded.
     */
    public synchronized AchievementManager getAchievementsManager()
    {
        if (achievementsManager == null)
        {
            // The manager is stored before its data is set, but the lock stays held until the
            // setters below have run, so no other caller sees it half filled.
            achievementsManager = new AchievementManager(context);
            CourseData course = getCourses().getCurrentCourse();
            java.util.List<UserProgress> progress = new java.util.ArrayList<>();
            // Nested lookups: for each entry of the outer list, the inner list is fetched by that
            // entry's id, and the saved progress of each inner entry is collected.
            for (WordEntry category : course.getCategoryLookup().getWords(0, 1, false))
            {
                for (WordEntry unit : course.getCategoryLookup().getWords(category.id, 2, false))
                {
                    UserProgress unitProgress = getProgressStats().findProgress(unit.id);
                    // Entries with no saved progress are skipped, so the list may hold fewer items
                    // than were visited, or none.
                    if (unitProgress != null)
                    {
                        progress.add(unitProgress);
                    }
                }
            }
            achievementsManager.setCourseData(course);
            achievementsManager.setGameResults(getDatabase().getSummary());
            achievementsManager.setUserProgress(progress);
        }
        return achievementsManager;
    }

    public synchronized CloudSync getCloudSync()
    {
        if (cloudSync == null)
        {
            cloudSync = new CloudSync();
        }
        return cloudSync;
    }

    /**
     * The banners and the native ad of the vocabulary pages.
     */
    public synchronized BannerAdManager getAdManager()
    {
        if (adManager == null)
        {
            adManager = new BannerAdManager(context);
        }
        return adManager;
    }

    public LanguageItem getCurrentLanguage()
    {
        String code = getSettings().getLanguageCode();
        // With no language code in the settings the lookup searches for "en"; this method itself
        // takes no lock, only the getters it calls do.
        return LanguageItem.LanguageLookup.find(getLanguages().getItems(), code != null ? code : "en");
    }

    public synchronized SelectionState getSelectionState()
    {
        if (selectionState == null)
        {
            selectionState = new SelectionState();
        }
        return selectionState;
    }
}
