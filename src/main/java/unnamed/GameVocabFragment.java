/*
 * Runs a vocabulary game screen: a ViewPager of word cards, which may also hold a native ad page
 * and an in-house ad page, above shared controls for translation, phonemes, normal and slow sound,
 * speech recognition and previous/next. Page changes arrive through the pager callbacks.
 * onPageScrolled swaps the shared controls between word content and ad layouts and rebinds the
 * word once a neighbour page passes the halfway point. onPageSelected plays the word, closes
 * panels on other pages and records currentPage. Every control click goes through one
 * ClickListener and is dispatched by integer view tag in handleClick. One Handler holds the
 * delayed nav-button reveal and the speech re-enable, and the current page, ad eligibility, native
 * ad position, per-page flags and hint state are saved in the instance state bundle.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.funeasylearn.base.GameActivity;
import com.funeasylearn.base.StoreActivity;
import com.funeasylearn.base.ui.components.DynamicPosLayout;
import com.funeasylearn.base.ui.components.HintLayout;
import com.funeasylearn.base.ui.components.UserViewPager;
import com.funeasylearn.croatian.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GameVocabFragment extends GameFragment<VocabController> implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer, DynamicPosLayout.EventHandler, BaseFragment.Listener
{

    /**
     * Counts onPageScrolled calls while the last page is being dragged; it is reset when the drag
     * ends or another position scrolls, and a third call in a row ends the game.
     */
    private int scrollCount = 0;
    private VocabPagerAdapter adapter;
    private UserViewPager viewPager;
    private Handler handler;
    private View nextView;
    private View prevView;
    private View phonemeClickView;
    /**
     * The tag of this view holds the pager position whose word is currently bound, so
     * onPageScrolled can tell whether it already rebound for the side of the halfway point it is
     * on.
     */
    private TextView transView = null;
    private TextView phonemeView = null;
    private ImageButton playSoundButton = null;
    private ImageButton slowButton = null;
    private ImageButton speechButton = null;
    private Button nativeAdSkipButton = null;
    private Button skipButton = null;
    private View ourAdLayout = null;
    private View nativeAdLayout = null;
    private View wordsLayout = null;
    private Button nativeAdButton = null;
    private CheckBox hideOurAdBox = null;
    /**
     * Last selected pager position, saved as "siLUP"; onPageSelected compares against it to react
     * only to a real page change.
     */
    private int currentPage = 0;
    /**
     * Taps on the speech button are ignored while this is false, which lasts three seconds after
     * the recognizer is launched or until results, a speech state change or a page selection set
     * it true again.
     */
    private boolean speechReady;
    /**
     * Set when a phoneme or speech panel opens during autoplay; notifyGameActivity is called both
     * when it is set and when it is cleared, so the activity can refresh around the pause.
     */
    private boolean speechPending;
    private boolean reset;
    private DynamicPosLayout soundLayout;
    private HintLayout hintLayout;
    private boolean hintShown;
    /**
     * One entry per adapter page: 0 until a speech result has been delivered on that page, then 1;
     * it is saved as "siVRR" and zeroed by resetState.
     */
    private ArrayList<Integer> pageFlags;
    private ClickListener clickHandler;
    private boolean speechAvailable;
    /**
     * Both ad flags are computed only for a fresh fragment and restored from the bundle otherwise,
     * so a recreated adapter builds the same list of pages.
     */
    private boolean nativeAdEligible;
    private boolean ourAdEligible;
    /**
     * Blocks repeated playback for one second after a sound tap; scrolling or selecting a page
     * clears it early so the new word can play at once.
     */
    private boolean soundLocked;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A restored fragment resumes its page, pending speech state, per-page flags and whether
        // the hint was already shown; a fresh one starts at page 0.
        if (savedInstanceState != null)
        {
            currentPage = savedInstanceState.getInt("siLUP");
            speechPending = savedInstanceState.getBoolean("siSAP");
            pageFlags = savedInstanceState.getIntegerArrayList("siVRR");
            hintShown = savedInstanceState.getBoolean("siSH");
        }
        else
        {
            currentPage = 0;
            speechPending = false;
            pageFlags = null;
            hintShown = false;
        }
        // speechReady is not saved, so a recreated fragment always accepts the next speech tap.
        speechReady = true;
        handler = new Handler();
        scrollCount = 0;
        soundLocked = false;
        // The ad provider is started here because canShowNativeAd, run from onCreateView, requires
        // it to be ready.
        AppComponents.getInstance().getAdManager().startProvider(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_game_v_2, container, false);
        root.setTag(getGameType());
        // Without the page controller or the game the fragment has no view. onDestroyView checks
        // the same condition and returns early.
        if (game == null || gameController == null)
        {
            Analytics.trackException(new RuntimeException(((game == null) ? "leGame_" : "gameController_") + "is null"), false);
            return null;
        }

        clickHandler = new ClickListener(this);


        // initViews runs before setupPager, so adapter and viewPager are still null inside it:
        // updateSpeechButton shows the button without checking for a card, and getCurrentPosition
        // returns -1.
        initViews(root);
        if (savedInstanceState == null)
        {
            nativeAdEligible = canShowNativeAd();
            ourAdEligible = canShowOurAd();
        }
        else
        {
            nativeAdEligible = savedInstanceState.getBoolean("siCSNA");
            ourAdEligible = savedInstanceState.getBoolean("siCSOA");
        }
        setupPager(root, nativeAdEligible, ourAdEligible, savedInstanceState);

        // The pager does not report a scroll for the page it starts on, so the layout for that
        // page (native ad, our ad or word content) is chosen here directly.
        int position = getCurrentPosition();
        if (adapter.isNativeAd(position))
        {
            showNativeAd();
        }
        else if (adapter.isOurAd(position))
        {
            showOurAd();
        }
        else
        {
            showContent();
            hideOurAd();
            gameController.updateFragment(this, false);
        }

        // The flag list is built only after the adapter exists, so it has one zero per page; a
        // restored list is reused as it is.
        if (pageFlags == null)
        {
            pageFlags = new ArrayList<>(adapter.getCount());
            for (int i = 0; i < adapter.getCount(); i++)
                pageFlags.add(0);
        }

        return root;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Clearing the handler drops the pending nav-button reveal and any pending speechReady
        // reset; onResume schedules the reveal again.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        scheduleAutoHide();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("siLUP", currentPage);
        // The native ad position is saved so setupPager can give it back to the new adapter before
        // the adapter is attached.
        outState.putInt("siNAP", adapter.getNativeAdPosition());
        outState.putBoolean("siCSNA", nativeAdEligible);
        outState.putBoolean("siCSOA", ourAdEligible);
        outState.putBoolean("siSAP", speechPending);
        outState.putIntegerArrayList("siVRR", pageFlags);
        outState.putBoolean("siSH", hintShown);
    }

    private void initViews(View root)
    {
        transView = (TextView) root.findViewById(R.id.trans_textView);
        // The transView tag starts at the restored page so onPageScrolled does not rebind that
        // page right away.
        transView.setTag(currentPage);
        phonemeView = (TextView) root.findViewById(R.id.phoneme_textView);
        phonemeView.setTag(R.id.layout_tutorial, TutorialManager.ViewTag.VT_PHONEME);
        prevView = root.findViewById(R.id.textViewPrev);
        nextView = root.findViewById(R.id.textViewNext);
        // Hides previous/next at start; the delayed task from scheduleAutoHide reveals them later.
        updateNavButtons(false);
        AppUtils.clearTextView(transView);
        AppUtils.clearTextView(phonemeView);
        // Tags are the keys handleClick switches on: 2 play, 3 phonemes, 4 previous, 5 next, 6
        // native ad store, 7 speech, 8 skip our ad, 9 slow play.
        prevView.setTag(4);
        nextView.setTag(5);
        nextView.setOnClickListener(clickHandler);
        prevView.setOnClickListener(clickHandler);
        playSoundButton = (ImageButton) root.findViewById(R.id.imageButtonPS);
        playSoundButton.setTag(2);
        playSoundButton.setOnClickListener(clickHandler);
        speechButton = (ImageButton) root.findViewById(R.id.imageButtonH);
        speechButton.setTag(7);
        speechButton.setTag(R.id.layout_tutorial, TutorialManager.ViewTag.VT_SPEECH_RECOGNITION);
        speechButton.setOnClickListener(clickHandler);
        slowButton = (ImageButton) root.findViewById(R.id.imageButtonSlow);
        slowButton.setTag(9);
        slowButton.setOnClickListener(clickHandler);
        updateSpeechButton();

        phonemeView.setVisibility(View.GONE);

        // Native ad view
        nativeAdLayout = root.findViewById(R.id.layout_native_ad_bottom);
        wordsLayout = root.findViewById(R.id.layout_words);
        nativeAdButton = (Button) root.findViewById(R.id.mb_na);
        nativeAdButton.setTag(6);
        nativeAdButton.setOnClickListener(clickHandler);
        nativeAdLayout.setVisibility(View.GONE);

        // Our ad view
        ourAdLayout = root.findViewById(R.id.layout_our_ad_bottom);
        skipButton = (Button) root.findViewById(R.id.mb_skip);
        skipButton.setTag(8);
        skipButton.setOnClickListener(clickHandler);
        nativeAdSkipButton = (Button) root.findViewById(R.id.mb_na_skip);
        // Shares tag 5 with the next button, so skipping a native ad simply advances the page.
        nativeAdSkipButton.setTag(5);
        nativeAdSkipButton.setOnClickListener(clickHandler);
        ourAdLayout.setVisibility(View.GONE);

        // phonemeclickview
        phonemeClickView = root.findViewById(R.id.view_ph_click);
        phonemeClickView.setTag(3);
        phonemeClickView.setClickable(true);
        phonemeClickView.setOnClickListener(clickHandler);
        phonemeClickView.setVisibility(View.INVISIBLE);

        hideOurAdBox = (CheckBox) root.findViewById(R.id.cb_oa);
        hideOurAdBox.setVisibility(View.VISIBLE);
        hideOurAdBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
            {
                AppComponents.getInstance().getSettings().setOurAdHidden(checked);
            }
        });
        // The listener is already attached, so this call may fire it, which only writes the stored
        // setting back.
        hideOurAdBox.setChecked(AppComponents.getInstance().getSettings().isOurAdHidden());

        soundLayout = (DynamicPosLayout) root.findViewById(R.id.layout_sound);
        SoundSettings.init(getContext());
        // Without slow sound the slow button is dropped from the layout and no long-press
        // repositioning is set up.
        if (!SoundSettings.getInstance().isSlowSoundAvailable())
            soundLayout.removeView(slowButton);
        else
        {
            // longclick listener for dynamicposlayout
            View.OnLongClickListener onLongClick = new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // A long press on either sound button moves it right inside DynamicPosLayout,
                    // which changes which button is child 0, the one used as tutorial target and
                    // hint anchor.
                    soundLayout.moveView(v, DynamicPosLayout.Direction.D_RIGHT, true);
                    hideHint();
                    return true;
                }
            };

            slowButton.setOnLongClickListener(onLongClick);
            playSoundButton.setOnLongClickListener(onLongClick);
            // The tutorial tag goes on whichever sound button is currently first in the layout.
            soundLayout.getChildAt(0).setTag(R.id.layout_tutorial, TutorialManager.ViewTag.VT_SLOW_PLAY);
            AppComponents.getInstance().getTutorialManager().showTutorial(getActivity(), TutorialManager.Screen.AT_GAME, TutorialManager.ViewTag.VT_SLOW_PLAY);
            soundLayout.setEventHandler(this);
        }

        hintLayout = (HintLayout) root.findViewById(R.id.layout_hint);
    }


    @Override
    public void transformPage(View page, float position)
    {
        super.transformPage(page, position);
        applyTransform(page, position);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void applyTransform(View page, float position)
    {
        // Page animation runs only once initViews has found the sound button, since transformPage
        // can be called by the pager.
        if (playSoundButton != null)
        {
            animatePage(page, position);
        }
    }

    private void setupPager(View root, boolean nativeAdEnabled, boolean ourAdEnabled, Bundle savedInstanceState)
    {
        viewPager = (UserViewPager) root.findViewById(R.id.viewPager_vocab);
        adapter = new VocabPagerAdapter(getChildFragmentManager(), gameController, this, nativeAdEnabled, ourAdEnabled);

        // The native ad position must be set before setAdapter so the pager lays out the same
        // pages as before recreation.
        if (savedInstanceState != null)
            adapter.setNativeAdPosition(savedInstanceState.getInt("siNAP"));

        viewPager.setAdapter(adapter);
        // Keeps two pages on each side alive, so adapter.getFragment has fragments for the
        // neighbours; the loops over all pages still treat a null fragment as nothing to stop.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(this);
        // Restores the saved page; a fresh fragment stays at 0.
        viewPager.setCurrentItem(currentPage);

        PagerUtils.configure(viewPager);
    }

    /**
     * Holds the fragment through a WeakReference that onDestroyView clears, after which clicks on
     * the old views do nothing.
     */
    static final class ClickListener implements View.OnClickListener
    {
        private final WeakReference<GameVocabFragment> target;

        public ClickListener(GameVocabFragment fragment)
        {
            this.target = new WeakReference<>(fragment);
        }

        public void clear()
        {
            target.clear();
        }

        @Override
        public void onClick(View view)
        {
            if (target.get() != null)
            {
                target.get().handleClick(view);
            }
        }
    }

    private void handleClick(View v)
    {
        // Any click hides the sound hint first, including clicks on views without a tag.
        hideHint();

        if (v == null || v.getTag() == null)
            return;
        // The cast expects every clickable view here to carry an Integer tag as set in initViews.
        switch ((Integer) v.getTag())
        {
            case 2:
                startSoundPlayback(false);
                break;
            case 3:
                // The first tap asks how phonemes are written; the panel opens at the next tap.
                if (AppComponents.getInstance().getSettings().isShowPhonemeDialog())
                {
                    PhonemeDialogFragment.show(getActivity());
                    break;
                }
                togglePhonemes();
                break;
            case 4:
                previousPage(getCurrentPosition());
                break;
            case 5:
                advancePage(getCurrentPosition());
                break;
            case 6:
                // start store right away
                Intent intent = new Intent(getActivity(), StoreActivity.class);
                intent.putExtra("pSource", Constants.PurchaseType.NATIVE_AD);
                getActivity().startActivityForResult(intent, 15);
                break;
            case 7:
                // While speechReady is false the tap is ignored without a message; only a failed
                // start shows the error dialog.
                if (speechReady)
                {
                    boolean result = startSpeechRecognition();
                    if (!result)
                    {
                        game.dispatchDialogMessage(MessageDialogFragment.MessageType.MDT_ERROR,
                                getString(R.string.error_title),
                                getString(R.string.vocab_speech_start_error));
                    }
                }
                break;
            case 8:
                advancePage(getCurrentPosition());
                break;
            case 9:
                startSoundPlayback(true);
                break;
        }
    }

    private void startSoundPlayback(boolean slow)
    {
        // A second tap within the lock window is dropped so the same word does not start twice.
        if (soundLocked)
        {
            return;
        }
        soundLocked = true;
        gameController.playCurrentWord(this, true, slow);
        if (game.isAutoPlaying())
             game.restartAutoPlay();
        showHint(slow);
        // unlock playback after a second
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                soundLocked = false;
            }
        }, 1000);
    }

    private boolean startSpeechRecognition()
    {
        // Called before the checks, so during autoplay the pause is marked and the activity
        // notified even when recognition then fails to start.
        onSpeechState(true);
        LanguageItem language = AppUtils.getCroatianConfig();
        // Recognition needs a language config that supports speech and an available network;
        // otherwise false goes back and handleClick shows the error.
        boolean result = language != null && language.speechSupported && NetworkUtils.isNetworkAvailable(getActivity());
        if (result)
        {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language.languageCode);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.vocab_speech_prompt));

            try
            {
                // Request code 18 starts the platform recognizer with free-form model, the
                // configured language code and the prompt.
                getActivity().startActivityForResult(intent, 18);
            }
            catch (ActivityNotFoundException e)
            {
                Log.e("GFV", "Exception:" + e.toString());
                // A missing recognizer app returns false before speechReady is cleared, so the
                // user may tap again at once.
                return false;
            }

            // After a successful launch further taps are blocked for 3000 ms through the shared
            // handler.
            speechReady = false;
            // allow a new request after three seconds
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    speechReady = true;
                }
            }, 3000);
        }
        return result;
    }

    private void updateSpeechButton()
    {
        LanguageItem language = AppUtils.getCroatianConfig();
        // speechAvailable is what showContent later reads to decide whether to show the button.
        speechAvailable = true;
        if (!language.speechSupported || !NetworkUtils.isNetworkAvailable(getContext()))
        {
            speechAvailable = false;
            speechButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            // With the pager set up, the button is shown only when the current page has a card
            // fragment; on ad pages getFragmentAt returns null and the visibility is left as the
            // ad layout set it.
            if (adapter != null)
            {
                VocabItemFragment fragment = getFragmentAt(getCurrentPosition());
                if (fragment != null)
                {
                    speechButton.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                speechButton.setVisibility(View.VISIBLE);
            }
        }

        if (speechAvailable)
        {
            AppComponents.getInstance().getTutorialManager().showTutorial(getActivity(), TutorialManager.Screen.AT_GAME, TutorialManager.ViewTag.VT_SPEECH_RECOGNITION);
        }
    }

    public void onSpeechResults(final ArrayList<String> results)
    {
        speechReady = true;
        final BaseFragment fragment = getFragmentAt(getCurrentPosition());
        // Results are used only on word-card pages; on an ad page they are dropped.
        if (fragment instanceof VocabItemFragment)
        {
            final int position = getCurrentPosition();
            // first is true only for the first result on this page: page 3 with flag 0 passes true
            // and sets 1, later results there pass false until resetState.
            final boolean first = pageFlags.get(position) == 0;
            pageFlags.set(position, 1);
            // The card receives the results 50 ms later through a new Handler, so the shared
            // handler's clearing does not cancel it.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    ((VocabItemFragment) fragment).startSentenceSpeech(results, first);
                }
            }, 50);
        }
    }

    @Override
    public void onSpeechState(boolean active)
    {
        // active true during autoplay sets speechPending and notifies the activity; a later active
        // false clears it and notifies again. Without autoplay only speechReady changes.
        speechReady = true;
        if (active)
        {
            if (game.isAutoPlaying())
            {
                speechPending = true;
                notifyGameActivity();
            }
        }

        if (!active && speechPending)
        {
            speechPending = false;
            notifyGameActivity();
        }
    }

    @Override
    public void advancePage(int position)
    {
        // On the last page (position 9 of 10 pages) the game ends instead of moving; on any other
        // page the pager moves to position + 1.
        if (position >= adapter.getCount() - 1)
        {
            VocabItemFragment fragment;
            //make sure everything is stopped
            if (!adapter.isNativeAd(position) && !adapter.isOurAd(position))
            {
                fragment = ((VocabItemFragment) adapter.getFragment(position));
                if (fragment != null && fragment.isPhonemesShown())
                {
                    fragment.togglePhonemes(true);
                }
                if (fragment != null && fragment.isSpeechShown())
                {
                    fragment.hideSpeechPanel(true);
                }
            }
            for (int i = 0; i < adapter.getCount(); i++)
            {
                // Every page fragment still alive is stopped before notifyGameOver, so no sound
                // keeps playing past the end.
                BaseFragment lastFragment = adapter.getFragment(i);
                if (lastFragment != null)
                {

                    lastFragment.stop();
                }
            }
            // and finish screen
            game.notifyGameOver();
        }
        else
        {
            viewPager.setCurrentItem(position + 1);
        }
    }


    @Override
    public void previousPage(int position)
    {
        // Does nothing on the first page.
        if (position > 0)
            viewPager.setCurrentItem(position - 1);
    }

    private VocabItemFragment getFragmentAt(int position)
    {
        // Returns null for ad pages; the cast assumes every other page holds a VocabItemFragment.
        if (!adapter.isNativeAd(position) && !adapter.isOurAd(position))
            return ((VocabItemFragment) adapter.getFragment(position));
        else
            return null;
    }

    public void updateNavButtons(boolean visible)
    {
        // Showing the buttons is suppressed during autoplay; hiding always goes through.
        if (visible && game != null && game.isAutoPlaying())
        {
            return;
        }
        // Previous is visible only past the first page; position -1 before setupPager also hides
        // it.
        prevView.setVisibility(visible && getCurrentPosition() > 0 ? View.VISIBLE : View.INVISIBLE);
        nextView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void scheduleAutoHide()
    {
        // Reveals previous/next after five seconds; onPageSelected cancels and posts it again, and
        // onPageScrolled hides the buttons meanwhile.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                updateNavButtons(true);
            }
        }, 5000);
    }


    public void updatePhonemeState(boolean visible)
    {
        if (phonemeView == null)
            return;
        // The word being bound is the one of the page transView is tagged with; its phonemes go
        // on the strip, whose icon tells whether the phoneme panel is open.
        WordEntry entry = gameController.getItem(adapter.getWordId((Integer) transView.getTag()));
        // Phonemes come from the word's note, with "|" shown as a middle dot: "a|b" becomes "a ·
        // b".
        boolean hasPhonemes = entry.note != null;
        phonemeView.setText(hasPhonemes ? entry.note.replace("|", " \u00b7 ") : "");
        // Sets the icon that matches the panel state without starting its animation;
        // animatePhonemeIcon runs it when the user toggles.
        phonemeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, visible ? R.drawable.g_v_p_open_anim : R.drawable.g_v_p_close_anim, 0);
        phonemeView.setVisibility(hasPhonemes ? View.VISIBLE : View.GONE);
        // The tap area is only visible when there are phonemes, so tag 3 clicks never happen on a
        // word without them.
        phonemeClickView.setVisibility(hasPhonemes ? View.VISIBLE : View.INVISIBLE);
        if (hasPhonemes)
        {
            AppComponents.getInstance().getTutorialManager().showTutorial(getActivity(), TutorialManager.Screen.AT_GAME, TutorialManager.ViewTag.VT_PHONEME);
        }
    }

    private void animatePhonemeIcon(final boolean open)
    {
        phonemeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, open ? R.drawable.g_v_p_open_anim : R.drawable.g_v_p_close_anim, 0);
        // Index 2 of the compound drawables is the right-hand one set just above, which is cast to
        // AnimationDrawable to start it.
        final AnimationDrawable anim = (AnimationDrawable) phonemeView.getCompoundDrawables()[2];
        anim.start();
    }

    private void showNativeAd()
    {
        hideHint();
        // Word controls are made INVISIBLE rather than GONE so they keep their space and the
        // layout does not jump when returning to a card.
        wordsLayout.setVisibility(View.INVISIBLE);
        soundLayout.setVisibility(View.INVISIBLE);
        speechButton.setVisibility(View.INVISIBLE);
        phonemeClickView.setVisibility(View.INVISIBLE);
        ourAdLayout.setVisibility(View.GONE);
        nativeAdLayout.setVisibility(View.VISIBLE);

    }

    private void showOurAd()
    {
        hideHint();
        wordsLayout.setVisibility(View.INVISIBLE);
        soundLayout.setVisibility(View.INVISIBLE);
        speechButton.setVisibility(View.INVISIBLE);
        phonemeClickView.setVisibility(View.INVISIBLE);
        nativeAdLayout.setVisibility(View.INVISIBLE);
        ourAdLayout.setVisibility(View.VISIBLE);
    }

    private void hideOurAd()
    {
        showContent();
        ourAdLayout.setVisibility(View.GONE);
    }

    private void showContent()
    {
        wordsLayout.setVisibility(View.VISIBLE);
        soundLayout.setVisibility(View.VISIBLE);
        // Uses speechAvailable from the last updateSpeechButton run instead of checking the
        // network again.
        speechButton.setVisibility(speechAvailable ? View.VISIBLE : View.INVISIBLE);
        nativeAdLayout.setVisibility(View.GONE);
        ourAdLayout.setVisibility(View.GONE);
    }

    private boolean canShowNativeAd()
    {
        Point screenSize = AppUtils.getScreenSize(getActivity());
        // Native ads need a device that is not low-memory, no premium or removed ads, a ready
        // provider, a network, and a smaller screen side of at least 340 dp: a 360 dp wide phone
        // passes, a 320 dp one does not.
        return !BitmapUtils.getMemoryClass(getActivity()).equals(BitmapUtils.MemoryClass.LOW)
                && !AppComponents.getInstance().getSettings().isPremium()
                && !AppComponents.getInstance().getSettings().isAdsRemoved()
                && AppComponents.getInstance().getAdManager().isProviderReady()
                && NetworkUtils.isNetworkAvailable(getActivity()) &&
                AppUtils.pxToDp(getActivity(), (float) Math.min(screenSize.x, screenSize.y)) >= 340;
    }

    private boolean canShowOurAd()
    {
        // Our ad is offered only while it is not hidden, has been shown fewer than 3 times
        // (onPageSelected counts each view), the game id is not extended, the user is not premium
        // or ad-free, and AppUtils.countAvailableLevels(3, false) is below 3.
        return !AppComponents.getInstance().getSettings().isOurAdHidden()
                && AppComponents.getInstance().getSettings().getOurAdCount() < 3 && !WordEntry.WordUtils.isExtendedId(game.getId())
                && !AppComponents.getInstance().getSettings().isPremium()
                && !AppComponents.getInstance().getSettings().isAdsRemoved() && AppUtils.countAvailableLevels(3, false) < 3;
    }

    @Override
    public void resetState()
    {
        super.resetState();
        // Zeroing the flags makes the next speech result on each page count as first again.
        if (pageFlags != null)
            for (int i = 0; i < pageFlags.size(); i++)
                pageFlags.set(i, 0);
        currentPage = 0;
        reset = true;
        if (adapter != null && viewPager != null)
        {
            // Jumps to page 0 without animation before the adapter is told its data changed.
            viewPager.setCurrentItem(currentPage, false);
            adapter.notifyDataSetChanged();
            // If the user ticked the hide box during this round, the our-ad page is removed now
            // and the flag cleared, so saved state builds an adapter without it.
            if (AppComponents.getInstance().getSettings().isOurAdHidden() && ourAdEligible)
            {
                adapter.removeOurAd();
                ourAdEligible = false;
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Matches the early return in onCreateView: without a game or controller no view or
        // listeners were set up.
        if (game == null || gameController == null)
            return;

        if (clickHandler != null)
            clickHandler.clear();
        if (viewPager != null)
            viewPager.clearOnPageChangeListeners();
    }

    @Override
    public WordEntry getGameItem()
    {
        if (game == null)
            return null;
        return game.getGame().getCurrentItem();
    }

    @Override
    public WordEntry getItemAt(int position)
    {
        // Returns null until the pager has been set up, even if the controller exists.
        if (gameController == null || adapter == null)
            return null;
        return gameController.getItem(position);
    }

    public void setTransText(CharSequence charText)
    {
        if (transView != null)
            transView.setText(charText);
    }

    @Override
    public void registerListener()
    {
        BaseFragment.setListener(this);
    }

    @Override
    public void onItemFinished(VocabItemFragment fragment)
    {
        gameController.registerFragment(fragment);
        // The first card gets its view after it was bound, so its phoneme strip is set here.
        if (fragment.getWordIndex() == getCurrentItemId())
            updatePhonemeState(fragment.isPhonemesShown());
    }

    @Override
    public void toggleAutoplay()
    {
        if (game.isAutoPlaying())
            game.stopAutoPlay();
        else
            game.restartAutoPlay();
    }

    @Override
    public void onFavoritesChanged()
    {
        gameController.toggleItem(this);
    }

    public VocabItemFragment getFragmentAtPosition(int position)
    {
        // Takes a word position, which the adapter first maps to its page, so ad pages in between
        // are accounted for.
        return (VocabItemFragment) adapter.getFragment(adapter.getPageForWord(position));
    }

    public int getCurrentPosition()
    {
        // Returns -1 before setupPager has run.
        if (viewPager == null)
            return -1;
        return viewPager.getCurrentItem();
    }

    public int getCurrentItemId()
    {
        if (viewPager == null)
            return -1;
        int position = viewPager.getCurrentItem();
        // The word id can differ from the pager position when ad pages come before it.
        return adapter.getWordId(position);
    }

    @Override
    public void onHintDismissed()
    {
        hideHint();
    }

    @Override
    public void notifyGameActivity()
    {
        ((GameActivity) getActivity()).refreshState();
    }

    @Override
    public int getLevelWordCount(int level)
    {
        return gameController == null ? 0 : gameController.getLevelWordCount(level);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        // Ending the drag, by settling or idling, resets the last-page overscroll count.
        if (state != ViewPager.SCROLL_STATE_DRAGGING)
            scrollCount = 0;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // Any pager motion unlocks sound and removes the hint, so a new page can play at once.
        soundLocked = false;
        hideHint();
        // While dragging past the end the pager keeps reporting the last position: with 10 pages,
        // the third call at position 9 ends the game through advancePage(9).
        if (position == adapter.getCount() - 1)
        {
            scrollCount++;
            if (scrollCount > 2)
            {
                scrollCount = 0;
                advancePage(position);
            }
        }
        else
        {
            scrollCount = 0;
        }

        // Navigation buttons stay hidden during scrolling until the five-second reveal runs.
        updateNavButtons(false);
        int tag = (Integer) transView.getTag();
        // The tag check rebinds only once per crossing: on page 4 dragged right, offset 0.6 with
        // tag 4 sets tag 5 and binds page 5; falling back to 0.4 sees tag 5, not 4, and binds page
        // 4 again.
        if (positionOffset > 0.5f && tag != position + 1)
        {
            // The value passed to bindFragment is the adapter's word id for that page.
            int wordIndex = adapter.getWordId(position + 1);
            transView.setTag(position + 1);
            if (adapter.isNativeAd(position + 1))
            {
                showNativeAd();
            }
            else if (adapter.isOurAd(position + 1))
            {
                showOurAd();
            }
            else
            {
                showContent();
                hideOurAd();
                gameController.bindFragment(this, wordIndex);
            }
        }
        else if (positionOffset <= 0.5f && tag != position)
        {
            int wordIndex = adapter.getWordId(position);
            transView.setTag(position);
            if (adapter.isNativeAd(position))
            {
                showNativeAd();
            }
            else if (adapter.isOurAd(position))
            {
                showOurAd();
            }
            else
            {
                showContent();
                hideOurAd();
                gameController.bindFragment(this, wordIndex);
            }
        }
    }

    @Override
    public void onPageSelected(int position)
    {
        hideHint();
        soundLocked = false;
        speechReady = true;
        // Progress is updated on every selection, including ad pages.
        updateProgress(position, adapter.getCount());

        if (currentPage != position)
        {
            // A newly selected card plays its word; a newly selected our-ad page instead adds to
            // the view count that canShowOurAd limits to 3.
            if (!adapter.isNativeAd(position) && !adapter.isOurAd(position))
            {
                gameController.playCurrentWord(this, false, false);
            }
            else if (adapter.isOurAd(position))
            {
                AppComponents.getInstance().getSettings().incrementOurAdCount();
            }
        }

        if (handler != null)
            handler.removeCallbacksAndMessages(null);

        updateNavButtons(false);
        scheduleAutoHide();
        //make sure everything is stopped
        for (int i = 0; i < adapter.getCount(); i++)
        {
            if (!adapter.isNativeAd(i) && !adapter.isOurAd(i))
            {
                VocabItemFragment fragment = (VocabItemFragment) adapter.getFragment(i);
                if (fragment != null && i != position && fragment.isPhonemesShown())
                {
                    fragment.togglePhonemes(true);
                }
                if (fragment != null && i != position && fragment.isSpeechShown())
                {
                    fragment.hideSpeechPanel(true);
                }
            }
        }

        // This must follow the play check above, which also compares against the old currentPage;
        // a pending pause is cleared and the activity notified on any real page change.
        if (currentPage != position)
        {
            if (speechPending)
                notifyGameActivity();
            speechPending = false;
            currentPage = position;
        }
        if (game != null && game.isAutoPlaying())
        {
            game.stopAutoPlay();
            game.restartAutoPlay();
        }

        // Speech button visibility is rechecked for the new page and the current network state.
        updateSpeechButton();
    }

    private void togglePhonemes()
    {
        // The phoneme tap area is only visible on card pages, so getFragmentAt returns a card
        // here; togglePhonemes returns whether the panel is now open.
        boolean phonemesVisible = getFragmentAt(getCurrentPosition()).togglePhonemes(true);

        // Opening during autoplay marks a pending pause and closing clears it, each time notifying
        // the activity, just as in onSpeechState.
        if (phonemesVisible && game.isAutoPlaying())
        {
            speechPending = true;
            notifyGameActivity();
        }

        if (!phonemesVisible && speechPending)
        {
            speechPending = false;
            notifyGameActivity();
        }

        animatePhonemeIcon(phonemesVisible);
        hideHint();
    }

    private void showHint(boolean startSlow)
    {
        // The hint appears at most once per fragment, since hintShown is saved, and only while the
        // stored count of shown hints is below 3.
        if (!hintShown && AppComponents.getInstance().getSettings().getSoundHintCount() < 3)
        {
            hintLayout.setVisibility(View.VISIBLE);
            final View root = getActivity().findViewById(R.id.root_layout_v);
            final String hint = getString(startSlow ? R.string.hint_sound_slow : R.string.hint_sound_normal);
            ViewTreeObserver o = hintLayout.getViewTreeObserver();
            // A positive width means the hint layout is already measured and can be placed against
            // the first sound button now.
            if (hintLayout.getWidth() > 0)
            {
                hintLayout.showFor(soundLayout.getChildAt(0), root, hint);
                hintShown = true;
                AppComponents.getInstance().getSettings().incrementSoundHintCount();
            }
            else
            {
                // Otherwise the hint waits for the next global layout pass, and requestLayout
                // makes sure that pass happens.
                if (o.isAlive())
                {
                    // show the hint once the layout has been measured
                    o.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @Override
                        public void onGlobalLayout()
                        {
                            ViewTreeObserver o = hintLayout.getViewTreeObserver();
                            hintLayout.showFor(soundLayout.getChildAt(0), root, hint);
                            hintShown = true;
                            AppComponents.getInstance().getSettings().incrementSoundHintCount();
                            // The listener is removed after its first run so the hint is shown and
                            // counted only once; the removal method differs below and above Jelly
                            // Bean.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            {
                                o.removeOnGlobalLayoutListener(this);
                            }
                            else
                            {
                                o.removeGlobalOnLayoutListener(this);
                            }
                        }
                    });
                    hintLayout.requestLayout();
                }
            }
        }
    }

    private void hideHint()
    {
        // Called from most interactions; GONE also frees the hint's space in the layout.
        hintLayout.setVisibility(View.GONE);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void animatePage(View page, float position)
    {
    }
}
