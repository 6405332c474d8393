// Stand-in for the Audience Network AdChoicesView: a small plain grey square in the ad's corner, measured
// to its icon size.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdChoicesView extends View
{
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable)
    {
        super(context);
        setBackgroundColor(Color.rgb(158, 158, 158));
        int size = Math.round(16 * context.getResources().getDisplayMetrics().density);
        setMinimumWidth(size);
        setMinimumHeight(size);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }
}
