// Stand-in for the common part of the Google Mobile Ads views (AdView, NativeExpressAdView): loading
// "loads" a plain coloured box of the asked size with the word "Ad", posted on the main looper, and
// tells the listener; a click on the box reports the ad opened.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

abstract class BaseAdView extends FrameLayout
{
    AdListener adListener;
    private AdSize adSize;
    private String adUnitId;
    private boolean destroyed;

    BaseAdView(Context context)
    {
        super(context);
    }

    public void setAdSize(AdSize adSize)
    {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request)
    {
        float density = getResources().getDisplayMetrics().density;
        final TextView ad = new TextView(getContext());
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.rgb(33, 33, 33));
        ad.setBackgroundColor(Color.rgb(255, 224, 130));
        ad.setLayoutParams(new FrameLayout.LayoutParams(Math.round(adSize.width * density),
                Math.round(adSize.height * density), Gravity.CENTER));
        ad.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (adListener != null)
                {
                    adListener.onAdOpened();
                }
            }
        });
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (destroyed)
                {
                    return;
                }
                removeAllViews();
                addView(ad);
                if (adListener != null)
                {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public void pause()
    {
    }

    public void resume()
    {
    }

    public void destroy()
    {
        destroyed = true;
        removeAllViews();
    }
}
