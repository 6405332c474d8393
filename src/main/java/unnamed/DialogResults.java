package unnamed;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.funeasylearn.croatian.R;

/**
 * What a screen does with the answers of the rate and report-a-word dialogs, and the support screen that
 * feedback leads to; shared by the screens that host those dialogs.
 */
public class DialogResults
{
    /** A rate answer is counted; "rate now" opens the store page, feedback opens support. */
    public static void onRateResult(Activity activity, RateDialog.RateResult result)
    {
        Analytics.trackUserAction(Analytics.UserAction.EUA_RATE, result.name());
        switch (result)
        {
            case EP_OK:
                AppUtils.rateApp(activity);
                break;
            case EP_FEEDBACK:
                openSupport(activity);
                break;
            default:
                break;
        }
    }

    /** The support contact screen; a ticket sent from it carries the feedback fields. */
    public static void openSupport(Activity activity)
    {
        AppComponents.getInstance().getSupport().showContactScreen(activity, AppUtils.buildFeedbackFields(activity));
    }

    public static void onReportWordResult(Context context, boolean sent)
    {
        Toast.makeText(context, sent ? R.string.report_sent : R.string.report_failed, Toast.LENGTH_SHORT).show();
    }
}
