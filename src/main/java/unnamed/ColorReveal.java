package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;

/**
 * Answer feedback of the choice buttons: a circle of the answer colour grows from the centre of
 * the view for the given time (or grows for half of it and shrinks back when reversed); then the
 * view gets its final background. The owner draws the circle under its text from onDraw.
 */
public final class ColorReveal
{
    private final View view;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float fraction;

    public ColorReveal(View view)
    {
        this.view = view;
    }

    /**
     * The listener gets android.view.animation callbacks; the Animation passed to them only
     * carries the duration, the work itself runs on a ValueAnimator.
     */
    public void start(int colorRes, final int finalDrawableRes, int durationMs, final Animation.AnimationListener listener, boolean reverse)
    {
        if (animator != null)
        {
            animator.end();
        }
        paint.setColor(ContextCompat.getColor(view.getContext(), colorRes));
        final Animation token = newToken(durationMs);

        ValueAnimator a = reverse ? ValueAnimator.ofFloat(0f, 1f, 0f) : ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(durationMs);
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                fraction = (Float) animation.getAnimatedValue();
                view.invalidate();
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
                animator = null;
                fraction = 0f;
                view.setBackgroundResource(finalDrawableRes);
                view.invalidate();
                if (listener != null)
                {
                    listener.onAnimationEnd(token);
                }
            }
        });
        animator = a;
        a.start();
    }

    public void draw(Canvas canvas)
    {
        if (fraction > 0f)
        {
            float w = view.getWidth();
            float h = view.getHeight();
            float radius = fraction * (float) Math.hypot(w, h) / 2f;
            canvas.drawCircle(w / 2f, h / 2f, radius, paint);
        }
    }

    /**
     * An Animation that only stands for a run of the given length in listener calls.
     */
    public static Animation newToken(int durationMs)
    {
        Animation token = new Animation()
        {
        };
        token.setDuration(durationMs);
        return token;
    }
}
