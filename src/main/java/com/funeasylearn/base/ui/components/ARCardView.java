/*
 * Makes the card keep the aspect ratio of an image inside it when in ARL_IMAGE mode; in ARL_NONE
 * it measures like a plain CardView. onMeasure asks imageRatio for the width-to-height ratio, fits
 * the largest box of that ratio into the bounds of the incoming measure specs, and passes both
 * sides on as EXACTLY. Calling setARLayoutMode triggers a new layout pass, so the mode can change
 * at any time.
 */
package com.funeasylearn.base.ui.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Card that can keep an aspect ratio: in ARL_IMAGE mode it takes the largest size with the
 * aspect of its image that fits the space it is given (square while there is no image).
 */
public class ARCardView extends CardView
{
    public enum LayoutMode
    {
        ARL_NONE,
        ARL_IMAGE
    }

    private LayoutMode layoutMode = LayoutMode.ARL_NONE;

    public ARCardView(Context context)
    {
        super(context);
    }

    public ARCardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setARLayoutMode(LayoutMode mode)
    {
        layoutMode = mode;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (layoutMode == LayoutMode.ARL_IMAGE)
        {
            // The card is itself a ViewGroup, so the search walks all of its descendants.
            float ratio = imageRatio(this);
            if (ratio <= 0f)
            {
                // Without a usable image the ratio is 1, which makes the card square.
                ratio = 1f;
            }
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            boolean wBound = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
            boolean hBound = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED;

            // AT_MOST and EXACTLY both count as bounds. If the ratio-correct width would be taller
            // than h, the width shrinks; otherwise the height does. Example: 300x300 with ratio
            // 0.5 gives 300/0.5 = 600 > 300, so w = 150. With ratio 1.5, h becomes 200.
            if (wBound && hBound)
            {
                if (w / ratio > h)
                {
                    w = Math.round(h * ratio);
                }
                else
                {
                    h = Math.round(w / ratio);
                }
            }
            else if (wBound)
            {
                h = Math.round(w / ratio);
            }
            else if (hBound)
            {
                w = Math.round(h * ratio);
            }
            else
            {
                // With no bound on either side there is nothing to fit to, so normal measuring is
                // used.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Forcing EXACTLY makes CardView take exactly the fitted size instead of sizing to its
            // content.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Width / height of the first image inside the view that has one; 0 when there is none.
     */
    private static float imageRatio(View view)
    {
        // The search is depth-first and stops at the first ImageView whose drawable has a positive
        // intrinsic size. An ImageView without such a drawable gives 0, and the search moves on to
        // the next one.
        if (view instanceof ImageView)
        {
            Drawable d = ((ImageView) view).getDrawable();
            if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0)
            {
                return d.getIntrinsicWidth() / (float) d.getIntrinsicHeight();
            }
        }
        else if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                float r = imageRatio(group.getChildAt(i));
                if (r > 0f)
                {
                    return r;
                }
            }
        }
        return 0f;
    }
}
