// Stand-in for the app store's in-app billing service, which keeps the store account's purchases and runs
// the purchase flow. This one owns no product: every product answers unpaid, and a purchase flow completes
// nothing and reports the product as not bought. Only a test's own call to setPurchased records a purchase.
package com.android.vending.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BillingService
{
    public interface PurchaseListener
    {
        void onPurchaseFinished(String productId, boolean purchased);
    }

    /** The account's purchases; they live in the store, outside the app. */
    private static final Set<String> purchases = Collections.synchronizedSet(new HashSet<String>());

    public boolean isPurchased(String productId)
    {
        return purchases.contains(productId);
    }

    /** Reports on the main thread that the product was not bought. */
    public void purchase(Activity activity, final String productId, final PurchaseListener listener)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onPurchaseFinished(productId, false);
            }
        });
    }

    /** Test hook: records (or takes back) a purchase of the account. */
    public static void setPurchased(String productId, boolean purchased)
    {
        if (purchased)
        {
            purchases.add(productId);
        }
        else
        {
            purchases.remove(productId);
        }
    }
}
