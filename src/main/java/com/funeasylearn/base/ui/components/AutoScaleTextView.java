/*
 * Makes a single line of text shrink to fit the view's width. The text size set when the view is
 * constructed is stored as the upper limit. rescaleText measures the displayed text at that size
 * and, if it is too wide, lowers the size toward a floor of 8sp. If the view has no width yet, the
 * request is remembered and carried out in onSizeChanged.
 */
package com.funeasylearn.base.ui.components;

import android.content.Context;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text view whose text shrinks to fit its width on one line. The size set in the layout is the
 * largest it uses.
 */
public class AutoScaleTextView extends TextView
{
    private static final float MIN_TEXT_SP = 8f;

    private final TextPaint measurePaint = new TextPaint();
    /**
     * Stored in px and never updated afterwards, so each rescale starts from the full size rather
     * than the last shrunken one.
     */
    private float maxTextSize;
    private boolean rescalePending;

    public AutoScaleTextView(Context context)
    {
        super(context);
        maxTextSize = getTextSize();
    }

    public AutoScaleTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    /**
     * Fits the current text to the width; before the view has a width this is done once it gets
     * one.
     */
    public void rescaleText()
    {
        // Compound padding includes any drawables on the sides, so this is the actual room the
        // text has.
        int available = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (available <= 0)
        {
            rescalePending = true;
            return;
        }
        rescalePending = false;

        CharSequence text = getText();
        TransformationMethod method = getTransformationMethod();
        if (method != null)
        {
            // The transformed text (for example, all caps) is what gets drawn, so it is what must
            // be measured.
            text = method.getTransformation(text, this);
        }
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SP, getResources().getDisplayMetrics());

        measurePaint.set(getPaint());
        measurePaint.setTextSize(maxTextSize);
        float size = maxTextSize;
        float width = measurePaint.measureText(text, 0, text.length());
        if (width > available)
        {
            // The first guess scales the size in proportion to the overflow. Example: max 40px,
            // text 500px wide, 300px available gives 24px. The loop then steps down 1px at a time,
            // because text width does not scale exactly with size.
            size = Math.max(minSize, maxTextSize * available / width);
            measurePaint.setTextSize(size);
            while (size > minSize && measurePaint.measureText(text, 0, text.length()) > available)
            {
                size = Math.max(minSize, size - 1f);
                measurePaint.setTextSize(size);
            }
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // A change in height alone does not cause a rescale unless one is pending.
        if (rescalePending || w != oldw)
        {
            rescaleText();
        }
    }
}
