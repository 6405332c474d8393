// Stand-in for the Audience Network AdListener: the events a native ad reports.
package com.facebook.ads;

public interface AdListener
{
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
