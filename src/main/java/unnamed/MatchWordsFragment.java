/*
 * Runs the screen of a word-matching game: two columns of toggle buttons (left and right), a
 * center area and a help button. A correct pair plays a success animation, and the end of the left
 * button's animation, posted back through RoundAnimationListener, triggers onRoundEnd. onRoundEnd
 * updates progress, removes both matched buttons and restores the buttons queued for reset. It
 * then either starts the next round after a delay or lets the controller continue and re-enables
 * help. The listener reaches the fragment only through a weak reference, which onDestroyView
 * clears.
 */
package unnamed;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.funeasylearn.base.ui.components.MaterialToggleButton;
import com.funeasylearn.croatian.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MatchWordsFragment extends GameFragment<MatchWordsController> {

    /**
     * Delay in milliseconds between a finished round and the call to game.nextRound().
     */
    private static final int ANIMATION_OFFSET = 1000;
    /**
     * Milliseconds used both for the correct-answer animation and for how long the help button
     * ignores further taps.
     */
    private static final int ANIMATION_DURATION = 500;

    private LinearLayout leftLayout = null;
    private LinearLayout rightLayout = null;
    private FrameLayout centerLayout = null;

    private ImageButton helpButton;

    /**
     * Buttons of matched pairs, added two at a time in onCorrectAnswer and removed from the
     * columns, then emptied, in onRoundEnd.
     */
    private List<ToggleButton> answeredButtons;
    /**
     * Buttons whose background and checked state are restored at the end of each matched pair; the
     * list is emptied right after.
     */
    private List<ToggleButton> resetButtons;

    private RoundAnimationListener roundListener;

    private boolean isRtl;

    /**
     * Set on a help tap and cleared ANIMATION_DURATION ms later, and also in onCreate and onReset
     * so a pending unlock can't leave it stuck.
     */
    private boolean helpClickLocked;

    /**
     * @param v help button click event
     */
    private void onHelpClick(View v) {
        // A second tap within 500 ms of the first is ignored, so showHelp runs at most once per
        // window.
        if (!helpClickLocked) {
            helpClickLocked = true;
            gameController.showHelp(this);
            new android.os.Handler().postDelayed(new Runnable() {
                public void run() {
                    helpClickLocked = false;
                }
            }, ANIMATION_DURATION);
        }
    }

    /**
     * Sets an entry animation that plays on each child the next time the layout is laid out;
     * ORDER_REVERSE starts with the last child.
     */
    private void applyLayoutAnimation(ViewGroup layout, int animationResId) {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), animationResId);
        LayoutAnimationController controller = new LayoutAnimationController(animation);

        // Math.round(333.33...) gives 333 ms, replacing whatever duration the animation resource
        // defines.
        animation.setDuration(Math.round(333.3333333333333));


        controller.setOrder(LayoutAnimationController.ORDER_REVERSE);

        layout.setLayoutAnimation(controller);
    }

    /**
     * Builds a transition in which added children slide in from one measured width off to the side
     * and removed children slide out to that same side. With width 300, inRTL gives -300, the
     * opposite side from the +300 otherwise used. It needs a measured width, so it is called only
     * from the global layout listener.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setSlideTransition(ViewGroup vg, boolean inRTL) {
        LayoutTransition lt = new LayoutTransition();
        float hiddenX = vg.getMeasuredWidth();
        float start;

        if (inRTL)
            hiddenX *= -1;

        start = hiddenX;

        // The target is left null; the transition applies this animator to each child that
        // appears.
        ObjectAnimator animIn = ObjectAnimator.ofFloat(null, "translationX", start, 0f);

        animIn.setInterpolator(new AnticipateInterpolator());

        animIn.setDuration(lt.getDuration(LayoutTransition.APPEARING));
        // Appearing waits the full disappearing duration, so a removal finishes before a new child
        // slides in.
        animIn.setStartDelay(lt.getDuration(LayoutTransition.DISAPPEARING));

        ObjectAnimator animOut = ObjectAnimator.ofFloat(null, "translationX", 0f, hiddenX);

        animOut.setInterpolator(new AccelerateInterpolator());
        animOut.setDuration(lt.getDuration(LayoutTransition.DISAPPEARING));

        lt.setAnimator(LayoutTransition.APPEARING, animIn);
        lt.setAnimator(LayoutTransition.DISAPPEARING, animOut);
        vg.setLayoutTransition(lt);
    }

    @SuppressLint("NewApi")
    private void onRoundEnd(Animation animation) {
        int sleepTime = 0;

        // Sent as the 0-based index of the pair just matched, as the other games send their page:
        // 10 total and 4 remaining gives 5, shown as 6 of 10.
        updateProgress(gameController.getTotalCount() - gameController.getRemainingCount() - 1,
                gameController.getTotalCount());


        // Each button is removed from both columns because the list does not record which side it
        // came from.
        for (int i = 0; i < answeredButtons.size(); i++) {
            ToggleButton btn = answeredButtons.get(i);

            btn.setAnimation(null);
            btn.setChecked(false);
            btn.setVisibility(View.GONE);

            leftLayout.removeView(btn);
            rightLayout.removeView(btn);
        }
        answeredButtons.clear();

        for (int index = 0; index < resetButtons.size(); index++) {
            ToggleButton b = resetButtons.get(index);
            b.setAnimation(null);
            b.setBackgroundResource(R.drawable.selector_button_backgorund);
            b.setChecked(false);
        }
        resetButtons.clear();

        // If the controller reports the round finished, the next round starts 1000 ms later, and
        // help stays disabled.
        if (gameController.isRoundFinished(this))
            new android.os.Handler().postDelayed(new Runnable() {
                public void run() {
                    proceedToNextRound();
                }
            }, ANIMATION_OFFSET);

        else {
            // Otherwise, wait for the left column's slide-out to end before continuing; without a
            // transition, or below Honeycomb, sleepTime stays 0 and the post runs on the next
            // loop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                    leftLayout.getLayoutTransition() != null)
                sleepTime = (int) leftLayout.getLayoutTransition().getDuration(LayoutTransition.DISAPPEARING);


            new android.os.Handler().postDelayed(new Runnable() {
                public void run() {
                    showHelpButton();
                }
            }, sleepTime);
        }
    }

    private void proceedToNextRound() {
        game.nextRound();
    }

    /**
     * Non-ToggleButton children make the cast throw; the exception is swallowed, b stays null, and
     * the child is skipped.
     */
    private void uncheckAllButtons() {
        ToggleButton b;

        for (int index = 0; index < leftLayout.getChildCount(); index++) {
            b = null;
            try {
                b = (ToggleButton) leftLayout.getChildAt(index);
            } catch (Exception ex) {
                // ignored
            }
            if (b != null)
                b.setChecked(false);
        }

        for (int index = 0; index < rightLayout.getChildCount(); index++) {
            b = null;

            try {
                b = (ToggleButton) rightLayout.getChildAt(index);
            } catch (Exception ex) {
                // ignored
            }
            if (b != null)
                b.setChecked(false);
        }
    }

    /**
     * Resumes the round through the controller and re-enables help, which onCorrectAnswer
     * disabled.
     */
    private void showHelpButton() {
        gameController.continueRound(this);
        AppUtils.setViewEnabled(helpButton, true);
    }

    @Override
    public void onReset() {
        super.onReset();
        helpClickLocked = false;
    }

    /**
     * Correct answer
     *
     * @param leftButton  - left side animation
     * @param rightButton - right side animation
     */
    public void onCorrectAnswer(ToggleButton leftButton, ToggleButton rightButton) {
        // Help stays disabled from here until showHelpButton runs after the pair is removed.
        AppUtils.setViewEnabled(helpButton, false);
        answeredButtons.add(leftButton);
        answeredButtons.add(rightButton);

        // Clears every selection first; only the left button's animation gets roundListener, while
        // the right one gets null.
        uncheckAllButtons();

        ((MaterialToggleButton) leftButton).animateAnswer(R.color.choice_correct,
                R.drawable.shape_button_correct,
                ANIMATION_DURATION,
                roundListener, false);

        ((MaterialToggleButton) rightButton).animateAnswer(R.color.choice_correct,
                R.drawable.shape_button_correct,
                ANIMATION_DURATION, null, false);

    }

    /**
     * Wrong answer
     *
     * @param leftButton  - left side animation
     * @param rightButton - right side animation
     */
    public void onWrongAnswer(ToggleButton leftButton, ToggleButton rightButton) {

        // Nothing is added to answeredButtons, so both buttons stay in play and return to the
        // normal selector background after 1000 ms.
        uncheckAllButtons();

        ((MaterialToggleButton) leftButton).animateAnswer(R.color.choice_wrong,
                R.drawable.selector_button_backgorund,
                1000,
                null, true);

        ((MaterialToggleButton) rightButton).animateAnswer(R.color.choice_wrong,
                R.drawable.selector_button_backgorund,
                1000,
                null, true);

    }

    public LinearLayout getLeftLayout() {
        return leftLayout;
    }

    public LinearLayout getRightLayout() {
        return rightLayout;
    }

    /**
     * Fragment event methods
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helpClickLocked = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without a game or controller, the error is logged and no view is returned; onDestroyView
        // and onPause check the same condition and skip their work, since the fields stay null.
        if ((game == null) || (gameController == null)) {
            Analytics.trackException(new RuntimeException((game == null ? "leGame_" : "gameController_")
                    + "is null"), false);
            return null;
        }

        roundListener = new RoundAnimationListener(this);
        answeredButtons = new ArrayList<ToggleButton>();
        resetButtons = new ArrayList<ToggleButton>();

        final View rootView = inflater.inflate(
                R.layout.fragment_game_mw, container, false);

        // Both columns start empty and without any layout animation from the layout file.
        leftLayout = (LinearLayout) rootView.findViewById(R.id.left_layout);
        leftLayout.setLayoutAnimation(null);
        leftLayout.removeAllViews();

        rightLayout = (LinearLayout) rootView.findViewById(R.id.rigt_layout);
        rightLayout.setLayoutAnimation(null);
        rightLayout.removeAllViews();

        centerLayout = (FrameLayout) rootView.findViewById(R.id.center_layout);
        centerLayout.setLayoutAnimation(null);

        gameController.attach(this);

        helpButton = (ImageButton) rootView.findViewById(R.id.imageButtonHMW);

        helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onHelpClick(v);
            }
        });

        helpButton.setTag(R.id.layout_tutorial, TutorialManager.ViewTag.VT_HELP);
        AppComponents.getInstance().getTutorialManager().showTutorial(getActivity(),
                TutorialManager.Screen.AT_GAME, TutorialManager.ViewTag.VT_HELP);

        // Read from the center layout; it selects the entry animation resources and the side each
        // column slides toward.
        isRtl = AppUtils.isViewRtl(centerLayout);

        // Entry animations run only on a fresh creation, not when state is being restored.
        if (savedInstanceState == null) {
            applyLayoutAnimation(rightLayout, isRtl ? R.anim.g_mw_in_right_rtl : R.anim.g_mw_in_right);
            applyLayoutAnimation(leftLayout, isRtl ? R.anim.g_mw_in_left_rtl : R.anim.g_mw_in_left);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ViewTreeObserver vto = rootView.getViewTreeObserver();


            // Slide transitions need measured widths, and the controller needs the left column's
            // measured height, so this waits for the first global layout and then unregisters
            // itself so it runs once. In LTR the left column gets inRTL=true and hides past its
            // left edge, while the right column hides past its right edge.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    if (gameController != null && leftLayout != null && rightLayout != null) {
                        setSlideTransition(rightLayout, isRtl);
                        setSlideTransition(leftLayout, !isRtl);

                        gameController.setLayoutHeight(leftLayout.getMeasuredHeight());
                    }

                    // removeOnGlobalLayoutListener exists only from Jelly Bean; older versions use
                    // the older method name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        if ((game == null) || (gameController == null))
            return;

        if (answeredButtons != null)
            answeredButtons.clear();

        if (resetButtons != null)
            resetButtons.clear();

        // Dropping the listener's reference makes a pending onAnimationEnd post find gameRef null
        // and do nothing.
        if (roundListener != null) {
            roundListener.clear();
            roundListener = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if ((game == null) || (gameController == null))
            return;
        // Removes the entry animations set in onCreateView.
        leftLayout.setLayoutAnimation(null);
        rightLayout.setLayoutAnimation(null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Static, so it holds no implicit reference to the fragment; only gameRef points to it.
     */
    static final class RoundAnimationListener implements Animation.AnimationListener {

        WeakReference<MatchWordsFragment> gameRef;

        public RoundAnimationListener(MatchWordsFragment fragment) {
            gameRef = new WeakReference<MatchWordsFragment>(fragment);
        }

        void clear() {
            gameRef = null;
        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            // onRoundEnd runs in a later message rather than inside the animation callback. The
            // reference is checked when the post runs, so a fragment collected or cleared in
            // between is skipped.
            new android.os.Handler().post(new Runnable() {
                public void run() {
                    if (gameRef == null || gameRef.get() == null)
                        clear();
                    else
                        gameRef.get().onRoundEnd(animation);
                }
            });
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

    }

}
