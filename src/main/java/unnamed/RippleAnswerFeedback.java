package unnamed;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

import com.funeasylearn.base.ui.components.RippleCardView;
import com.funeasylearn.base.ui.components.RippleImageView;
import com.funeasylearn.croatian.R;

import java.lang.ref.WeakReference;

/**
 * Manages the ripple/color feedback for touch events and answer selection
 * results on a card and its ripple image
 */
public final class RippleAnswerFeedback implements RippleCardView.TouchAnimListener, TouchRippleHelper.TouchRippleListener
{
    /**
     * Alphas use the 0–255 scale: 255 * 0.6 = 153, 255 * 0.5 = 127.5 which rounds to 128, and 255
     * * 0.2 = 51.
     */
    private static final int
            CORRECT_RIPPLE_ALPHA = Math.round(255 * 0.6f), //alpha for animated offset of correct selection feedback (background color)
            WRONG_RIPPLE_ALPHA = Math.round(255 * 0.5f),   //alpha for animated offset of wrong selection feedback (background color)
            TOUCH_RIPPLE_ALPHA = Math.round(255 * 0.2f);   //alpha for animated offset of touch on screen


    /**
     * The views and listener are held weakly, so every method re-reads them and does nothing once
     * one has been collected.
     */
    private final WeakReference<RippleCardView> cardRef;
    private final WeakReference<RippleImageView> imageRef;
    private final WeakReference<FeedbackFinishedListener> listenerRef;
    private boolean notifyOnEnd;
    private final boolean transparentMode;


    /**
     * Class constructor.
     *
     * @param listener Pass here the caller (listener) for the ending of animated feedback
     * @param card Pass here the RippleCardView instance for the animated feedback
     * @param image Pass here the RippleImageView instance for the animated feedback
     * @param transparentMode Pass here whether transparent (animated) or color (immediate) style will be used
     */
    public RippleAnswerFeedback(FeedbackFinishedListener listener, RippleCardView card, RippleImageView image, boolean transparentMode)
    {
        listenerRef = new WeakReference<>(listener);
        cardRef = new WeakReference<>(card);
        imageRef = new WeakReference<>(image);
        // This registers the object for the card's animation callbacks, so onAnimationStart and
        // onAnimationEnd below fire for the card's color animations.
        card.setTouchAnimListener(this);
        card.setTouchColorRes(R.color.cv_game_touch_color);
        this.transparentMode = transparentMode;

        //set the rippleImage mode - none or transparent ripple
        image.setRippleMode(transparentMode? RippleImageView.RippleMode.RM_TRANSPARENT : RippleImageView.RippleMode.RM_NONE);
    }



    /**
     * Returns the android View ID of the image this class manages
     *
     * @return Returns the view ID if the image is still valid, otherwise returns 0
     */
    public int getImageId()
    {
        // Returns 0 once the image has been collected.
        return (imageRef.get() != null)? imageRef.get().getId() : 0;
    }


    /**
     * TouchRippleListener implementation - updates the ripple circle of the image
     * @param x The horizontal center of the ripple circle
     * @param y The vertical center of the ripple circle
     * @param radius The circle radius as supplied from the caller
     * @param alpha The circle alpha as supplied from the caller
     */
    @Override
    public void onRippleUpdate(int x, int y, int radius, int alpha)
    {
        RippleImageView image = imageRef.get();
        if (image != null)
        {
            // The radius passed to the image is never below 1. For example, a radius of 0 or -5
            // from the caller becomes 1.
            image.setRipplePos(x, y, Math.max(1, radius));
            image.setRippleOutAlpha(alpha);
            image.invalidate();
        }
    }

    /**
     * Sets a flag whether the listener gets an onFeedbackFinished call when the
     * card animation ends
     *
     * @param notify Pass here true if we'd like to get the end call or false if not
     */
    public void setNotifyOnEnd(boolean notify)
    {
        notifyOnEnd = notify;
    }


    /**
     * Shows the selection feedback
     *
     * @param correct Set this to true if the value shown is the correct answer or false othwerwise
     * @param animateRipple If false, only the card background color and clip ripple mode will be set
     */
    public void showAnswerFeedback(boolean correct, boolean animateRipple)
    {
        RippleCardView card = cardRef.get();
        RippleImageView image = imageRef.get();

        if (card != null && image != null) {
            if (animateRipple) {
                image.setRippleMode(RippleImageView.RippleMode.RM_TRANSPARENT);

                if (correct) {
                    image.setRippleInAlpha(CORRECT_RIPPLE_ALPHA);
                    image.setRippleColorRes(R.color.choice_correct_pre_alpha);
                    // Collapses the ripple circle to radius 0 at the origin, so no earlier touch
                    // ripple stays drawn under the answer color.
                    image.setRipplePos(0, 0, 0);
                    card.setCardBackgroundColor(AppUtils.getColorCompat(card.getContext(), R.color.choice_correct));
                } else {
                    image.setRippleInAlpha(WRONG_RIPPLE_ALPHA);
                    image.setRippleColorRes(R.color.choice_wrong_pre_alpha);
                    image.setRipplePos(0, 0, 0);
                    card.setCardBackgroundColor(AppUtils.getColorCompat(card.getContext(), R.color.choice_wrong));
                }

                // Forces a redraw so the new ripple color and the collapsed circle show at once.
                image.invalidate();
            }


            //simple color filter - immediately just set the correct feedback colors without animation
            else {
                // Without animation the ripple switches to clip mode, and only the card background
                // carries the feedback.
                image.setRippleMode(RippleImageView.RippleMode.RM_CLIP);

                if (correct) {
                    card.setCardBackgroundColor(AppUtils.getColorCompat(card.getContext(), R.color.choice_correct));
                } else {
                    card.setCardBackgroundColor(AppUtils.getColorCompat(card.getContext(), R.color.choice_wrong));
                }
            }
        }
    }


    /**
     * TouchRippleListener callback method - called when touch happens
     * Establishes the parameters needed for the animated ripple to start
     */
    @Override
    public void onRippleStart()
    {
        RippleImageView image = imageRef.get();
        RippleCardView card = cardRef.get();

        if (image != null && card != null) {
            image.setRippleMode(RippleImageView.RippleMode.RM_TRANSPARENT);
            image.setRippleColorRes(R.color.cv_game_touch_color_pre_alpha);
            image.setRippleInAlpha(TOUCH_RIPPLE_ALPHA);

            //receive the touch ripple updates from the card
            card.setTouchRippleListener(this);
        }
    }


    /**
     * Start answer animation feedback when user selects a value on the screen
     *
     * @param correct Set this to true if the answer is correct, false otherwise
     */
    public void startRippleFeedback(boolean correct)
    {
        RippleCardView card = cardRef.get();
        RippleImageView image = imageRef.get();

        if (card != null && image != null) {

            // endColor defaults to choice_wrong and only the correct branches override it. A wrong
            // answer therefore animates from choice_wrong to choice_wrong in both modes.
            int startColor, endColor = R.color.choice_wrong;
            RippleAnswerFeedback animListener = null;

            if (transparentMode) {
                image.setRippleMode(RippleImageView.RippleMode.RM_TRANSPARENT);

                if (correct) {
                    startColor = R.color.choice_correct;
                    endColor = R.color.choice_correct;

                    image.setRippleInAlpha(CORRECT_RIPPLE_ALPHA);
                    image.setRippleColorRes(R.color.choice_correct_pre_alpha);
                } else {
                    startColor = R.color.choice_wrong;

                    image.setRippleInAlpha(WRONG_RIPPLE_ALPHA);
                    image.setRippleColorRes(R.color.choice_wrong_pre_alpha);
                }
                // animListener stays null only for a wrong answer in color mode. In the other
                // three cases this object is handed to the color animation.
                animListener = this;
            }

            //simple color filter - no ripple animation
            else {
                image.setRippleMode(RippleImageView.RippleMode.RM_CLIP);

                if (correct) {
                    startColor = android.R.color.transparent;
                    endColor = Color.WHITE;
                    animListener = this;
                } else {
                    startColor = R.color.choice_wrong;
                }
            }

            // The color change runs for 1000 ms.
            card.animateColorChange(startColor, endColor, 1000, animListener, false);
        }
    }


    /**
     * Called after the touch has ended - disables the ripple
     */
    @Override
    public void onRippleEnd()
    {
        RippleImageView image = imageRef.get();
        if (image != null)
        {
            // RM_NONE keeps the ripple hidden until onRippleStart or the answer feedback sets a
            // mode again.
            image.setRippleMode(RippleImageView.RippleMode.RM_NONE);
            image.invalidate();
        }
    }


    /**
     * Called when the card animation ends
     */
    @Override
    public void onAnimationEnd(Animation animation)
    {
        if(notifyOnEnd)
        {
            //notify the listener on the next message loop iteration
            new Handler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The listener may be collected between posting and running, so it is
                        // checked at run time.
                        if(listenerRef.get() != null)
                        {
                            listenerRef.get().onFeedbackFinished();
                        }
                    }
                });
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
        //show the ripple image
        RippleImageView image = imageRef.get();
        if (image != null)
        {
            // Ensures the ripple image is shown while the card animation runs.
            image.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Notified when the card animation ends, if enabled with setNotifyOnEnd(true)
     */
    public interface FeedbackFinishedListener
    {
        void onFeedbackFinished();
    }

}
