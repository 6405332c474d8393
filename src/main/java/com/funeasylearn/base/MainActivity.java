package com.funeasylearn.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import com.funeasylearn.croatian.R;

import unnamed.Analytics;
import unnamed.AppComponents;
import unnamed.AppUtils;
import unnamed.BannerAdManager;
import unnamed.BillingManager;
import unnamed.CheckMediaFilesDialog;
import unnamed.Constants;
import unnamed.CourseInfo;
import unnamed.DialogResults;
import unnamed.DownloadDialogFragment;
import unnamed.DrawerMenu;
import unnamed.GamesServiceManager;
import unnamed.ISGroupFragment;
import unnamed.LanguageDialogFragment;
import unnamed.LikeDialogFragment;
import unnamed.MediaDownloader;
import unnamed.MenuPanel;
import unnamed.MessageDialogFragment;
import unnamed.PhonemeDialogFragment;
import unnamed.PlusOneDialogFragment;
import unnamed.PremiumDialogFragment;
import unnamed.ProgressStats;
import unnamed.RateDialog;
import unnamed.ReportWordDialog;
import unnamed.SearchActivity;
import unnamed.SettingsFragment;
import unnamed.TrialDialog;
import unnamed.TutorialManager;
import unnamed.UnlockDialogFragment;
import unnamed.UserSettings;
import unnamed.WordEntry;
import unnamed.WordNotification;

public class MainActivity extends AppCompatActivity
        implements RateDialog.RateResultHandler, LikeDialogFragment.LikeResultListener,
        PlusOneDialogFragment.PlusOneResultHandler, MessageDialogFragment.MessageResultListener,
        ReportWordDialog.ReportWordResultHandler, DownloadDialogFragment.DownloadResultHandler,
        CheckMediaFilesDialog.CheckMediaFilesResultHandler, UnlockDialogFragment.UnlockResultHandler,
        TrialDialog.TrialResultHandler, PremiumDialogFragment.PremiumPurchaseListener,
        ISGroupFragment.ISGroupListener, TutorialManager.TutorialListener, DrawerMenu.Listener,
        LanguageDialogFragment.LanguageDialogListener, PhonemeDialogFragment.PhonemeDialogListener,
        GamesServiceManager.StatusListener, BannerAdManager.BannerAvailabilityListener
{
    /** The level chosen while its media were missing; 0 for none. */
    private int pendingLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setUpMainScreen(savedInstanceState);
        startGameServices();
        addMainBanner();
        // The daily word notification, while notifications are on.
        WordNotification.schedule(this);
        // The intro video plays once, at the first start.
        if (savedInstanceState == null && !AppComponents.getInstance().getSettings().isIntroVideoSeen())
        {
            startActivity(new Intent(this, VideoActivity.class));
        }
        if (savedInstanceState == null)
        {
            // The scan's plan tells which levels' media are there (AppUtils.countAvailableLevels).
            AppComponents.getInstance().getMediaDownloader().startDownload(3, null);
        }
    }

    // region Dialogs: rate, like, +1, support, messages, word reports

    /** Drawer item 3 (rate) and the end of a game. */
    public void showRateDialog()
    {
        RateDialog.show(this);
    }

    /** Drawer item 32 (support). */
    public void openSupport()
    {
        DialogResults.openSupport(this);
    }

    public void showLikeDialog()
    {
        LikeDialogFragment.show(this);
    }

    public void showPlusOneDialog()
    {
        PlusOneDialogFragment.show(this);
    }

    @Override
    public void onRateDialogResult(RateDialog.RateResult outcome)
    {
        DialogResults.onRateResult(this, outcome);
    }

    @Override
    public void onLikeButtonPressed(boolean liked)
    {
        Analytics.trackUserAction(Analytics.UserAction.EUA_LIKE, liked ? "yes" : "no");
        if (liked)
        {
            AppUtils.openUrl("https://www.facebook.com/ExampleLanguageApp", this);
        }
    }

    @Override
    public void onPlusOneButtonPressed(boolean pressed)
    {
        Analytics.trackUserAction(Analytics.UserAction.EUA_PLUS_ONE, pressed ? "yes" : "no");
    }

    @Override
    public void onMessageDialogResult(int result)
    {
        // The messages shown here only inform: every answer just closes them.
    }

    @Override
    public void onReportWordDialogResult(boolean result)
    {
        DialogResults.onReportWordResult(this, result);
    }

    // endregion

    //region Media of the levels

    /**
     * Switches to a level (the drawer's level items call this). When the level's media are not all
     * there yet, the download dialog asks for them first and the switch follows a successful
     * download; without a scan result the check dialog scans first.
     */
    public void selectLevel(int level)
    {
        MediaDownloader.DownloadPlan plan = AppComponents.getInstance().getMediaDownloader().getResult();

        if (plan == null)
        {
            pendingLevel = level;
            CheckMediaFilesDialog.show(this);
        }
        else if (!plan.allVersionsAbove(level))
        {
            pendingLevel = level;
            DownloadDialogFragment.show(this, level, DownloadDialogFragment.DownloadType.DDT_NORMAL);
        }
        else
        {
            applyLevel(level);
        }
    }

    private void applyLevel(int level)
    {
        pendingLevel = 0;
        AppComponents.getInstance().getSettings().setLevel(level);
        showLevel();
    }

    @Override
    public void onDownloadDialogResult(int result, int tag, Exception e)
    {
        if (result == 1)
        {
            // A fresh scan records the new files, so the level counts as available.
            AppComponents.getInstance().getMediaDownloader().startDownload(3, null);
            applyLevel(tag);
        }
        else if (result == 3)
        {
            // The check dialog finds out whether the server can be reached.
            CheckMediaFilesDialog.show(this);
        }
    }

    @Override
    public void onCheckMediafilesDialogResult(CheckMediaFilesDialog.CheckMediaFilesResult result)
    {
        // After a good check the level is tried again; otherwise it stays as it was.
        if (result == CheckMediaFilesDialog.CheckMediaFilesResult.CMF_OK && pendingLevel > 0)
        {
            selectLevel(pendingLevel);
        }
        else if (result == CheckMediaFilesDialog.CheckMediaFilesResult.CMF_NO_INTERNET
                || result == CheckMediaFilesDialog.CheckMediaFilesResult.CMF_FAILED)
        {
            MessageDialogFragment.show(this, MessageDialogFragment.MessageType.MDT_ERROR, getString(R.string.error_title),
                    getString(result == CheckMediaFilesDialog.CheckMediaFilesResult.CMF_FAILED
                            ? R.string.check_media_failed : R.string.check_media_no_internet), 0);
        }
    }

    //endregion

    @Override
    protected void onResume()
    {
        super.onResume();
        offerAfterTrial();
        // Coming back from a game: the browser shows the new ratings.
        if (isGroupFragment != null)
        {
            isGroupFragment.loadGroup(false);
        }
        resumeGameServices();
        AppComponents.getInstance().getAdManager().resumeBanner(R.id.ad_main_banner);
    }

    //region Store, trial and level unlock

    /** Opens the store for a result (request 15); with startPurchase it buys the source's product at once. */
    private void openStore(Constants.PurchaseType source, boolean startPurchase)
    {
        Intent intent = new Intent(this, StoreActivity.class);
        intent.putExtra("pSource", source);
        intent.putExtra("startIAB", startPurchase);
        startActivityForResult(intent, 15);
    }

    /**
     * Once the trial has run out, a level it opened gives way to the highest level open for good, and while
     * levels are still locked they are offered, one time.
     */
    private void offerAfterTrial()
    {
        BillingManager billing = AppComponents.getInstance().getBillingManager();
        UserSettings settings = AppComponents.getInstance().getSettings();
        if (settings.endTrialLevel())
        {
            applyLevel(settings.getLevel());
        }
        if (!settings.isWarned() && billing.getUnlockedLevel() < 3 && billing.getTrialDaysLeft() == 0)
        {
            settings.setWarned();
            // The drawer's level rows lose their days left.
            menuPanel.build();
            TrialDialog.show(this, BillingManager.PRODUCT_LEVELS);
        }
    }

    /**
     * For a level that is not available (BillingManager.isLevelAvailable): shows the user's and the required
     * score, with the ways to open it. The drawer's level switch calls this.
     */
    public void openUnlockDialog(int level)
    {
        BillingManager billing = AppComponents.getInstance().getBillingManager();
        UnlockDialogFragment.UnlockType type = UnlockDialogFragment.UnlockType.UDT_ADV_PLUS;
        int icon = R.drawable.ic_adv;
        if (level == 2)
        {
            boolean like = AppComponents.getInstance().getSettings().isLikeRewardPending();
            type = like ? UnlockDialogFragment.UnlockType.UDT_INTER_LIKE : UnlockDialogFragment.UnlockType.UDT_INTER;
            icon = R.drawable.ic_int;
        }
        UnlockDialogFragment.show(this, billing.getScore(), billing.getRequiredScore(level), icon, level, type);
    }

    @Override
    public void onUnlockDialogResult(UnlockDialogFragment.UnlockResult result, int resultCode)
    {
        switch (result)
        {
            case UD_STORE:
                openStore(Constants.PurchaseType.DIALOG, false);
                break;
            case UD_LIKE:
                showLikeDialog();
                break;
            case UD_PLUSONE:
                showPlusOneDialog();
                break;
            default:
                // UD_OK and UD_CANCEL only close the dialog; no view of it sends UD_WATCH.
                break;
        }
    }

    @Override
    public void onTrialDialogOfferAccepted()
    {
        openStore(Constants.PurchaseType.DIALOG, false);
    }

    @Override
    public void onTrialDialogOfferRenounced()
    {
    }

    @Override
    public void onPurchasePremiumSelected(Constants.PurchaseType purchaseType)
    {
        openStore(purchaseType, false);
    }

    //endregion

    //region Main screen: category browser, drawer, settings, language, tutorials

    private DrawerLayout drawerLayout;
    private MenuPanel menuPanel;
    private ISGroupFragment isGroupFragment;

    private static final String[] FOLLOW_PAGES = {
            "https://www.facebook.com/ExampleLanguageApp", "https://twitter.com/ExampleLanguageApp",
            "https://plus.google.com/+ExampleLanguageApp", "https://www.youtube.com/user/ExampleLanguageApp"};
    private static final String[] FOLLOW_NAMES = {"facebook", "twitter", "gplus", "youtube"};

    private void setUpMainScreen(Bundle savedInstanceState)
    {
        AppUtils.applyLanguage(this);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        menuPanel = new MenuPanel(this, this);
        menuPanel.bindFollowLayout(drawerLayout);
        menuPanel.bindListView((ListView) findViewById(R.id.lv_drawer));
        View menuButton = findViewById(R.id.ib_menu);
        menuButton.setTag(R.id.layout_tutorial, TutorialManager.ViewTag.VT_SETTINGS);
        AppComponents.getInstance().getTutorialManager().showTutorial(this, TutorialManager.Screen.AT_MAIN, TutorialManager.ViewTag.VT_SETTINGS);
        menuButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        View searchButton = findViewById(R.id.ib_search);
        searchButton.setTag(R.id.layout_tutorial, TutorialManager.ViewTag.VT_SEARCH);
        AppComponents.getInstance().getTutorialManager().showTutorial(this, TutorialManager.Screen.AT_MAIN, TutorialManager.ViewTag.VT_SEARCH);
        searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openSearch();
            }
        });
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.layout_is_group, ISGroupFragment.newInstance(getIntent().getIntExtra("wordId", 0), true, true))
                    .commit();
            // Until a language is chosen, the app asks for one at every start.
            if (AppComponents.getInstance().getSettings().getLanguageCode() == null)
            {
                LanguageDialogFragment.showLanguageDialog(this, null, true);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        menuPanel.onRecycle();
        super.onDestroy();
    }

    /** After a level switch: the browser's ratings and the drawer's level rows follow the new level. */
    private void showLevel()
    {
        if (isGroupFragment != null)
        {
            isGroupFragment.loadGroup(false);
        }
        if (menuPanel.isLevelItemShown())
        {
            menuPanel.refreshItemIfOpen();
        }
    }

    /**
     * The level switch of the drawer and the settings: a level that is not available offers its unlock instead;
     * the level in force goes on only while its media are not all there.
     */
    public void switchLevel(int level)
    {
        MediaDownloader.DownloadPlan plan = AppComponents.getInstance().getMediaDownloader().getResult();
        if (level == AppComponents.getInstance().getSettings().getLevel() && (plan == null || plan.allVersionsAbove(level)))
        {
            return;
        }
        if (AppComponents.getInstance().getBillingManager().isLevelAvailable(level))
        {
            selectLevel(level);
        }
        else
        {
            openUnlockDialog(level);
        }
    }

    @Override
    public void onMenuItemSelected(int itemId)
    {
        switch (itemId)
        {
            case 1:
                drawerLayout.closeDrawers();
                getSupportFragmentManager().beginTransaction().add(R.id.layout_is_group, new SettingsFragment())
                        .addToBackStack(null).commit();
                break;
            case 2:
                // A user who is not premium is offered premium first; its OK opens the store (onPurchasePremiumSelected).
                if (AppComponents.getInstance().getSettings().isPremium())
                {
                    openStore(Constants.PurchaseType.DIALOG, false);
                }
                else
                {
                    PremiumDialogFragment.show(this);
                }
                break;
            case 3:
                showRateDialog();
                break;
            case 4:
                Analytics.trackUserAction(Analytics.UserAction.EUA_MORE_APPS);
                AppUtils.openDeveloperPage(this);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                Analytics.trackSocial(FOLLOW_NAMES[itemId - 6], "follow");
                AppUtils.openUrl(FOLLOW_PAGES[itemId - 6], this);
                break;
            case 12:
                MessageDialogFragment.show(this, MessageDialogFragment.MessageType.MDT_MESSAGE, getString(R.string.app_name),
                        String.format(getString(R.string.about_version), AppComponents.getInstance().getAppVersion()), 0);
                break;
            case 19:
            case 20:
            case 21:
                switchLevel(itemId - 18);
                break;
            case 30:
                toggleSignIn();
                break;
            case 31:
                showAchievements();
                break;
            case 32:
                openSupport();
                break;
            case 37:
                showStatistics();
                break;
            default:
                break;
        }
    }

    /** Per level: the open words out of the course's words, and the flowers. */
    private void showStatistics()
    {
        ProgressStats stats = AppComponents.getInstance().getProgressStats();
        AppComponents.getInstance().getCourses().getCurrentCourse();
        StringBuilder text = new StringBuilder();
        for (int level = 1; level <= 3; level++)
        {
            text.append(level > 1 ? "\n" : "").append(String.format(getString(R.string.stats_level),
                    AppUtils.getLevelLabel(this, level), stats.getOpenWordCount(level), CourseInfo.totalWords,
                    AppComponents.getInstance().getFlowers().getFlowerCount(level)));
        }
        MessageDialogFragment.show(this, MessageDialogFragment.MessageType.MDT_MESSAGE, getString(R.string.nd_statistics),
                text.toString(), 0);
    }

    @Override
    public void onISGroupFragmentAttached(ISGroupFragment fragment)
    {
        isGroupFragment = fragment;
    }

    /** Play: starts the game screen with the selected game (L3, id = GameType ordinal) on the selected unit (L2). */
    @Override
    public void onISGroupGameSelected(WordEntry first, WordEntry second)
    {
        Intent intent = new Intent();
        intent.setClassName(this, "com.funeasylearn.base.GameActivity");
        intent.putExtra("gameType", first.id);
        intent.putExtra("unitId", second.id);
        intent.putExtra("wordId", 0);
        startActivity(intent);
    }

    @Override
    public void onTutorialFinished()
    {
        // Nothing waits for the end of a tutorial on this screen.
    }

    /** The drawer stays closed while a tutorial step covers the screen. */
    @Override
    public void onTutorialVisibilityChanged(boolean visible)
    {
        drawerLayout.setDrawerLockMode(visible ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onLangActive(String code)
    {
        // A row only marks the language; it counts once OK is pressed.
    }

    /** A chosen language (null: none) is applied, and the browser's items are read again in it. */
    @Override
    public void onLangSelected(String code)
    {
        if (code != null)
        {
            AppUtils.applyLanguage(this);
            if (isGroupFragment != null)
            {
                isGroupFragment.refreshLevels();
            }
        }
    }

    @Override
    public void onLangError()
    {
        // Without the language list the dialog closes; the language is asked for again at the next start.
    }

    @Override
    public void onPhonemeDialogClosed()
    {
        // The dialog has stored the choice itself.
    }

    //endregion

    //region Game services: sign-in, achievements, cloud save

    private static final int REQUEST_ACHIEVEMENTS = 12;

    /** A player signed in before is signed in again when the app starts. */
    private void startGameServices()
    {
        GamesServiceManager games = AppComponents.getInstance().getGameServices();
        games.setStatusListener(this);
        if (AppComponents.getInstance().getSettings().isAutoSignIn())
        {
            games.signIn(this);
        }
    }

    /** Only while signed in (a sign-out or a failed sign-in turns automatic sign-in off), so a sign-out stays. */
    private void resumeGameServices()
    {
        if (AppComponents.getInstance().getSettings().isAutoSignIn())
        {
            AppComponents.getInstance().getGameServices().onResume(this);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        AppComponents.getInstance().getGameServices().onStart(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        AppComponents.getInstance().getGameServices().onActivityResult(this, requestCode, resultCode, data);
        // A locked row of the search screen comes back with the level to unlock.
        if (requestCode == 16 && resultCode == RESULT_OK)
        {
            openUnlockDialog(data.getIntExtra("unlockLevel", 2));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppComponents.getInstance().getGameServices().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /** The drawer header's sign-in. */
    public void signIn()
    {
        GamesServiceManager games = AppComponents.getInstance().getGameServices();
        games.signIn(this);
        games.onResume(this);
    }

    /** The drawer header's sign-out. */
    public void signOut()
    {
        AppComponents.getInstance().getGameServices().signOut();
    }

    /** Drawer item 30 (the header's sign-in, sign-out, account and games views): signs out when signed in, else in. */
    public void toggleSignIn()
    {
        GamesServiceManager.ConnectionState state = AppComponents.getInstance().getGameServices().getStatus();
        if (state == GamesServiceManager.ConnectionState.GPS_SIGNED_IN
                || state == GamesServiceManager.ConnectionState.GPS_SIGNING_IN)
        {
            signOut();
        }
        else
        {
            signIn();
        }
    }

    /** Drawer item 31. */
    public void showAchievements()
    {
        AppComponents.getInstance().getGameServices().showAchievements(this, REQUEST_ACHIEVEMENTS);
    }

    @Override
    public void onGPStatusChanged(GamesServiceManager.ConnectionState status)
    {
        if (status == GamesServiceManager.ConnectionState.GPS_SIGNED_IN)
        {
            AppComponents.getInstance().getAchievementsManager().onSignedIn();
        }
        showGamesState(status);
    }

    /** The drawer header shows the state. */
    private void showGamesState(GamesServiceManager.ConnectionState state)
    {
        menuPanel.onGpsStateChanged(state);
    }

    //endregion

    //region Main banner

    /**
     * The layout's container below the content; the banner goes in once the ad network answers (none for a
     * premium or ad-free user).
     */
    private void addMainBanner()
    {
        AppComponents.getInstance().getAdManager().setBannerListener(this);
    }

    @Override
    public void onBannerAdAvailable(boolean available)
    {
        if (available)
        {
            AppComponents.getInstance().getAdManager().showMainBanner(R.id.ad_main_banner, this);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AppComponents.getInstance().getAdManager().pauseBanner(R.id.ad_main_banner);
    }

    //endregion

    //region Search

    /** The main screen's search button (tutorial tag VT_SEARCH) opens the search screen (request 16). */
    public void openSearch()
    {
        startActivityForResult(new Intent(this, SearchActivity.class), 16);
    }

    //endregion
}
