/*
 * Draws a dark, rounded hint bubble with an arrow that points at an anchor view. showFor measures
 * the bubble, picks above or below the anchor, clamps it horizontally inside root, and stores
 * pointsDown and arrowX. onDraw uses those two fields to draw the bubble and arrow behind the
 * text. Padding reserves a strip of arrowSize on the side facing the anchor, so the text never
 * overlaps the arrow. showFor reads getParent, so the layout must already be attached to a parent,
 * and root should already be laid out.
 */
package com.funeasylearn.base.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A hint bubble (dark, light text) that points at a view: showFor places it above the view, or
 * below when there is no room above, inside the given root view.
 */
public class HintLayout extends FrameLayout
{
    private static final int BUBBLE_COLOR = 0xEE303030;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();
    private final RectF bubble = new RectF();
    private TextView textView;
    private int arrowSize;
    private int cornerRadius;
    private int pad;
    private boolean pointsDown = true;
    private float arrowX;

    public HintLayout(Context context)
    {
        super(context);
        init(context);
    }

    public HintLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        // The sizes are written in dp and converted to px here.
        float density = getResources().getDisplayMetrics().density;
        arrowSize = Math.round(8 * density);
        cornerRadius = Math.round(6 * density);
        pad = Math.round(8 * density);
        paint.setColor(BUBBLE_COLOR);
        // FrameLayout skips onDraw by default; without this line the bubble and arrow would not be
        // painted.
        setWillNotDraw(false);

        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        applyPadding();
    }

    /**
     * Shows the text in the bubble and moves the bubble next to the anchor, kept inside root.
     */
    public void showFor(View anchor, View root, String text)
    {
        textView.setText(text);
        // The width is capped at the root's width and the height is left open, so long text wraps
        // instead of being cut off.
        measure(MeasureSpec.makeMeasureSpec(root.getWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        int[] anchorPos = new int[2];
        int[] rootPos = new int[2];
        int[] parentPos = new int[2];
        // All three positions are window coordinates, so they can be compared directly. parentPos
        // converts the result back into the parent's space for setX and setY.
        anchor.getLocationInWindow(anchorPos);
        root.getLocationInWindow(rootPos);
        ((View) getParent()).getLocationInWindow(parentPos);

        float anchorCenter = anchorPos[0] + anchor.getWidth() / 2f;
        float left = anchorCenter - w / 2f;
        // Example: root at x 0 with width 400, bubble width 200, anchor centre at 380. This gives
        // left 280, which is clamped to 200, so arrowX becomes 180.
        left = Math.max(rootPos[0], Math.min(left, rootPos[0] + root.getWidth() - w));
        // The bubble goes above the anchor only if its top would not rise past the root's top.
        pointsDown = anchorPos[1] - h >= rootPos[1];
        float top = pointsDown ? anchorPos[1] - h : anchorPos[1] + anchor.getHeight();
        arrowX = anchorCenter - left;

        // Top plus bottom padding is 2*pad + arrowSize in either direction, so the height measured
        // above is still correct after the flip.
        applyPadding();
        setX(left - parentPos[0]);
        setY(top - parentPos[1]);
        invalidate();
    }

    private void applyPadding()
    {
        setPadding(pad, pad + (pointsDown ? 0 : arrowSize), pad, pad + (pointsDown ? arrowSize : 0));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int w = getWidth();
        int h = getHeight();
        bubble.set(0, pointsDown ? 0 : arrowSize, w, pointsDown ? h - arrowSize : h);
        canvas.drawRoundRect(bubble, cornerRadius, cornerRadius, paint);

        // This keeps the arrow's base clear of the rounded corners. Example: cornerRadius 6 and
        // arrowSize 8 keep x between 14 and w - 14.
        float x = Math.max(cornerRadius + arrowSize, Math.min(arrowX, w - cornerRadius - arrowSize));
        arrow.reset();
        if (pointsDown)
        {
            arrow.moveTo(x - arrowSize, bubble.bottom);
            arrow.lineTo(x + arrowSize, bubble.bottom);
            arrow.lineTo(x, h);
        }
        else
        {
            arrow.moveTo(x - arrowSize, bubble.top);
            arrow.lineTo(x + arrowSize, bubble.top);
            arrow.lineTo(x, 0);
        }
        arrow.close();
        canvas.drawPath(arrow, paint);
        super.onDraw(canvas);
    }
}
