package com.funeasylearn.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.funeasylearn.croatian.R;

import unnamed.Analytics;
import unnamed.AppComponents;
import unnamed.AppUtils;
import unnamed.BillingManager;
import unnamed.CheckMediaFilesDialog;
import unnamed.Constants;
import unnamed.DialogResults;
import unnamed.DownloadDialogFragment;
import unnamed.GamesServiceManager;
import unnamed.LikeDialogFragment;
import unnamed.MediaDownloader;
import unnamed.MessageDialogFragment;
import unnamed.PlusOneDialogFragment;
import unnamed.PremiumDialogFragment;
import unnamed.RateDialog;
import unnamed.ReportWordDialog;
import unnamed.TrialDialog;
import unnamed.UnlockDialogFragment;
import unnamed.UserSettings;

public class MainActivity extends AppCompatActivity
        implements RateDialog.RateResultHandler, LikeDialogFragment.LikeResultListener,
        PlusOneDialogFragment.PlusOneResultHandler, MessageDialogFragment.MessageResultListener,
        ReportWordDialog.ReportWordResultHandler, DownloadDialogFragment.DownloadResultHandler,
        CheckMediaFilesDialog.CheckMediaFilesResultHandler, UnlockDialogFragment.UnlockResultHandler,
        TrialDialog.TrialResultHandler, PremiumDialogFragment.PremiumPurchaseListener,
        GamesServiceManager.StatusListener
{
    /** The level chosen while its media were missing; 0 for none. */
    private int pendingLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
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
        startGameServices();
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
    public void onLikeButtonPressed(boolean app_like)
    {
        Analytics.trackUserAction(Analytics.UserAction.EUA_LIKE, app_like ? "yes" : "no");
        if (app_like)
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
    }

    //endregion

    @Override
    protected void onResume()
    {
        super.onResume();
        offerAfterTrial();
        resumeGameServices();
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

    /** Once the trial has run out while levels are still locked, offers them, one time. */
    private void offerAfterTrial()
    {
        BillingManager billing = AppComponents.getInstance().getBillingManager();
        UserSettings settings = AppComponents.getInstance().getSettings();
        if (!settings.isWarned() && billing.getUnlockedLevel() < 3 && billing.getTrialDaysLeft() == 0)
        {
            settings.setWarned();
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
        openStore(purchaseType, true);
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

    /** The drawer header shows the state: MenuPanel.onGpsStateChanged(state) goes here once the drawer is in. */
    private void showGamesState(GamesServiceManager.ConnectionState state)
    {
    }

    //endregion
}
