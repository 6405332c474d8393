/*
 * Runs a letter-filling word game. The nested model shuffles words by weight, picks a set of
 * letter positions in each word and builds a set of letter choices. The controller turns each
 * result into a LetterPuzzle cached by card position. bindHolder reuses the cached puzzle or
 * creates one, then fills in the title, hint, image and letter buttons. submitLetter,
 * getNextLetter and playIfComplete all act on that cached puzzle. Images arrive through onBitmap,
 * matched by word id through weak references. onConfigure and release drop the cache, and no
 * puzzle is built while the controller is inactive.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.ImageView;

import com.funeasylearn.croatian.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public final class WriteWordController extends GameHolder implements GameModel.BitmapListener {

    static final class WriteWordSource extends GameModel {

        /**
         * Both tables are indexed by difficulty index. At most min(wordLengths[di], round(length *
         * ratios[di])) positions are picked.
         */
        private static final int[] wordLengths = { 5, 6, 7 };
        private static final double[] ratios = { 0.4, 0.4, 0.5 };

        public static final GameType gameType = GameType.GAMETYPE_WRITE_WORD;

        private Random random = null;
        /**
         * -1 means the order has not been built since the last onComplete; getOrderedIndex builds
         * it lazily.
         */
        private int position = -1;
        final List<Integer> order = new ArrayList<>();
        /**
         * Holds every lowercased character of every word, non-letters included. It is built once
         * and kept across completions.
         */
        private Set<Character> alphabet = null;
        private int hintsUsed = 0;
        private List<Integer> weights = null;

        /**
         * All indexes are shuffled, then walked in that order, and letter positions are collected
         * until picked reaches max. Example: a 10-character word at di 0 gives min(5, round(4.0))
         * = 4. At di 2 it gives min(7, 5) = 5. A 1-character word at di 0 rounds 0.4 to 0 and is
         * raised to 1.
         */
        private List<Integer> pickHintPositions(String s) {
            int picked = 0;
            List<Integer> pos = new ArrayList<>(s.length());
            for (int i = 0; i < s.length(); ++i)
                pos.add(i);
            AppUtils.shuffleList(pos, random);

            int di = DifficultyUtils.getDifficultyIndex(AppComponents.getInstance().getSettings().getLevel());
            // The difficulty index must be 0, 1 or 2, the length of both tables.
            int max = Math.min(wordLengths[di], (int)Math.round(s.length() * ratios[di]));
            if (max <= 0) max = 1;

            List<Integer> result = new ArrayList<>(max);
            // Stops when picked reaches max or every position has been tried. A word with fewer
            // letters than max yields a shorter list.
            for (int i = 0; picked < max && i < s.length(); ++i) {
                int next = pos.get(i);
                if (LetterUtils.isLetter(s.charAt(next))) {
                    result.add(next);
                    // Each hit adds one to picked, minus whatever countDuplicates reports for the
                    // list so far.
                    picked = picked + 1 - LetterUtils.countDuplicates(result, s);
                }
            }
            // hintsUsed grows by max whatever size the list has, and resetHints sets it back to
            // zero.
            hintsUsed += max;
            return result;
        }

        /**
         * The letters at the picked positions, lowercased, are the starting set, so repeated
         * letters collapse into one. Random alphabet letters are then added until the set holds
         * candidates entries or the pool runs out. Example: picks a, a, k give {a, k}, then 8 more
         * distinct letters are drawn. The output follows HashSet iteration order, not the word.
         */
        private List<String> buildLetterChoices(String word, List<Integer> letters, int candidates) {
            Set<Character> selected = new HashSet<>(candidates);
            String normalized = AppUtils.toLowerCaseHr(word);
            for (int i = 0; i < letters.size(); ++i)
                selected.add(normalized.charAt(letters.get(i)));

            int remaining = candidates - selected.size();
            List<Character> listAlphabet = new ArrayList<>(alphabet);
            listAlphabet.remove(selected);
            for (int i = 0; i < remaining && listAlphabet.size() > 0; ) {
                // Each draw removes a character from the pool, so the loop ends even when a draw
                // is a non-letter or already chosen.
                char l = listAlphabet.remove(random.nextInt(listAlphabet.size()));
                if (LetterUtils.isLetter(l) && selected.add(l))
                    ++i;
            }

            List<String> result = new ArrayList<>();
            for (Character c : selected)
                result.add(c.toString());

            return result;
        }

        private void buildOrder() {
            order.clear();

            int size = words.size();
            for (int i = 0; i< size; ++i)
                order.add(i);

            // Weights are computed only when none exist, so a list from onWordsReady is used as
            // given.
            if (weights == null) {
                weights = new ArrayList<>(size);
                for (int i = 0; i< size; ++i) {
                    GameResult.Alphabet stats = getStat(words.get(i).id);
                    weights.add(GameHolder.computeWeight(stats, random));
                }
            }
            AppUtils.weightedShuffle(order, weights, random);

            // move the requested word to the front
            if (this.wordId != -1) {
                // The same front-swap as in the vocabulary game: the requested word's index goes
                // to order[0], and the index that was there moves to the requested word's old
                // slot.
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

        private void buildAlphabet() {
            this.alphabet = new HashSet<>();
            for (WordEntry e : words) {
                String word = AppUtils.toLowerCaseHr(e.word);
                for (int i = 0; i < word.length(); ++i)
                    alphabet.add(word.charAt(i));
            }
        }

        @Override protected void onWordsReady(List<Integer> weights) { this.weights = weights; }

        /**
         * Builds the order on first use after onComplete, then counts calls in position. The
         * returned index depends only on the argument, so repeated calls with the same position
         * agree.
         */
        int getOrderedIndex(int index) {
            if (position < 0) {
                buildOrder();
                position = 0;
            }

            ++position;
            return order.get(index);
        }

        /**
         * Returns null outside 0..words.size()-1 and needs the order to have been built.
         */
        public WordEntry getItem(int index) {
            WordEntry entry = null;
            if (index >= 0 && index < words.size())
                entry = words.get(order.get(index));

            return entry;
        }

        /**
         * Returns the word index paired with (picked positions, letter choices). Ten letter
         * choices are requested.
         */
        public Pair<Integer, Pair<List<Integer>, List<String>>> buildPuzzle(int position) {
            int index = getOrderedIndex(position);
            String word = words.get(index).word;
            List<Integer> hintPositions = pickHintPositions(word);
            List<String> letters = buildLetterChoices(word, hintPositions, 10);
            return new Pair<>(index, new Pair<>(hintPositions, letters));
        }

        @Override
        protected void onComplete() {
            random = createRandom(false);
            // Forces getOrderedIndex to reshuffle on its next call. The alphabet is built only once per
            // source.
            position = -1;
            if (this.alphabet == null)
                buildAlphabet();
        }

        @Override public GameType getWispType() { return gameType; }

        public WriteWordSource(Options options) {
            super(options);
        }

        @Override protected List<Integer> getWeights() { return weights; }

        public void resetHints() {
            hintsUsed = 0;
        }
    }

    private final WriteWordSource source;
    /**
     * Keys are word ids; the references are weak so recycled views are not kept alive.
     */
    private final SparseArray<WeakReference<ImageView>> views;
    private boolean pending = false;
    /**
     * Puzzle cache keyed by holder position, so scrolling back to a card shows the same puzzle.
     */
    private final SparseArray<LetterPuzzle> puzzles;
    /**
     * Word ids already passed to maybePlaySound in this run.
     */
    private final Set<Integer> revealed;

    /**
     * A later request for the same word id replaces the view that will receive the image.
     */
    private void loadImage(ImageView view, int wordId) {
        views.put(wordId, new WeakReference<>(view));
        model.loadWords(wordId, source.order, this);
    }

    private void bindViewHolder(WordViewHolder holder, LetterPuzzle puzzle) {
        loadImage(holder.imageView, puzzle.getEntry().id);
        holder.title.setText(AppUtils.fromHtmlCompat(puzzle.getEntry().prefix + puzzle.toHtml()));
        holder.subtitle.setText(puzzle.getHint());

        List<String> letters = puzzle.getLetterChoices();
        // Buttons beyond the letter choices are blanked and hidden, so a reused holder shows no
        // letters from an earlier puzzle.
        for (int i = 0; i < holder.buttons.size(); ++i) {
            Button button = holder.buttons.get(i);
            if (i < letters.size()) {
                button.setBackgroundResource(R.drawable.selector_button_backgorund);
                button.setText(LetterPuzzle.padWord(letters.get(i)));
                holder.setButtonVisible(button, true);
            } else {
                button.setBackgroundResource(R.drawable.selector_button_backgorund_empty_letter);
                button.setText("");
                holder.setButtonVisible(button, false);
            }
        }
    }

    private void createPuzzle(WordViewHolder holder) {
        if (active) {
            int position = holder.getPosition();
            Pair<Integer, Pair<List<Integer>, List<String>>> next = source.buildPuzzle(position);
            WordEntry entry = source.words.get(next.first);
            // Built from the word, its reading, the picked positions and '_' as the fill
            // character.
            LetterPuzzle puzzle = new LetterPuzzle(entry.word, entry.reading, next.second.first, '_', 151032);
            puzzle.setEntry(entry);
            puzzle.setLetterChoices(next.second.second);
            this.puzzles.append(position, puzzle);

            bindViewHolder(holder, puzzle);
        }
    }

    public WriteWordController(GamePageController<WriteWordController> pageController, Context context, int source, GameConfig config, int seed) {
        super(pageController, new WriteWordSource(new GameModel.Options.Builder(context)
                .setWispManager(config)
                .setSourceAndSort(source, true)
                .enableImages(GameModel.CacheMode.CACHE_FEW, pageController.getProgressCurrent(), pageController.getProgressTotal())
                .enableSound()
                .enableStats()
                .setSeed(seed)
                .build()));

        this.source = (WriteWordSource)this.model;
        this.views = new SparseArray<>();
        this.puzzles = new SparseArray<>();
        this.revealed = new HashSet<>();
    }

    /**
     * Returns null until the model reports finished.
     */
    @Override protected WordEntry getItem(int position) { return !model.finished ? null : source.getItem(position); }

    /**
     * Delivers the first bitmap per word id, then drops the entry even if the view is gone.
     */
    @Override
    public void onBitmap(int wordId, Bitmap bitmap) {
        WeakReference<ImageView> ref;
        if ((ref = views.get(wordId)) != null) {
            if (ref.get() != null)
                ref.get().setImageBitmap(bitmap);
            views.delete(wordId);
        }
    }

    @Override
    public void onConfigure(GamePageController.GameStats stats) {
        super.onConfigure(stats);
        // A new run (the restart) draws its puzzles anew.
        this.puzzles.clear();
    }

    /**
     * Does nothing while inactive. A cached puzzle is only rebound, so its progress survives
     * rebinding.
     */
    public void bindHolder(WordViewHolder holder) {
        if (active) {
            LetterPuzzle puzzle = puzzles.get(holder.getPosition());
            if (puzzle == null)
                createPuzzle(holder);
            else
                bindViewHolder(holder, puzzle);
        }
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);

        if (pending)
            pending = false;
    }

    /**
     * Checks the letter of the pressed button against the current puzzle.
     * @param button button to find the letter for
     * @return true if the letter is accepted
     */
    public boolean submitLetter(WordViewHolder holder, Button button) {
        // Assumes a puzzle is cached for this position; otherwise the next line throws a
        // NullPointerException.
        LetterPuzzle puzzle = puzzles.get(holder.getPosition());
        boolean accepted = puzzle.matchNextLetter(LetterPuzzle.getLetterFromButton(button));
        if (!accepted)
            // wrong!
            playSound(puzzle.getEntry().id, false);

        return accepted;
    }

    /**
     * The cached puzzles, loaded views, hint count and revealed ids are all cleared before the
     * base release.
     */
    @Override public void release() {
        this.views.clear();
        this.puzzles.clear();
        this.source.resetHints();
        this.revealed.clear();
        super.release();
    }

    /**
     * resets card title
     * @param holder The fragment's view holder to update
     */
    public void updateTitle(WordViewHolder holder) {
        // Needs a cached puzzle, as submitLetter does.
        LetterPuzzle puzzle = puzzles.get(holder.getPosition());
        holder.title.setText(AppUtils.fromHtmlCompat(puzzle.getEntry().prefix + puzzle.toHtml()));
    }

    /**
     * The same button fill as bindViewHolder, but it does nothing when no puzzle is cached.
     */
    public void refreshButtons(WordViewHolder holder) {
        LetterPuzzle puzzle = puzzles.get(holder.getPosition());
        if (puzzle != null) {
            List<String> letters = puzzle.getLetterChoices();
            for (int i = 0; i < holder.buttons.size(); ++i) {
                Button button = holder.buttons.get(i);
                if (i < letters.size()) {
                    button.setBackgroundResource(R.drawable.selector_button_backgorund);
                    button.setText(LetterPuzzle.padWord(letters.get(i)));
                    holder.setButtonVisible(button, true);
                } else {
                    button.setBackgroundResource(R.drawable.selector_button_backgorund_empty_letter);
                    button.setText("");
                    holder.setButtonVisible(button, false);
                }
            }
        }
    }

    /**
     * Plays the word of the current puzzle once it is complete.
     * @param holder current view holder
     * @return true if the puzzle is complete
     */
    public boolean playIfComplete(WordViewHolder holder) {
        boolean success = false;
        LetterPuzzle puzzle = puzzles.get(holder.getPosition());
        if (puzzle.isComplete()) {
            success = true;
            // getOrderedIndex is also advanced by this call; with the same position it returns the
            // index the puzzle was built from.
            int pos = source.getOrderedIndex(holder.getPosition());
            int id = source.words.get(pos).id;

            // playSound runs on every completion, and maybePlaySound only the first time a word id
            // completes in this run.
            playSound(id, true);
            // each word is passed on only once
            if (!revealed.contains(id)) {
                source.maybePlaySound(id, false, false);
                revealed.add(id);
            }
        }
        return success;
    }

    /**
     * Returns null when no puzzle is cached or no hidden letter is left; the sound plays only when
     * a letter is returned.
     */
    public Character getNextLetter(WordViewHolder holder) {
        LetterPuzzle puzzle = puzzles.get(holder.getPosition());
        Character result = null;
        if (puzzle != null) {
            if ((result = puzzle.getNextHiddenLetter()) != null)
                playSound(puzzle.getEntry().id, false);
        }
        return result;
    }

}
