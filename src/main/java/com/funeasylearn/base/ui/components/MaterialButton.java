package com.funeasylearn.base.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.Button;

import unnamed.ColorReveal;

/**
 * Choice button that shows whether its answer was right: it fills with the answer colour for the
 * given time and then keeps the given background.
 */
public class MaterialButton extends Button
{
    private final ColorReveal reveal = new ColorReveal(this);

    public MaterialButton(Context context)
    {
        super(context);
    }

    public MaterialButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * @param colorRes colour resource of the fill (right or wrong)
     * @param finalDrawableRes background the button keeps afterwards
     * @param durationMs length of the fill
     * @param listener gets start and end calls; may be null
     */
    public void animateResult(int colorRes, int finalDrawableRes, int durationMs, Animation.AnimationListener listener)
    {
        reveal.start(colorRes, finalDrawableRes, durationMs, listener, false);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        reveal.draw(canvas);
        super.onDraw(canvas);
    }
}
