package com.funeasylearn.base.ui.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import unnamed.TutorialManager;

/**
 * Tutorial overlay: dims the screen except for a hole (shape of the step) around the view the
 * step is about, puts the click view over the hole and the text panel on the side of the screen
 * away from it. A new step fades in; the layout is busy until it is in.
 */
public class TutorialLayout extends FrameLayout
{
    private static final int DIM_COLOR = 0xB3000000;
    private static final int FADE_MS = 300;

    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path dimPath = new Path();
    private final Rect hole = new Rect();
    private final RectF holeInLayout = new RectF();
    private TutorialManager.ViewShape shape = TutorialManager.ViewShape.VS_NONE;
    private View clickView;
    private View textLayout;
    private boolean busy;
    private float cornerRadius;
    private int textMargin;

    public TutorialLayout(Context context)
    {
        super(context);
        init();
    }

    public TutorialLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        float density = getResources().getDisplayMetrics().density;
        cornerRadius = 8 * density;
        textMargin = Math.round(16 * density);
        dimPaint.setColor(DIM_COLOR);
    }

    /**
     * True while a new step is fading in.
     */
    public boolean isBusy()
    {
        return busy;
    }

    /**
     * Starts showing a new step: the overlay fades in.
     */
    public void prepareNewStep()
    {
        animate().cancel();
        busy = true;
        setAlpha(0f);
        animate().alpha(1f).setDuration(FADE_MS).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                busy = false;
            }
        });
    }

    /**
     * @param bounds the view of the step, relative to the activity's content view
     * @param shape shape of the hole around it
     * @param clickView view that takes the taps on the hole; it gets the size of the bounds
     */
    public void setActiveElement(Rect bounds, TutorialManager.ViewShape shape, View clickView)
    {
        hole.set(bounds);
        this.shape = shape;
        this.clickView = clickView;
        ViewGroup.LayoutParams lp = clickView.getLayoutParams();
        lp.width = hole.width();
        lp.height = hole.height();
        clickView.setLayoutParams(lp);
        requestLayout();
        invalidate();
    }

    /**
     * The panel with the step's text; it is moved below the hole when the hole is in the upper
     * half, above it otherwise.
     */
    public void setTextLayout(View textLayout)
    {
        this.textLayout = textLayout;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        placeViews();
    }

    private void placeViews()
    {
        View content = getRootView().findViewById(android.R.id.content);
        int[] offset = offsetOf(content != null ? content : this);
        holeInLayout.set(hole.left + offset[0], hole.top + offset[1], hole.right + offset[0], hole.bottom + offset[1]);

        if (clickView != null)
        {
            int[] parentOffset = offsetOf((View) clickView.getParent());
            clickView.setX(holeInLayout.left - parentOffset[0]);
            clickView.setY(holeInLayout.top - parentOffset[1]);
        }
        if (textLayout != null)
        {
            int[] parentOffset = offsetOf((View) textLayout.getParent());
            float y;
            if (holeInLayout.centerY() < getHeight() / 2f)
            {
                y = holeInLayout.bottom + textMargin;
            }
            else
            {
                y = holeInLayout.top - textMargin - textLayout.getMeasuredHeight();
            }
            textLayout.setY(y - parentOffset[1]);
        }
        invalidate();
    }

    /**
     * Position of the view's top left corner in this layout.
     */
    private int[] offsetOf(View view)
    {
        int[] mine = new int[2];
        int[] other = new int[2];
        getLocationInWindow(mine);
        view.getLocationInWindow(other);
        return new int[] {other[0] - mine[0], other[1] - mine[1]};
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        dimPath.reset();
        dimPath.setFillType(Path.FillType.EVEN_ODD);
        dimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        switch (shape)
        {
            case VS_RECT:
                dimPath.addRect(holeInLayout, Path.Direction.CW);
                break;
            case VS_ROUND_RECT:
                dimPath.addRoundRect(holeInLayout, cornerRadius, cornerRadius, Path.Direction.CW);
                break;
            case VS_CIRCLE:
                dimPath.addCircle(holeInLayout.centerX(), holeInLayout.centerY(),
                        Math.max(holeInLayout.width(), holeInLayout.height()) / 2f, Path.Direction.CW);
                break;
            default:
                break;
        }
        canvas.drawPath(dimPath, dimPaint);
        super.dispatchDraw(canvas);
    }
}
