package com.funeasylearn.base.ui.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;

import unnamed.ColorReveal;
import unnamed.TouchRippleHelper;

/**
 * Choice card with a touch ripple and an animated change of its background colour.
 * A press starts a ripple from the touch point: it is drawn on the card in the touch colour and
 * reported to the touch ripple listener (the image on the card draws its own). A colour change
 * runs the card background from one colour to another and grows a circle from the last touch
 * point, reported to the same listener.
 */
public class RippleCardView extends ARCardView
{
    private final TouchRippleHelper ripple = new TouchRippleHelper(this);
    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TouchAnimListener touchAnimListener;
    private TouchRippleHelper.TouchRippleListener touchRippleListener;
    private int touchColor = Color.TRANSPARENT;
    private ValueAnimator colorAnimator;

    public RippleCardView(Context context)
    {
        super(context);
    }

    public RippleCardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * The listener is told of the colour changes. If it also listens to ripples, a press makes it
     * the ripple listener (its onRippleStart is called).
     */
    public void setTouchAnimListener(TouchAnimListener listener)
    {
        touchAnimListener = listener;
    }

    public void setTouchColorRes(int colorRes)
    {
        touchColor = ContextCompat.getColor(getContext(), colorRes);
    }

    public void setTouchRippleListener(TouchRippleHelper.TouchRippleListener listener)
    {
        touchRippleListener = listener;
        ripple.setListener(listener);
    }

    /**
     * Runs the card background from startColor to endColor. Each colour is either a colour
     * resource id or a colour value.
     *
     * @param listener gets start and end calls; may be null
     * @param reverse true: the colour goes back to startColor by the end
     */
    public void animateColorChange(int startColor, int endColor, int durationMs, final TouchAnimListener listener, boolean reverse)
    {
        if (colorAnimator != null)
        {
            colorAnimator.end();
        }
        int from = resolveColor(startColor);
        int to = resolveColor(endColor);
        final Animation token = ColorReveal.newToken(durationMs);

        ValueAnimator a = reverse
                ? ValueAnimator.ofObject(new ArgbEvaluator(), from, to, from)
                : ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        a.setDuration(durationMs);
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                setCardBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
        a.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                if (listener != null)
                {
                    listener.onAnimationStart(token);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                colorAnimator = null;
                if (listener != null)
                {
                    listener.onAnimationEnd(token);
                }
            }
        });
        colorAnimator = a;
        ripple.reveal(durationMs);
        a.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (isEnabled() && isClickable())
        {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && touchRippleListener == null
                    && touchAnimListener instanceof TouchRippleHelper.TouchRippleListener)
            {
                setTouchRippleListener((TouchRippleHelper.TouchRippleListener) touchAnimListener);
            }
            ripple.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        if (ripple.isActive() && Color.alpha(touchColor) > 0)
        {
            ripplePaint.setColor(touchColor);
            ripplePaint.setAlpha(Color.alpha(touchColor) * ripple.getAlpha() / 255);
            canvas.drawCircle(ripple.getX(), ripple.getY(), ripple.getRadius(), ripplePaint);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Resource ids carry a package byte (0x01 for the system, 0x7f for the app) in their top
     * byte; any other value is taken as a colour.
     */
    private int resolveColor(int value)
    {
        int pkg = value >>> 24;
        return (pkg == 0x01 || pkg == 0x7f) ? ContextCompat.getColor(getContext(), value) : value;
    }

    /**
     * Told when a colour change starts and ends.
     */
    public interface TouchAnimListener extends Animation.AnimationListener
    {
    }
}
