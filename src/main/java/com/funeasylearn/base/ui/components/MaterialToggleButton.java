package com.funeasylearn.base.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.ToggleButton;

import unnamed.ColorReveal;

/**
 * Toggle button of the matching game that shows whether a pair was right: it fills with the answer
 * colour and then keeps the given background.
 */
public class MaterialToggleButton extends ToggleButton
{
    private final ColorReveal reveal = new ColorReveal(this);

    public MaterialToggleButton(Context context)
    {
        super(context);
    }

    public MaterialToggleButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * @param colorRes colour resource of the fill (right or wrong)
     * @param finalDrawableRes background the button keeps afterwards
     * @param durationMs length of the whole animation
     * @param listener gets start and end calls; may be null
     * @param reverse true: the fill grows for half the time and shrinks back for the other half
     */
    public void animateAnswer(int colorRes, int finalDrawableRes, int durationMs, Animation.AnimationListener listener, boolean reverse)
    {
        reveal.start(colorRes, finalDrawableRes, durationMs, listener, reverse);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        reveal.draw(canvas);
        super.onDraw(canvas);
    }
}
