// Stand-in for the Google Mobile Ads AdListener: the events an ad view reports; each does nothing
// unless overridden.
package com.google.android.gms.ads;

public class AdListener
{
    public void onAdFailedToLoad(int errorCode)
    {
    }

    public void onAdLoaded()
    {
    }

    public void onAdOpened()
    {
    }
}
