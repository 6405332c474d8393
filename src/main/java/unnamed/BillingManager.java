package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.vending.billing.BillingService;
import com.funeasylearn.croatian.R;

/**
 * The purchase layer: what the user owns, as the store's billing service reports it (plus what a promo code
 * granted), the levels that are open for good, and the trial that opens every level for some days.
 */
public class BillingManager
{
    public enum PremiumState
    {
        IPS_NOT_PURCHASED,
        IPS_PURCHASED
    }

    public enum AdsRemovalState
    {
        IRS_NOT_PURCHASED,
        IRS_PURCHASED
    }

    /** The products of the store: premium (every level, no ads), no ads, and every level. */
    public static final int PRODUCT_PREMIUM = 0;
    public static final int PRODUCT_REMOVE_ADS = 1;
    public static final int PRODUCT_LEVELS = 2;

    /** The billing service's names of the products, by product id. */
    private static final String[] SKUS = {"premium", "remove_ads", "all_levels"};

    /** Days of the trial, counted from the install. */
    static final int TRIAL_DAYS = 7;

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** The score that opens a level for good, by level: the words learned (flowers) over all levels. */
    private static final int[] REQUIRED_SCORES = {0, 0, 100, 200};

    /**
     * The texts that offer a product, by product id.
     */
    public static class Promotions
    {
        private static final int[] TEXTS = {R.string.product_premium, R.string.product_remove_ads, R.string.product_levels};

        public static String getPromoText(Context context, int productId)
        {
            return context.getString(TEXTS[productId]);
        }
    }

    public interface PurchaseListener
    {
        void onPurchaseFinished(int productId, boolean purchased);
    }

    private final SharedPreferences preferences;
    private final BillingService service = new BillingService();

    public BillingManager(Context context)
    {
        preferences = context.getSharedPreferences("billing", Context.MODE_PRIVATE);
        if (!preferences.contains("trialEnd"))
        {
            preferences.edit().putLong("trialEnd", System.currentTimeMillis() + TRIAL_DAYS * DAY_MS).apply();
        }
    }

    private boolean isOwned(int productId)
    {
        return service.isPurchased(SKUS[productId]);
    }

    public PremiumState getPremiumState()
    {
        boolean premium = isOwned(PRODUCT_PREMIUM) || preferences.getBoolean("promoPremium", false);
        return premium ? PremiumState.IPS_PURCHASED : PremiumState.IPS_NOT_PURCHASED;
    }

    public AdsRemovalState getRemoveAdsState()
    {
        return isOwned(PRODUCT_REMOVE_ADS) ? AdsRemovalState.IRS_PURCHASED : AdsRemovalState.IRS_NOT_PURCHASED;
    }

    /** True once every level is bought, alone or with premium, or granted by a promo code. */
    public boolean isPurchased()
    {
        return getPremiumState() == PremiumState.IPS_PURCHASED || isOwned(PRODUCT_LEVELS)
                || preferences.getBoolean("promoLevels", false);
    }

    /**
     * Starts the billing service's purchase flow for a product; the listener hears on the main thread
     * whether it was bought.
     */
    public void purchase(Activity activity, final int productId, final PurchaseListener listener)
    {
        service.purchase(activity, SKUS[productId], new BillingService.PurchaseListener()
        {
            @Override
            public void onPurchaseFinished(String sku, boolean purchased)
            {
                listener.onPurchaseFinished(productId, purchased);
            }
        });
    }

    /**
     * Keeps what the promo-code server granted: PCR_PREMIUM or PCR_UNLOCK_LEVELS. Other answers grant nothing.
     */
    public void applyPromoCode(PromoCodeDialogFragment.PromoCodeResult result)
    {
        if (result == PromoCodeDialogFragment.PromoCodeResult.PCR_PREMIUM)
        {
            preferences.edit().putBoolean("promoPremium", true).apply();
        }
        else if (result == PromoCodeDialogFragment.PromoCodeResult.PCR_UNLOCK_LEVELS)
        {
            preferences.edit().putBoolean("promoLevels", true).apply();
        }
    }

    /** The texts are read from the resources at each call, so no text of the old language is kept. */
    public void onLanguageChanged()
    {
    }

    /** The user's score: the words learned (flowers) over all levels. */
    public int getScore()
    {
        Flowers flowers = AppComponents.getInstance().getFlowers();
        return flowers.getFlowerCount(1) + flowers.getFlowerCount(2) + flowers.getFlowerCount(3);
    }

    public int getRequiredScore(int level)
    {
        return REQUIRED_SCORES[level];
    }

    /** The highest level open for good (1..3): all when bought, otherwise as far as the score reaches. */
    public int getUnlockedLevel()
    {
        if (isPurchased())
        {
            return 3;
        }
        int level = 1;
        while (level < 3 && getScore() >= REQUIRED_SCORES[level + 1])
        {
            level++;
        }
        return level;
    }

    /** A level may be used when it is open for good or while the trial runs. */
    public boolean isLevelAvailable(int level)
    {
        return level <= getUnlockedLevel() || getTrialDaysLeft() > 0;
    }

    /** Days left of the trial, counting a started day; 0 once it has run out. */
    public int getTrialDaysLeft()
    {
        long left = preferences.getLong("trialEnd", 0) - System.currentTimeMillis();
        if (left <= 0)
        {
            return 0;
        }
        // A clock set back gives no more days than were granted.
        return (int) Math.min((left + DAY_MS - 1) / DAY_MS, TRIAL_DAYS + preferences.getInt("rewardDays", 0));
    }

    /** Lengthens the trial by a reward, from its end or, once it has run out, from now. */
    public void addTrialDays(int days)
    {
        long end = Math.max(preferences.getLong("trialEnd", 0), System.currentTimeMillis()) + days * DAY_MS;
        preferences.edit().putLong("trialEnd", end).putInt("rewardDays", preferences.getInt("rewardDays", 0) + days).apply();
    }
}
