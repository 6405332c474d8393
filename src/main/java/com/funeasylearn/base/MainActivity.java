package com.funeasylearn.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.funeasylearn.croatian.R;

import unnamed.AppComponents;
import unnamed.BillingManager;
import unnamed.Constants;
import unnamed.PremiumDialogFragment;
import unnamed.TrialDialog;
import unnamed.UnlockDialogFragment;
import unnamed.UserSettings;

public class MainActivity extends AppCompatActivity implements UnlockDialogFragment.UnlockResultHandler,
        TrialDialog.TrialResultHandler, PremiumDialogFragment.PremiumPurchaseListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        offerAfterTrial();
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
                // The dialog has opened the page and granted the like reward. Hook for issue 13:
                // LikeDialogFragment.show(this) goes here once that dialog is in the build.
                break;
            case UD_PLUSONE:
                // The dialog has started the +1 intent (request 10). Hook for issue 13:
                // PlusOneDialogFragment.show(this) goes here once that dialog is in the build.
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
}
