package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import com.funeasylearn.base.global.FileDownload;

/**
 * The application singleton: it hands out the app's shared objects. The Application creates it at start.
 */
public class AppComponents
{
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

    private AppComponents(Context context)
    {
        this.context = context;
    }

    public static void init(Context context)
    {
        Prefs.init(context);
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
            return "";
        }
    }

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

    private com.zendesk.sdk.support.SupportDesk support;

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

    private Courses courses;
    private UserDatabase database;
    private ProgressStats progressStats;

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

    /** The running game's holder (ImagePagerAdapter for the vocabulary game); null when no game runs. */
    private GameHolder pagerAdapter;

    public synchronized SoundPlayer getSoundPlayer()
    {
        return SoundPlayer.get();
    }

    public synchronized GameHolder getPagerAdapter()
    {
        return pagerAdapter;
    }

    public synchronized void setPagerAdapter(GameHolder game)
    {
        pagerAdapter = game;
    }
}
