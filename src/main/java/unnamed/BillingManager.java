package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The purchase layer: what the user has bought, as the store's billing service last reported it,
 * and the free trial that runs from the install date.
 */
public class BillingManager
{
    public enum PremiumState
    {
        IPS_UNKNOWN,
        IPS_NOT_PURCHASED,
        IPS_PURCHASED
    }

    public enum AdsRemovalState
    {
        IRS_UNKNOWN,
        IRS_NOT_PURCHASED,
        IRS_PURCHASED
    }

    /** Days of the free trial of the higher levels, counted from the install date. */
    static final int TRIAL_DAYS = 7;

    private final SharedPreferences preferences;

    public BillingManager(Context context)
    {
        preferences = context.getSharedPreferences("billing", Context.MODE_PRIVATE);
        if (!preferences.contains("installTime"))
        {
            preferences.edit().putLong("installTime", System.currentTimeMillis()).apply();
        }
    }

    public PremiumState getPremiumState()
    {
        return preferences.getBoolean("premium", false) ? PremiumState.IPS_PURCHASED : PremiumState.IPS_NOT_PURCHASED;
    }

    public AdsRemovalState getRemoveAdsState()
    {
        return preferences.getBoolean("removeAds", false) ? AdsRemovalState.IRS_PURCHASED : AdsRemovalState.IRS_NOT_PURCHASED;
    }

    public boolean isPurchased()
    {
        return getPremiumState() == PremiumState.IPS_PURCHASED;
    }

    /** Days left of the trial (with the days earned as rewards); 0 once it has run out. */
    public int getTrialDaysLeft()
    {
        long days = (System.currentTimeMillis() - preferences.getLong("installTime", 0)) / (24L * 60 * 60 * 1000);
        return (int) Math.max(0, TRIAL_DAYS + AppComponents.getInstance().getSettings().getRewardDays() - days);
    }
}
