package com.funeasylearn.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.funeasylearn.croatian.R;

import unnamed.Analytics;
import unnamed.AppComponents;
import unnamed.AppUtils;
import unnamed.DialogResults;
import unnamed.LikeDialogFragment;
import unnamed.MessageDialogFragment;
import unnamed.PlusOneDialogFragment;
import unnamed.RateDialog;
import unnamed.ReportWordDialog;

public class MainActivity extends AppCompatActivity
        implements RateDialog.RateResultHandler, LikeDialogFragment.LikeResultListener,
        PlusOneDialogFragment.PlusOneResultHandler, MessageDialogFragment.MessageResultListener,
        ReportWordDialog.ReportWordResultHandler
{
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
}
