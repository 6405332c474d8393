/*
 * Shows one vocabulary item on a page of the game: a word image, its native text and a favorite
 * toggle, plus two panels that can replace the image. The phonemesShown and speechShown flags
 * record which panel is up, with the image shown when neither is. togglePhonemes,
 * startSentenceSpeech and hideSpeechPanel change these flags, swap the child PhonemeFragment or
 * SpeechFragment into place and slide the image out or back in. The flags are saved with the
 * instance state and read back in onCreate before the view is built from them. Navigation taps
 * reach the game through s_game, and the first layout pass reports the content size to the ad
 * manager.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.funeasylearn.croatian.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * VocabItemFragment is a wrapper class that uses two other fragments to render its view - PhonemeFragment and SpeechFragment.
 */
public class VocabItemFragment extends BaseFragment implements SpeechFragment.Callback {

    private ImageView wordImage = null;
    private TextView nativeText = null;

    private ViewGroup phonemesLayout;
    private ViewGroup speechLayout;
    private ViewGroup phonemesDecorLayout;
    private ViewGroup imageContainer;

    private View emptyStartView;
    private View emptyEndView;
    /**
     * This and speechShown are kept so that at most one is true: turning either panel on clears
     * the other.
     */
    private boolean phonemesShown;
    private boolean speechShown;

    private WeakReference<SpeechFragment> sentenceRef;

    private ImageButton favoriteButton;
    private boolean favorited;

    private WeakClickListener clickListener;

    /**
     * The tap zones and the autoplay button use tags 0, 1 and 2, which onNavClick reads.
     * clickListener must be created before this runs, because it is attached here.
     */
    private void bindViews(View v)
    {
        nativeText = (TextView) v.findViewById(R.id.nat_textView);
        AppUtils.styleTextView(nativeText);

        wordImage = (ImageView) v.findViewById(R.id.word_imageView);
        imageContainer = (ViewGroup) v.findViewById(R.id.cv_img);

        phonemesLayout = (ViewGroup) v.findViewById(R.id.l_phonemes);
        speechLayout = (ViewGroup) v.findViewById(R.id.l_speech);
        phonemesDecorLayout = (ViewGroup) v.findViewById(R.id.l_phonemes_decor);

        emptyStartView = v.findViewById(R.id.view_empty_start);
        emptyStartView.setTag(0);
        emptyStartView.setOnClickListener(clickListener);

        emptyEndView = v.findViewById(R.id.view_empty_end);
        emptyEndView.setTag(1);
        emptyEndView.setOnClickListener(clickListener);

        View autoplayView = v.findViewById(R.id.fab_autoplay);
        autoplayView.setTag(2);
        autoplayView.setOnClickListener(clickListener);

        if (!AppUtils.isLandscape(getActivity()))
            autoplayView.setVisibility(View.GONE);

        favoriteButton = (ImageButton) v.findViewById(R.id.ib_cv_favorite);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFavorite(!favorited);
            }
        });
        favoriteButton.setVisibility(View.VISIBLE);
        // Marked under the layout_tutorial key so that the favorite tutorial step queued below can
        // find this button.
        favoriteButton.setTag(R.id.layout_tutorial, TutorialManager.ViewTag.VT_FAVORITE);

        AppComponents.getInstance().getTutorialManager().queueStep(getActivity(), TutorialManager.Screen.AT_GAME, TutorialManager.ViewTag.VT_FAVORITE);

        emptyStartView.setOnTouchListener(s_clearPressOnExit);
        emptyEndView.setOnTouchListener(s_clearPressOnExit);

        View fullLayout = v.findViewById(R.id.l_content);
        observeLayout(fullLayout);
    }

    /**
     * The view's width and height are still 0 before layout, so the size is reported from the
     * first global layout callback. The listener then removes itself so this happens once per
     * view, using the older method name before Jelly Bean.
     */
    private void observeLayout(final View v)
    {
        ViewTreeObserver vto = v.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    int w = v.getWidth();
                    int h = v.getHeight();
                    AppComponents.getInstance().getAdManager().setAdPosition(w, h);
                }
            });
        }
    }


    /**
     * The child fragment is tagged by word, so word 12 gives "vf_12". An existing one is reused,
     * and a new one is only added when none is found.
     */
    private void showSentences(ArrayList<String> sentences, boolean isExample) {

        int wordIndex = getWordIndex();
        String tag = "vf_" + wordIndex;

        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);

        if (fragment == null) {

            SpeechFragment frag = SpeechFragment.newInstance(wordIndex);
            sentenceRef = new WeakReference<SpeechFragment>(frag);

            frag.setListener(this);

            FragmentTransaction t = fm.beginTransaction();
            t.add(speechLayout.getId(), frag, tag);
            t.addToBackStack(null);
            t.commit();

            fragment = frag;

            // Runs the add at once, so showResults below reaches a fragment that is already
            // attached.
            fm.executePendingTransactions();
        }

        ((SpeechFragment) fragment).showResults(sentences, true, isExample);

        phonemesLayout.setVisibility(View.GONE);
        speechLayout.setVisibility(View.VISIBLE);
    }

    private void onNavClick(View v)
    {
        switch ((int) v.getTag()) {
            case 0:
                s_game.get().previousPage(pagePosition);
                break;
            case 1:
                s_game.get().advancePage(pagePosition);
                break;
            case 2:
                s_game.get().toggleAutoplay();
                break;
        }
    }

    /**
     * Brings the image back at once. When animated, it slides the image in while the phoneme decor
     * slides out, and the decor is hidden only when its out animation ends.
     */
    private void hidePhonemes(boolean animate)
    {
        imageContainer.setVisibility(View.VISIBLE);

        if (!animate) {
            imageContainer.clearAnimation();
            if (phonemesDecorLayout != null) phonemesDecorLayout.setVisibility(View.INVISIBLE);
        } else {

            // in animation with next
            Animation aIn = AnimationUtils.loadAnimation(getActivity(), R.anim.g_v_in_top);
            // out animation with next
            Animation aOut = AnimationUtils.loadAnimation(getActivity(), R.anim.g_v_out_top);
            aOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation arg0) {
                    if (phonemesDecorLayout != null) {
                        phonemesDecorLayout.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });

            imageContainer.setAnimation(aIn);
            phonemesDecorLayout.setAnimation(aOut);

            aIn.start();
            aOut.start();
        }
    }

    /**
     * Works like showSentences with a "pf_" tag, so each word has its own PhonemeFragment that is
     * added only once.
     */
    private void showPhonemes()
    {
        // check if we are already displaying such word

        int wordIndex = getWordIndex();
        String tag = "pf_" + wordIndex;

        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);

        if (fragment == null) {

            PhonemeFragment newFragment = PhonemeFragment.newInstance(wordIndex);

            FragmentTransaction t = fm.beginTransaction();

            t.add(phonemesLayout.getId(), newFragment, tag);
            t.addToBackStack(null);

            t.commit();

            fm.executePendingTransactions();
        }

        phonemesLayout.setVisibility(View.VISIBLE);
        speechLayout.setVisibility(View.GONE);
    }

    /**
     * After the view is recreated, an existing SpeechFragment still points to the old listener.
     * This points it back to this fragment instance.
     */
    private void reattachSentenceListener()
    {
        int wordIndex = getWordIndex();
        String tag = "vf_" + wordIndex;

        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);

        if (fragment != null) {
            ((SpeechFragment) fragment).setListener(this);
        }
    }

    /**
     * The decor is made visible first so it can animate in. fillAfter keeps the image at its end
     * position, and the image is set INVISIBLE when the out animation ends.
     */
    private void hideImage()
    {
        phonemesDecorLayout.setVisibility(View.VISIBLE);
        // in animation with next
        Animation aIn = AnimationUtils.loadAnimation(getActivity(), R.anim.g_v_in_bottom);
        Animation aOut = AnimationUtils.loadAnimation(getActivity(), R.anim.g_v_out_bottom);

        aOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {
                // hide the image, we are going to show phonemes
                if (imageContainer != null) {
                    imageContainer.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationStart(Animation arg0) {

            }
        });

        aOut.setFillAfter(true);
        imageContainer.setAnimation(aOut);
        phonemesDecorLayout.setAnimation(aIn);

        aIn.start();
        aOut.start();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        clickListener = new WeakClickListener(this);

        View v = inflater.inflate(R.layout.fragment_vocab_vp_item, container, false);
        bindViews(v);
        // if language is croatian, show only croatian word
        // make space to move translated word out of sight
        if (AppComponents.getInstance().getSettings().getLanguageCode().equals("hr")) {
            nativeText.setVisibility(View.GONE);
            View space = v.findViewById(R.id.view_space);
            space.setVisibility(View.VISIBLE);
        }

        // Rebuilds the saved panel state: the image shows only when neither panel is up, and
        // otherwise the decor shows in its place.
        boolean showImage = !phonemesShown && !speechShown;

        imageContainer.setVisibility(showImage ? View.VISIBLE : View.INVISIBLE);
        phonemesDecorLayout.setVisibility(showImage ? View.INVISIBLE : View.VISIBLE);

        if (speechShown) speechLayout.setVisibility(View.VISIBLE);

        s_game.get().onItemFinished(this);

        // favorited already equals the item's value when setFavorite runs, so this only sets the
        // icon and does not fire onFavoritesChanged.
        favorited = s_game.get().getItemAt(getWordIndex()).isFavorite();
        setFavorite(favorited);

        reattachSentenceListener();

        return v;
    }

    public void setWordImage(Bitmap bitmap)
    {
        wordImage.setImageBitmap(bitmap);
    }

    public void setNativeText(CharSequence cs)
    {
        nativeText.setText(cs);
    }

    /**
     * Shows the speech panel with the given sentences and leaves phonemes mode.
     *
     * @return whether speech is shown
     */
    public boolean startSentenceSpeech(ArrayList<String> sentences, boolean isExample)
    {
        // Read before speechShown changes, so the image slide runs only when coming from the
        // image. Switching from phonemes to speech does not animate it again.
        boolean showImage = !phonemesShown && !speechShown;
        speechShown = true;

        try {
            // add speech layout
            showSentences(sentences, isExample);
        } catch (Exception e) {
            // A failed fragment transaction is reported without rethrowing, so the flags still
            // change and this returns true in every case.
            Analytics.trackException(e, false);
        }

        // start in animation with next
        if (showImage) hideImage();

        phonemesShown = false;
        return speechShown;
    }

    /**
     * Toggles the phonemes panel. Showing it leaves speech mode.
     *
     * @param animate whether hiding the phonemes is animated
     * @return whether phonemes are shown
     */
    public boolean togglePhonemes(boolean animate)
    {
        // From the image, both flags are false, so showImage is true and the image slides out.
        // From speech, showImage is false, phonemes take over and speechShown is cleared. From
        // phonemes, the image comes back.
        boolean showImage = !phonemesShown && !speechShown;
        phonemesShown = !phonemesShown;

        if (phonemesShown) {
            // add phoneme layout
            try {
                showPhonemes();
            } catch (Exception e) {
                Analytics.trackException(e, false);
            }

            // start in animation with next
            if (showImage) hideImage();
        } else {
            hidePhonemes(animate);
        }

        if (phonemesShown) speechShown = false;

        return phonemesShown;
    }

    @Override
    public void resetState()
    {
        super.resetState();

        // always start with image
        phonemesShown = false;
        speechShown = false;
        // The null checks let this run when the game reference is gone.
        if (s_game != null && s_game.get() != null) s_game.get().onItemFinished(this);
    }

    /**
     * Does nothing unless speech is up. The image comes back through the same path as hiding
     * phonemes.
     */
    public void hideSpeechPanel(boolean animate)
    {
        if (speechShown) {
            speechShown = false;
            hidePhonemes(animate);
        }
    }

    /**
     * The game is only told when the value really changes, so calling this with the current value
     * just refreshes the icon.
     */
    public void setFavorite(boolean favorite)
    {
        if (favorite != favorited) {
            if (s_game != null && s_game.get() != null) s_game.get().onFavoritesChanged();
        }

        favorited = favorite;
        favoriteButton.setImageResource(favorite ? R.drawable.selector_button_gi_cv_fav_on : R.drawable.selector_button_gi_cv_fav_off);
    }

    public boolean isPhonemesShown() {
        return phonemesShown;
    }

    public boolean isSpeechShown() {
        return speechShown;
    }

    /**
     * Callback from SpeechFragment: tells the game that speech has stopped, then slides the image
     * back.
     */
    @Override
    public void onClose() {
        if (s_game != null && s_game.get() != null) s_game.get().onSpeechState(false);
        hideSpeechPanel(true);
    }

    @Override
    public WordEntry getCurrentWord() {

        // Returns null when no game is set, or when its weak reference has been cleared.
        return (s_game != null && s_game.get() != null ? s_game.get().getItemAt(getWordIndex()) : null);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Read with the same keys that onSaveInstanceState writes. A missing key gives false,
            // which means the image.
            phonemesShown = savedInstanceState.getBoolean("siPhonemes");
            speechShown = savedInstanceState.getBoolean("siSpeech");
        } else {
            phonemesShown = false;
            speechShown = false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears the weak reference, so clicks that reach old views after this do nothing.
        if (clickListener != null) clickListener.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("siPhonemes", phonemesShown);
        outState.putBoolean("siSpeech", speechShown);
    }

    /**
     * Holds the fragment through a WeakReference, so views that outlive it do not keep it in
     * memory, and forwards clicks to onNavClick.
     */
    static final class WeakClickListener implements View.OnClickListener
    {
        private final WeakReference<VocabItemFragment> fragmentRef;

        public WeakClickListener(VocabItemFragment fragment)
        {
            fragmentRef = new WeakReference<>(fragment);
        }

        public void clear()
        {
            fragmentRef.clear();
        }

        @Override
        public void onClick(View v) {
            if (fragmentRef.get() != null) {
                fragmentRef.get().onNavClick(v);
            }
        }
    }
}
