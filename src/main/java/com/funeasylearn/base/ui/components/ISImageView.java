package com.funeasylearn.base.ui.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Word image of the word carousel that can be checked (selected): a checked image is drawn with a
 * coloured frame, which can fade in or out.
 */
public class ISImageView extends ImageView
{
    private static final int CHECK_COLOR = 0xFF1E88E5;
    private static final int CHECK_MS = 200;

    private final Paint checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean checked;
    private float checkLevel;
    private ValueAnimator checkAnimator;

    public ISImageView(Context context)
    {
        super(context);
        init();
    }

    public ISImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        checkPaint.setStyle(Paint.Style.STROKE);
        checkPaint.setColor(CHECK_COLOR);
        checkPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    /**
     * Drops the image; a running check fade jumps to its end.
     */
    public void clearImage()
    {
        if (checkAnimator != null)
        {
            checkAnimator.end();
        }
        setImageDrawable(null);
    }

    /**
     * The checked state the image shows (or is fading to).
     */
    public boolean getDrawableChecked()
    {
        return checked;
    }

    public void setChecked(boolean checked, boolean animate)
    {
        this.checked = checked;
        if (checkAnimator != null)
        {
            checkAnimator.cancel();
            checkAnimator = null;
        }
        float target = checked ? 1f : 0f;
        if (animate)
        {
            checkAnimator = ValueAnimator.ofFloat(checkLevel, target);
            checkAnimator.setDuration(CHECK_MS);
            checkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    checkLevel = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            checkAnimator.start();
        }
        else
        {
            checkLevel = target;
            invalidate();
        }
    }

    /**
     * Unchecks the image.
     *
     * @param force true: also when it is already unchecked (stops a fade and redraws)
     * @param animate true: the frame fades out
     */
    public void resetChecked(boolean force, boolean animate)
    {
        if (force || checked)
        {
            setChecked(false, animate);
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (checkLevel > 0f)
        {
            float half = checkPaint.getStrokeWidth() / 2f;
            checkPaint.setAlpha(Math.round(255 * checkLevel));
            canvas.drawRect(half, half, getWidth() - half, getHeight() - half, checkPaint);
        }
    }
}
