package com.funeasylearn.base.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image that can show a ripple circle (position and radius in its own coordinates):
 * RM_NONE draws the image only; RM_TRANSPARENT draws the image with the circle over it in the
 * ripple colour, at the in-alpha scaled by the out-alpha; RM_CLIP draws the image only inside the
 * circle, so what lies behind shows around it.
 */
public class RippleImageView extends ImageView
{
    public enum RippleMode
    {
        RM_NONE,
        RM_TRANSPARENT,
        RM_CLIP
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private RippleMode rippleMode = RippleMode.RM_NONE;
    private int rippleX;
    private int rippleY;
    private int rippleRadius;
    private int rippleInAlpha = 255;
    private int rippleOutAlpha = 255;
    private int rippleColor = Color.TRANSPARENT;

    public RippleImageView(Context context)
    {
        super(context);
    }

    public RippleImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setRippleMode(RippleMode mode)
    {
        rippleMode = mode;
        invalidate();
    }

    public void setRipplePos(int x, int y, int radius)
    {
        rippleX = x;
        rippleY = y;
        rippleRadius = radius;
    }

    /**
     * Alpha (0-255) of the circle colour.
     */
    public void setRippleInAlpha(int alpha)
    {
        rippleInAlpha = alpha;
    }

    /**
     * Alpha (0-255) of the whole circle, lowered while a ripple fades out.
     */
    public void setRippleOutAlpha(int alpha)
    {
        rippleOutAlpha = alpha;
    }

    /**
     * Colour of the circle; its own alpha is replaced by the in-alpha.
     */
    public void setRippleColorRes(int colorRes)
    {
        rippleColor = ContextCompat.getColor(getContext(), colorRes);
    }

    /**
     * Lets go of the image and the ripple; called when the view is no longer used.
     */
    public void release()
    {
        setImageDrawable(null);
        rippleMode = RippleMode.RM_NONE;
        rippleRadius = 0;
        clipPath.reset();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        switch (rippleMode)
        {
            case RM_CLIP:
                clipPath.reset();
                clipPath.addCircle(rippleX, rippleY, rippleRadius, Path.Direction.CW);
                canvas.save();
                canvas.clipPath(clipPath);
                super.onDraw(canvas);
                canvas.restore();
                break;
            case RM_TRANSPARENT:
                super.onDraw(canvas);
                if (rippleRadius > 0)
                {
                    paint.setColor(rippleColor);
                    paint.setAlpha(rippleInAlpha * rippleOutAlpha / 255);
                    canvas.drawCircle(rippleX, rippleY, rippleRadius, paint);
                }
                break;
            default:
                super.onDraw(canvas);
                break;
        }
    }
}
