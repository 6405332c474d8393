package com.funeasylearn.base.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

/**
 * A row of views whose order the user can change: moveView moves a view one place left or right
 * (from the last place right it goes first, from the first place left it goes last), sliding the
 * views to their new places if asked. A touch on the row tells the event handler that a hint
 * shown for the row is done with.
 */
public class DynamicPosLayout extends LinearLayout
{
    private static final int MOVE_MS = 200;

    public enum Direction
    {
        D_LEFT,
        D_RIGHT
    }

    private EventHandler eventHandler;

    public DynamicPosLayout(Context context)
    {
        super(context);
    }

    public DynamicPosLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setEventHandler(EventHandler handler)
    {
        eventHandler = handler;
    }

    public void moveView(View view, Direction direction, boolean animate)
    {
        int count = getChildCount();
        int from = indexOfChild(view);
        if (from < 0 || count < 2)
        {
            return;
        }
        int to = (direction == Direction.D_RIGHT) ? (from + 1) % count : (from - 1 + count) % count;

        final View[] children = new View[count];
        final int[] oldLefts = new int[count];
        for (int i = 0; i < count; i++)
        {
            children[i] = getChildAt(i);
            oldLefts[i] = children[i].getLeft();
        }

        detachViewFromParent(from);
        attachViewToParent(view, to, view.getLayoutParams());
        requestLayout();
        invalidate();

        if (animate)
        {
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
            {
                @Override
                public boolean onPreDraw()
                {
                    getViewTreeObserver().removeOnPreDrawListener(this);
                    for (int i = 0; i < children.length; i++)
                    {
                        children[i].setTranslationX(oldLefts[i] - children[i].getLeft());
                        children[i].animate().translationX(0f).setDuration(MOVE_MS);
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && eventHandler != null)
        {
            eventHandler.onHintDismissed();
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Told of the row's events.
     */
    public interface EventHandler
    {
        void onHintDismissed();
    }
}
