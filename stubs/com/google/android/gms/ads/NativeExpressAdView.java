// Stand-in for the Google Mobile Ads NativeExpressAdView (see BaseAdView for what loading does).
package com.google.android.gms.ads;

import android.content.Context;

public final class NativeExpressAdView extends BaseAdView
{
    public NativeExpressAdView(Context context)
    {
        super(context);
    }

    public void setAdListener(AdListener adListener)
    {
        this.adListener = adListener;
    }
}
