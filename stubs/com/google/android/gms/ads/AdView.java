// Stand-in for the Google Mobile Ads banner view AdView (see BaseAdView for what loading does).
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView
{
    public AdView(Context context)
    {
        super(context);
    }
}
