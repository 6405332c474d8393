package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Runs a touch ripple for a view: a circle that grows from the touch point while the finger is
 * down and fades out when it is lifted. Every step goes to the listener as (x, y, radius, alpha),
 * in the view's coordinates, with alpha on the 0-255 scale; a press also calls onRippleStart and
 * the end of the fade calls onRippleEnd.
 */
public final class TouchRippleHelper
{
    private static final int GROW_MS = 300;
    private static final int FADE_MS = 250;

    private final View view;
    private TouchRippleListener listener;
    private ValueAnimator animator;

    private int x;
    private int y;
    private int radius;
    private int alpha;
    private boolean active;

    public TouchRippleHelper(View view)
    {
        this.view = view;
    }

    public void setListener(TouchRippleListener listener)
    {
        this.listener = listener;
    }

    /**
     * Feeds a touch event of the view: a press starts the ripple, a release, a cancel or a move
     * out of the view fades it out.
     */
    public void onTouchEvent(MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                start((int) event.getX(), (int) event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getX() < 0 || event.getY() < 0 || event.getX() > view.getWidth() || event.getY() > view.getHeight())
                {
                    release();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                break;
            default:
                break;
        }
    }

    /**
     * Grows a full circle from the last touch point (the centre if there was none) over the given
     * time; it stays drawn at the end and no end call is made.
     */
    public void reveal(int durationMs)
    {
        cancel();
        if (x == 0 && y == 0)
        {
            x = view.getWidth() / 2;
            y = view.getHeight() / 2;
        }
        animate(0, maxRadius(), 255, 255, durationMs, false);
    }

    /**
     * Stops the running ripple where it is, without the end call.
     */
    public void cancel()
    {
        if (animator != null)
        {
            ValueAnimator a = animator;
            animator = null;
            a.removeAllListeners();
            a.cancel();
        }
        active = false;
    }

    public boolean isActive()
    {
        return active;
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public int getRadius()
    {
        return radius;
    }

    public int getAlpha()
    {
        return alpha;
    }

    private void start(int touchX, int touchY)
    {
        cancel();
        x = touchX;
        y = touchY;
        active = true;
        if (listener != null)
        {
            listener.onRippleStart();
        }
        animate(0, maxRadius(), 255, 255, GROW_MS, false);
    }

    private void release()
    {
        if (!active)
        {
            return;
        }
        ValueAnimator a = animator;
        animator = null;
        if (a != null)
        {
            a.removeAllListeners();
            a.cancel();
        }
        animate(radius, maxRadius(), alpha, 0, FADE_MS, true);
    }

    private int maxRadius()
    {
        int dx = Math.max(x, view.getWidth() - x);
        int dy = Math.max(y, view.getHeight() - y);
        return (int) Math.ceil(Math.hypot(dx, dy));
    }

    private void animate(final int fromRadius, final int toRadius, final int fromAlpha, final int toAlpha, int durationMs, final boolean endsRipple)
    {
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(durationMs);
        a.setInterpolator(new DecelerateInterpolator());
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float f = (Float) animation.getAnimatedValue();
                radius = Math.round(fromRadius + (toRadius - fromRadius) * f);
                alpha = Math.round(fromAlpha + (toAlpha - fromAlpha) * f);
                if (listener != null)
                {
                    listener.onRippleUpdate(x, y, radius, alpha);
                }
                view.invalidate();
            }
        });
        if (endsRipple)
        {
            a.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    animator = null;
                    active = false;
                    view.invalidate();
                    if (listener != null)
                    {
                        listener.onRippleEnd();
                    }
                }
            });
        }
        animator = a;
        a.start();
    }

    /**
     * Receives the ripple as it runs.
     */
    public interface TouchRippleListener
    {
        void onRippleUpdate(int x, int y, int radius, int alpha);

        void onRippleStart();

        void onRippleEnd();
    }
}
