/*
 * Runs a vocabulary card game. A nested model orders the loaded words with a weighted random
 * shuffle, and the controller maps card positions to those words. It binds translation, favorite
 * and phoneme state onto the fragments and hands over photos that load asynchronously. Cards
 * register themselves: the controller keeps a weak reference keyed by word id, asks the model for
 * the image, and onBitmap passes the image to the card once. On a page change the current card is
 * rebound, and the second sound path runs only when the position really changed. The order list
 * exists only after onComplete, so every position lookup depends on the model having completed.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The rules of the vocabulary game: the unit's {@link WordEntry}s as cards with their photos.
 * Loads the photos from {@link ShuffledImageSource}.
 */
public final class VocabController extends GameHolder implements GameModel.BitmapListener {

    /**
     * Holds the play order. Display position i shows the word at words index order.get(i).
     */
    public static final class ShuffledImageSource extends GameModel {

        private static final GameType gameType = GameType.GAMETYPE_VOCABULARY;
        /**
         * Stays null until onComplete runs buildOrder, so getWord throws a NullPointerException
         * before then.
         */
        List<Integer> order = null;
        private Random random = null;
        int count = 0;
        /**
         * One weight per word, parallel to words by index. It comes from onWordsReady or is
         * computed here from each word's stats.
         */
        private List<Integer> weights = null;

        public ShuffledImageSource(Options options) {
            super(options);
        }

        private void buildOrder() {
            this.count = words.size();
            // The list starts as the identity 0..count-1, so each entry is a words index and its
            // weight sits at the same index in weights.
            order = new ArrayList<>(count);
            for (int i = 0; i < count; ++i)
                order.add(i);

            // Weights are recomputed only when none exist or their count no longer matches the
            // word list. Weights handed in through onWordsReady are kept when they fit.
            if (weights == null || weights.size() != count) {
                weights = new ArrayList<>(count);
                for (int i = 0; i < count; ++i) {
                    GameResult.Alphabet stats = getStat(words.get(i).id);
                    weights.add(GameHolder.computeWeight(stats, random));
                }
            }
            AppUtils.weightedShuffle(order, weights, random);

            // move the requested word to the front
            if (this.wordId != -1) {
                // pos is first the word's index in words and then, after the next step, where that
                // index sits in order. The two order slots are then swapped. Example: the word is
                // words[3], found at order position 5, and order[0] is 7; afterwards order[0] is 3
                // and order[5] is 7.
                int pos = words.indexOf(WordEntry.WordUtils.findById(words, this.wordId));
                if (pos >= 0) {
                    pos = order.indexOf(pos);

                    if (pos >= 0 && order.size() > 0) {
                        int i = order.get(0);
                        order.set(0, words.indexOf(WordEntry.WordUtils.findById(words, this.wordId)));
                        order.set(pos, i);
                    }
                }
            }
        }

        @Override
        protected void onWordsReady(List<Integer> weights) { this.weights = weights; }

        /**
         * position must lie in 0..count-1, because order.get rejects anything else.
         */
        public WordEntry getWord(int index) {
            return words.get(order.get(index));
        }

        @Override
        protected void onComplete() {
            // The random source has to exist before buildOrder reads it.
            random = createRandom(false);
            buildOrder();
        }

        @Override
        public GameType getWispType() {
            return gameType;
        }

        @Override protected List<Integer> getWeights() { return weights; }
    }

    /**
     * Keys are word ids, not page positions. The references are weak, so a card that has gone away
     * is not held in memory.
     */
    private final ShuffledImageSource source;
    private final SparseArray<WeakReference<VocabItemFragment>> fragments;
    /**
     * -1 means no page has been seen yet, so the first onPageChanged always counts as a change.
     */
    private int currentPage;

    public VocabController(GamePageController<VocabController> pageController,
                             Context context, int source, GameConfig config, int seed) {
        super(pageController, new VocabController.ShuffledImageSource(new GameModel.Options.Builder(context)
                .setWispManager(config)
                .setSourceAndSort(source, false)
                .enableSound()
                .enableImages(GameModel.CacheMode.CACHE_FEW, pageController.getProgressCurrent(), pageController.getProgressTotal())
                .enableStats()
                .enablePhonemes()
                .self()
                .setStripParens(true)
                .setSeed(seed)
                .enableFavorites()
                .build()));

        // model is the object built in the super call; the cast keeps a typed handle to it.
        this.source = (ShuffledImageSource)this.model;
        fragments = new SparseArray<>();
        currentPage = -1;
    }

    /**
     * One outer page. onPageChanged and getCurrentItem both read the fragment at index 0 and take
     * the word position from it.
     */
    @Override public int getCount() { return 1; }

    @Override public WordEntry getItem(int position) { return source.getWord(position); }

    /**
     * Only the first bitmap for a word id reaches its card. The entry is removed even if the card
     * was already collected, so a later bitmap for that id is dropped until the card registers
     * again.
     */
    @Override
    public void onBitmap(int wordId, Bitmap bitmap) {
        WeakReference<VocabItemFragment> ref;
        if ((ref = fragments.get(wordId)) != null) {
            if (ref.get() != null)
                ref.get().setWordImage(bitmap);
            fragments.delete(wordId);
        }
    }

    @Override
    public void onPageChanged(ViewPager pager, int position) {
        super.onPageChanged(pager, position);
        // The comparison must run before currentPage is overwritten.
        boolean pageChanged = position != currentPage;
        currentPage = position;

        GameVocabFragment fragment = (GameVocabFragment)pageController.getFragment(0);
        // A negative current position skips binding altogether.
        if (fragment != null && fragment.getCurrentPosition() >= 0)
            updateFragment(fragment, pageChanged);
    }

    @Override
    public void onItemChanged(GameFragment fragment) {
        GameVocabFragment frag = (GameVocabFragment)fragment;
        if (frag != null) {
            playCurrentWord(frag, false, false);
        }
    }

    /**
     * The native text is set right away and the photo arrives later through onBitmap. A second
     * card for the same word id replaces the earlier reference.
     */
    public void registerFragment(VocabItemFragment fragment) {
        if (fragment.getPosition() < 0)
            Analytics.trackException(new Exception("invalid image fragment position"), false);
        else {
            WordEntry entry = source.getWord(fragment.getPosition());
            //ensure native text
            fragment.setNativeText(entry.reading);
            fragments.put(entry.id, new WeakReference<>(fragment));
            // The image request passes the word id and the shuffled order, with this controller as
            // the listener for the result.
            source.loadWords(entry.id, source.order, this);
        }
    }

    /**
     * A card not yet created at that position gets only the translation text and the autoplay;
     * phoneme state and favorite flag are skipped.
     */
    public void bindFragment(GameVocabFragment fragment, int position) {
        if (fragment != null && position >= 0) {
            WordEntry entry = source.getWord(position);
            fragment.setTransText(entry.word);

            VocabItemFragment card = fragment.getFragmentAtPosition(position);
            if (card != null) {
                fragment.updatePhonemeState(card.isPhonemesShown());
                card.setFavorite(entry.getSelected());
            }
            //autoplay
            playSound(entry.id, true);
        }
    }

    /**
     * bindImage is true only on a real page change, so rebinding the same page does not trigger
     * the second sound call.
     */
    public void updateFragment(GameVocabFragment fragment, boolean bindImage) {
        bindFragment(fragment, fragment.getCurrentItemId());
        if (bindImage)
            playCurrentWord(fragment, false, false);
    }

    public void playCurrentWord(GameVocabFragment fragment, boolean override, boolean slow) {
        int position = fragment.getCurrentItemId();
        if (position >= 0) {
            WordEntry entry = source.getWord(position);
            source.maybePlaySound(entry.id, override, slow);
        }
    }

    /**
     * Assumes the current position is valid; a negative position would make order.get throw. The
     * new favorite state is reported through trackWord and returned.
     */
    public boolean toggleItem(GameVocabFragment fragment) {
        WordEntry entry = getItem(fragment.getCurrentItemId());
        boolean selected = !entry.getSelected();
        entry.setSelected(selected);
        source.trackWord(entry);
        return selected;
    }

    /**
     * Resetting currentPage makes the next page event count as a change.
     */
    @Override public void release() {
        fragments.clear();
        currentPage = -1;
        super.release();
    }

    public void playPhoneme(int id) {
        source.playSound(id, false);
    }

    public int getLevelWordCount(int level) { return source.getLevelWordCount(level); }

    @Override
    public WordEntry getCurrentItem() {
        // An ad page (word index -1) has no current word.
        int position = ((GameVocabFragment) pageController.getFragment(0)).getCurrentItemId();
        return position < 0 ? null : getItem(position);
    }

    public PhonemeData.GameState getState() { return source.phonemes; }
    /**
     * Set by buildOrder and 0 until then.
     */
    public int getItemCount() { return source.count; }

}
