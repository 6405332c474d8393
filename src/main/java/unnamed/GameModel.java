/*
 * Coordinates loading everything a word game needs before play. start() registers one LoadTask per
 * enabled step in the tasks map, then asks the database or word utilities for the words, and for
 * stats and phonemes when those are on. Each loader answers through one of the listener methods
 * below. That method stores the data, marks its step FINISHED and calls checkComplete, which fires
 * onComplete and each WordListener's onDone(true) once every registered step is done. Progress
 * callbacks update one step's percentage and broadcast the average of all registered steps. After
 * loading, subclasses request images around the shown word, play sounds and record per-word and
 * best-score stats, and destroy() releases the loaders and data a single time.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Subclasses supply the game type, what to do with word weights and what to do on completion,
 * while this class implements every loader callback, so a single instance is handed to all
 * loaders.
 */
public abstract class GameModel implements PhonemeData.Listener,
        FavoriteManager.SaveListener,
        FavoriteManager.FavoriteListener,
        WordEntry.WordsListener,
        GameResult.StatsListener,
        GameResult.ProgressListener,
        ImageLoader.Listener,
        SoundLoader.Listener {
    /**
     * Shared with the caller: saveSeed writes a new seed back into it, so getSeed and later
     * createRandom(false) calls reuse that seed.
     */
    private final Options options;
    private final boolean cached;
    private final List<WordListener> callbacks;
    /**
     * Holds one entry per enabled step, filled by registerTasks. A step with no entry is skipped
     * by allTasksDone and averageProgress, so a disabled feature never holds up completion.
     */
    private final Map<LoadStep, LoadTask<?>> tasks;
    /**
     * Set by onLoadingWordsFinished. onSetup removes entries in place, and destroy clears it.
     */
    List<WordEntry> words;
    /**
     * Set by allTasksDone and never reset afterwards, so checkComplete's early test lets
     * onComplete and onDone(true) run at most once.
     */
    boolean finished;
    PhonemeData.GameState phonemes;

    /**
     * Looked up by word id in loadWords and loadWordList to get the ids handed to the image
     * loader. onBitmapLoaded maps a loaded id back to an index through keyOf.
     */
    private WordEntry.WordMap<Integer> primaryWords = null;
    /**
     * Built from the sound ids in onSoundsLoaded, and null when those ids are null.
     */
    private WordEntry.WordMap<Integer> secondaryWords = null;
    /**
     * Stays -1 until setWordId is called. start() passes it to loadWordsWithParent for sources
     * that are not cached.
     */
    int wordId = -1;
    private List<Integer> levels = null;
    /**
     * Holds the last error passed to onException and is read by getException.
     */
    private Exception exception;
    private boolean paused = false;
    /**
     * Set by loadWords and loadWordList and cleared by destroy. Bitmaps arriving while it is null
     * are dropped.
     */
    private BitmapListener listener = null;
    private SoundLoader soundLoader;
    private ImageLoader imageLoader;
    /**
     * Holds the ids returned by imageLoader.load(ids) for the current words. The CACHE_FEW and
     * CACHE_ALL requests are made from this list.
     */
    private final List<Integer> wordImageIds;
    /**
     * Holds the ids delivered to onImagesLoaded.
     */
    private final List<Integer> imageIds;
    /**
     * Holds per-word results under word ids, plus one game-wide result under the game type's
     * ordinal, which onStatsLoaded adds.
     */
    private SparseArray<GameResult> stats;
    private SparseIntArray levelWordCounts;
    private long startTime;
    /**
     * Guards destroy so that its releases happen once.
     */
    private boolean released = false;

    public GameModel(Options options) {
        this.options = options;
        callbacks = new ArrayList<>();
        tasks = new HashMap<>();
        // The sound loader and the shared player are set up only when sound is on. destroy
        // releases both under the same flag.
        if (this.options.soundEnabled) {
            soundLoader = new SoundLoader();
            SoundPlayer.init(this.options.context);
        } else {
            soundLoader = null;
        }
        // wordImageIds and imageIds exist only when images are enabled and are null otherwise.
        if (this.options.imageEnabled) {
            // for CACHE_ALL the image loader is created once the words are loaded
            if (options.mode == CacheMode.CACHE_FEW) {
                imageLoader = new ImageLoader(this.options.imageManager, options.cacheSize,
                        options.cacheLimit, options.cacheFavorites, this.options.forceReload);
            } else {
                imageLoader = null;
            }
            wordImageIds = new ArrayList<>();
            imageIds = new ArrayList<>();
        } else {
            imageLoader = null;
            wordImageIds = null;
            imageIds = null;
        }
        stats = null;
        phonemes = null;
        finished = false;
        exception = null;
        paused = false;
        // Derived from sourceId. It chooses the database word loader in start(), takes the word
        // stats from the loaded words instead of the unit's, and clears the flag passed to GameResult.Saver.
        cached = WordEntry.WordUtils.isExtendedId(this.options.sourceId);
    }

    /**
     * Chooses which alphabet slot of a GameResult this game reads and writes. Its ordinal also
     * keys the game-wide stats entry.
     */
    public abstract GameType getWispType();

    protected abstract List<Integer> getWeights();

    /**
     * In the shown flow, this is called only for cached sources, with weights from the database,
     * before stats and favourites are requested.
     */
    protected abstract void onWordsReady(List<Integer> weights);

    /**
     * Called once from checkComplete after every registered step has finished, before the
     * listeners get onDone(true).
     */
    protected abstract void onComplete();

    @Override
    public void onLoadingWordsProgress(int progress) {
        updateProgress(LoadStep.QUERY_DB_FOR_WORDS, progress);
    }

    @Override
    public void onLoadingWordsFinished(List<WordEntry> words, SparseIntArray levelWordCounts) {
        // The words step is marked finished first, so the synchronous callbacks below (sounds,
        // stats) reach checkComplete with this step already done.
        tasks.get(LoadStep.QUERY_DB_FOR_WORDS).setResult(words);
        tasks.get(LoadStep.QUERY_DB_FOR_WORDS).state = BackgroundTask.Status.FINISHED;
        this.words = words;
        this.levelWordCounts = levelWordCounts;
        // A null or empty result goes to loadEmpty, which finishes every other enabled step with
        // empty data so that the game still completes.
        if (this.words != null && this.words.size() > 0) {
            // The level filter runs before any map or id list is built, so everything below sees
            // only the kept words.
            onSetup();
            // Sounds need no separate fetch here: the step is finished at once with null ids,
            // which leaves secondaryWords null.
            if (options.soundEnabled) {
                onSoundsLoaded(null);
            }
            if (options.imageEnabled) {
                // With 50 words and includeAlt set, the capacity passed is 50 * 2 = 100; without
                // includeAlt it is 50.
                if (options.mode == CacheMode.CACHE_ALL) {
                    // CACHE_ALL sizes the image loader to hold the images of every word
                    imageLoader = new ImageLoader(options.imageManager, words.size() *
                            (options.includeAlt ? 2 : 1), options.cacheSize, options.cacheLimit, true, options.forceReload);
                }
                List<Integer> ids = WordEntry.WordUtils.toIdList(words, options.includeAlt);
                // Clearing first keeps only the current list's ids if words are delivered again.
                wordImageIds.clear();
                wordImageIds.addAll(imageLoader.load(ids));
                primaryWords = new WordEntry.WordMap<>(words, wordImageIds, options.includeAlt);
                // CACHE_FEW fetches only the first image now, and loadWords fetches more around
                // the shown word later. CACHE_ALL queues every image at once.
                if (options.mode == CacheMode.CACHE_FEW) {
                    // subList(0, 1) would throw on an empty list, so an empty list is passed whole
                    // instead.
                    if (!wordImageIds.isEmpty()) {
                        loadImages(wordImageIds.subList(0, 1));
                    } else {
                        loadImages(wordImageIds);
                    }
                } else {
                    imageLoader.load(this, wordImageIds);
                }
            }
            // When stripParens is false, each word and reading is cut at its first " (", so "cat
            // (animal)" becomes "cat". Text without " (" is left unchanged.
            if (!options.stripParens) {
                for (WordEntry word : words) {
                    int index = word.word.indexOf(" (");
                    if (index >= 0) {
                        word.word = word.word.substring(0, index);
                    }
                    index = word.reading.indexOf(" (");
                    if (index >= 0) {
                        word.reading = word.reading.substring(0, index);
                    }
                }
            }
            if (options.prepareWords) {
                for (WordEntry word : words) {
                    word.stripPrefix();
                }
            }
            // For cached sources, weights and word stats come straight from the database.
            // onStatsLoaded then adds the game-wide entry and marks the stats step finished.
            if (cached) {
                onWordsReady(AppComponents.getInstance().getDatabase().getWordWeights(words));
                if (options.statsEnabled) {
                    // A list of the user's words has no unit to load the stats of: its words' own are taken.
                    onStatsLoaded(AppComponents.getInstance().getDatabase().getWordStats(words));
                }
            }
            // The favourites step stays pending until onSaved marks it finished.
            if (options.favoritesEnabled) {
                AppComponents.getInstance().getDatabase().loadFavoriteStatus(this, words);
            }
            // Completes here only if every other registered step has already reported; otherwise
            // the last callback to arrive completes it.
            checkComplete();
        } else {
            loadEmpty();
        }
    }

    /**
     * Stores the percentage only when the step is registered, then broadcasts the average over all
     * registered steps. For example, words at 100 and images at 50 give 75.
     */
    private int updateProgress(LoadStep task, int progress) {
        if (tasks.containsKey(task)) {
            tasks.get(task).progress = progress;
        }
        progress = averageProgress();
        for (WordListener callback : callbacks) {
            callback.onProgressValue(progress);
        }
        return progress;
    }

    private void loadImages(List<Integer> ids) {
        imageLoader.load(this, ids);
    }

    /**
     * Walks the steps in enum order and returns false at the first registered one that is not
     * FINISHED. Only when none is pending does it set finished.
     */
    private boolean allTasksDone() {
        boolean success = true;
        for (LoadStep step : LoadStep.values()) {
            if (tasks.containsKey(step)) {
                success = success && tasks.get(step).state == BackgroundTask.Status.FINISHED;
                if (!success) {
                    return false;
                }
            }
        }
        finished = success;
        return finished;
    }

    /**
     * Before onComplete, every step is pushed to 100. Unregistered steps only rebroadcast the
     * average, so listeners get one onProgressValue call per LoadStep value, the last of them 100.
     */
    private void checkComplete() {
        if (!finished && allTasksDone()) {
            onStart();
            for (LoadStep step : LoadStep.values()) {
                updateProgress(step, 100);
            }
            onComplete();
            for (WordListener callback : callbacks) {
                callback.onDone(true);
            }
        }
    }

    /**
     * Uses integer division, so steps at 100, 50 and 0 give 150 / 3 = 50. The divisor is
     * tasks.size(), so registerTasks must have run, which always adds the words step.
     */
    private int averageProgress() {
        int total = 0;
        for (LoadStep step : LoadStep.values()) {
            if (tasks.containsKey(step)) {
                total += tasks.get(step).progress;
            }
        }
        return total / tasks.size();
    }

    /**
     * Writes into the shared Options, so getSeed returns this seed from then on.
     */
    private void saveSeed(int seed) {
        options.seed = seed;
    }

    private void onStart() {
    }

    /**
     * The flag reaches GameResult.Saver only for sources that are not cached. Nothing is saved
     * when stats are off.
     */
    private void saveStats(boolean setFlag) {
        if (options.statsEnabled) {
            GameResult.Saver.save(this, stats, !cached && setFlag);
        }
    }

    /**
     * Finishes every enabled step with empty or null data, so checkComplete can still fire
     * onComplete and onDone(true) for a list with no words. Favourites are finished through
     * onSaved.
     */
    private void loadEmpty() {
        onSetup();
        if (options.soundEnabled) {
            onSoundsLoaded(new ArrayList<Integer>());
        }
        if (options.imageEnabled) {
            onImagesLoaded(new ArrayList<Integer>());
        }
        if (options.statsEnabled) {
            onStatsLoaded(new SparseArray<GameResult>());
        }
        if (options.phonemesEnabled) {
            onPhonemesLoaded(null);
        }
        if (options.favoritesEnabled) {
            onSaved();
        }
        checkComplete();
    }

    @Override
    public Context getContext() {
        return options.context;
    }

    @Override
    public void onPhonemeProgress(int progress) {
        updateProgress(LoadStep.PARSE_PHONEMES, progress);
    }

    /**
     * Sets the word ID passed along when the word list is loaded.
     *
     * @param wordId the word ID
     */
    public void setWordId(int wordId) {
        this.wordId = wordId;
    }

    /**
     * The number of the unit's words of a level.
     *
     * @param level 1 to 3
     * @return the count, or 0 if no counts are loaded
     */
    public int getLevelWordCount(int level) {
        return levelWordCounts == null ? 0 : levelWordCounts.get(level);
    }

    @Override
    public void onImageProgress(int progress) {
        updateProgress(LoadStep.LOAD_WORD_IMAGE_FILES, progress);
    }

    @Override
    public void onImagesLoaded(List<Integer> ids) {
        // The step is updated only when registered. The id lists are replaced either way, so
        // imageIds must exist, which holds only when images are enabled.
        if (tasks.containsKey(LoadStep.LOAD_WORD_IMAGE_FILES)) {
            tasks.get(LoadStep.LOAD_WORD_IMAGE_FILES).setResult(ids);
            tasks.get(LoadStep.LOAD_WORD_IMAGE_FILES).state = BackgroundTask.Status.FINISHED;
        }
        imageIds.clear();
        // A null list leaves imageIds empty.
        if (ids != null) {
            imageIds.addAll(ids);
        }
        checkComplete();
    }

    @Override
    public void onBitmapLoaded(int id, Bitmap bitmap) {
        // Bitmaps that arrive before a listener is set, or after destroy, are dropped. Ids that
        // keyOf cannot place give a negative index and are skipped.
        if (listener != null) {
            int index = primaryWords.keyOf(id);
            if (index >= 0) {
                listener.onBitmap(index, bitmap);
            }
        }
    }

    /**
     * Keeps only the words of the levels the game was started with, in a review or favourites list
     * as well.
     */
    void onSetup() {
        if (levels != null) {
            // Removing from the end keeps the indices of entries not yet visited valid.
            for (int i = words.size() - 1; i >= 0; i--) {
                if (!levels.contains(words.get(i).level)) {
                    words.remove(i);
                }
            }
        }
    }

    /**
     * Sets the word levels (1..3) the game takes; null takes every level.
     */
    public void setLevels(List<Integer> levels) {
        this.levels = levels;
    }

    /**
     * Creates the word's result on first use, then stores the alphabet under this game's type.
     * stats must already be loaded, since it is null until onStatsLoaded.
     */
    void updateStat(int id, GameResult.Alphabet alphabet) {
        GameResult result = stats.get(id);
        if (result == null) {
            result = new GameResult(id, options.sourceId);
            stats.put(id, result);
        }
        result.setAlphabet(getWispType(), alphabet);
    }

    /**
     * A word with no stored result reads as WSL_NONE.
     */
    GameResult.Alphabet getStat(int id) {
        GameResult result = stats.get(id);
        return result == null ? GameResult.Alphabet.WSL_NONE : result.getAlphabet(getWispType());
    }

    @Override
    public void onSaved() {
        if (tasks.containsKey(LoadStep.LOAD_FAVORITE_STATUS)) {
            tasks.get(LoadStep.LOAD_FAVORITE_STATUS).setResult(true);
            tasks.get(LoadStep.LOAD_FAVORITE_STATUS).state = BackgroundTask.Status.FINISHED;
        }
        checkComplete();
    }

    @Override
    public void onFlag(Boolean flag) {
    }

    /**
     * Throws for a word id that primaryWords cannot map. CACHE_ALL requests only the word's own
     * image. Otherwise a window is requested from one word before to three after: with 10 words,
     * index 0 gives indices 0..3, and index 5 gives 4..8.
     */
    public void loadWords(int wordId, List<Integer> order, BitmapListener listener) {
        if (this.primaryWords.get(wordId) == null) {
            throw new IllegalArgumentException("invalid wordID: " + wordId);
        }
        this.listener = listener;
        List<Integer> wordIds;
        if (options.mode == CacheMode.CACHE_ALL) {
            wordIds = new ArrayList<>(1);
            wordIds.add(primaryWords.get(wordId));
        } else {
            wordIds = new ArrayList<>(4);
            if (order == null) {
                int idx = words.indexOf(WordEntry.WordUtils.findById(words, wordId));
                for (int i = Math.max(idx - 1, 0); i < Math.min(idx + 4, words.size()); i++) {
                    wordIds.add(primaryWords.get(words.get(i).id));
                }
            } else {
                // Here order holds indices into words. idx is the position of this word's index
                // within order, and the window walks positions of order instead of words.
                int idx = order.indexOf(words.indexOf(WordEntry.WordUtils.findById(words, wordId)));
                for (int i = Math.max(idx - 1, 0); i < Math.min(idx + 4, order.size()); i++) {
                    wordIds.add(primaryWords.get(words.get(order.get(i)).id));
                }
            }
        }
        loadImages(wordIds);
    }

    public void playSound(int id, boolean slow) {
        if (slow) {
            SoundPlayer.get().play(options.soundManager, id, 0.5f);
        } else {
            SoundPlayer.get().play(options.soundManager, id);
        }
    }

    /**
     * Nothing plays while paused, even with override. override only bypasses the sound setting.
     */
    public void maybePlaySound(int id, boolean override, boolean slow) {
        if (!paused && (AppComponents.getInstance().getSettings().isSoundOn() || override)) {
            playSound(id, slow);
        }
    }

    @Override
    public void onPlayingSoundFinished(int id) {
    }

    @Override
    public void onStatsLoaded(SparseArray<GameResult> stats) {
        // The game-wide result is added under the game type's ordinal, with the word set taken
        // from the progress stats. SparseArray.append still inserts correctly when the key is not
        // the largest.
        int id = getWispType().ordinal();
        int wordSet = AppComponents.getInstance().getProgressStats().getWordSet(getWispType(), options.sourceId);
        stats.append(id, new GameResult(id, options.sourceId, wordSet));
        if (tasks.containsKey(LoadStep.QUERY_DB_FOR_WORDSTATS)) {
            tasks.get(LoadStep.QUERY_DB_FOR_WORDSTATS).setResult(stats);
            tasks.get(LoadStep.QUERY_DB_FOR_WORDSTATS).state = BackgroundTask.Status.FINISHED;
        }
        // The passed array itself is kept and later changed by updateStat and updateStats.
        this.stats = stats;
        checkComplete();
    }

    @Override
    public void onStatsProgress(int progress) {
        updateProgress(LoadStep.QUERY_DB_FOR_WORDSTATS, progress);
    }

    @Override
    public void onPhonemesLoaded(PhonemeData.GameState data) {
        if (tasks.containsKey(LoadStep.PARSE_PHONEMES)) {
            tasks.get(LoadStep.PARSE_PHONEMES).setResult(data);
            tasks.get(LoadStep.PARSE_PHONEMES).state = BackgroundTask.Status.FINISHED;
        }
        phonemes = data;
        checkComplete();
    }

    public void trackWord(WordEntry word) {
        AppComponents.getInstance().getDatabase().updateFavoriteStatus(this, word);
    }

    @Override
    public void onUpdateFavoriteStatusFinished() {
    }

    /**
     * A listener already present is ignored, so each listener gets each callback once.
     */
    public final void addListener(WordListener listener) {
        if (!callbacks.contains(listener)) {
            callbacks.add(listener);
        }
    }

    /**
     * Each entry must be a word id of the loaded list, since it is mapped through primaryWords
     * before the image request.
     */
    public void loadWordList(List<Integer> wordIds, BitmapListener listener) {
        this.listener = listener;
        List<Integer> loadIds = new ArrayList<>(wordIds.size());
        for (int i = 0; i < wordIds.size(); i++) {
            loadIds.add(primaryWords.get(wordIds.get(i).intValue()));
        }
        loadImages(loadIds);
    }

    /**
     * Only maybePlaySound reads this flag.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public void onTick(int total) {
    }

    /**
     * Reuses the stored seed unless it is negative (the Options default is -1) or forceNew is set.
     * A new seed is the clock in milliseconds modulo 8388607, which puts it in 0..8388606; a clock
     * of 1,000,000,000 gives 1,755,767. The new seed is saved so the same sequence can be rebuilt.
     */
    Random createRandom(boolean forceNew) {
        int seed = getSeed();
        Log.i("GameModel", "createRandomSeed >> seed = " + seed);
        if (seed < 0 || forceNew) {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(new Date());
            seed = (int) (calendar.getTimeInMillis() % 8388607L);
            Log.i("GameModel", "createRandomSeed >> new seed = " + seed);
            saveSeed(seed);
        }
        return new Random(seed);
    }

    /**
     * Removes by index, so only the first match goes. addListener keeps entries unique.
     */
    public final void removeListener(WordListener callback) {
        int index = callbacks.indexOf(callback);
        if (index >= 0) {
            callbacks.remove(index);
        }
    }

    public int getSeed() {
        return this.options.seed;
    }

    /**
     * Only the side effect matters here: a fresh seed is stored in options, and the Random is
     * dropped.
     */
    public void reseed() {
        this.createRandom(true);
    }

    /**
     * Empties the image cache but keeps the loader, so later loadWords calls can fetch images
     * again.
     */
    public void releaseImages() {
        if (imageLoader != null) {
            imageLoader.clearCache();
        }
    }

    /**
     * Runs once, guarded by released. Listeners are removed from the end backwards, so each index
     * stays valid while the list shrinks.
     */
    public void destroy() {
        if (!released) {
            released = true;
            for (int i = callbacks.size() - 1; i >= 0; i--) {
                removeListener(callbacks.get(i));
            }
            listener = null;
            if (options.imageEnabled) {
                wordImageIds.clear();
                if (imageLoader != null) {
                    imageLoader.load(null);
                }
                imageLoader = null;
            }
            if (options.soundEnabled) {
                soundLoader.release();
                soundLoader = null;
                SoundPlayer.release();
            }
            // words is cleared in place, so any holder of the same list sees it emptied.
            if (words != null) {
                words.clear();
            }
            if (stats != null) {
                stats.clear();
            }
            if (phonemes != null) {
                phonemes.release();
            }
        }
    }

    /**
     * Null ids leave secondaryWords null. onLoadingWordsFinished always passes null, while
     * loadEmpty passes an empty list.
     */
    public void onSoundsLoaded(List<Integer> ids) {
        if (tasks.containsKey(LoadStep.LOAD_WORD_SOUND_FILES)) {
            tasks.get(LoadStep.LOAD_WORD_SOUND_FILES).setResult(ids);
            tasks.get(LoadStep.LOAD_WORD_SOUND_FILES).state = BackgroundTask.Status.FINISHED;
        }
        if (ids != null) {
            secondaryWords = new WordEntry.WordMap<>(words, ids, false);
        } else {
            secondaryWords = null;
        }
        checkComplete();
    }

    /**
     * registerTasks must come first, because callbacks look up their step in tasks, and
     * onLoadingWordsFinished reads the words step without a check. setLevels and setWordId take
     * effect only if called before this.
     */
    public void start() {
        startTime = System.currentTimeMillis();
        registerTasks();
        if (cached) {
            AppComponents.getInstance().getDatabase().loadWords(options.sourceId, getWispType(), this);
        } else {
            WordEntry.WordUtils.loadWordsWithParent(this, options.sourceId, false, wordId);
        }
        if (options.statsEnabled && !cached) {
            AppComponents.getInstance().getDatabase().loadWordStats(options.sourceId, this);
        }
        if (options.phonemesEnabled) {
            PhonemeData.load(this);
        }
    }

    @Override
    public void onException(Exception e) {
        exception = e;
        if (callbacks != null) {
            for (WordListener callback : callbacks) {
                callback.onDone(false);
            }
        }
        if (e != null) {
            e.printStackTrace();
        }
    }

    /**
     * The words step is always registered, and every other step only when its feature is on.
     * Calling this again replaces each task with a fresh PENDING one.
     */
    void registerTasks() {
        LoadTask task = new LoadTask(LoadStep.QUERY_DB_FOR_WORDS);
        tasks.put(LoadStep.QUERY_DB_FOR_WORDS, task);
        if (options.soundEnabled) {
            task = new LoadTask(LoadStep.LOAD_WORD_SOUND_FILES);
            tasks.put(LoadStep.LOAD_WORD_SOUND_FILES, task);
        }
        if (options.imageEnabled) {
            task = new LoadTask(LoadStep.LOAD_WORD_IMAGE_FILES);
            tasks.put(LoadStep.LOAD_WORD_IMAGE_FILES, task);
        }
        if (options.statsEnabled) {
            task = new LoadTask(LoadStep.QUERY_DB_FOR_WORDSTATS);
            tasks.put(LoadStep.QUERY_DB_FOR_WORDSTATS, task);
        }
        if (options.phonemesEnabled) {
            task = new LoadTask(LoadStep.PARSE_PHONEMES);
            tasks.put(LoadStep.PARSE_PHONEMES, task);
        }
        if (options.favoritesEnabled) {
            task = new LoadTask(LoadStep.LOAD_FAVORITE_STATUS);
            tasks.put(LoadStep.LOAD_FAVORITE_STATUS, task);
        }
    }

    /**
     * Extended sources only save, without the flag. Otherwise stats are refreshed, the game-wide
     * result is created if missing, and a new best for the current level is recorded. With a best
     * of 40, a total of 45 stores 45, saves progress with the flag and updates achievements. A
     * total of 40 or less only saves.
     */
    void updateStats(int total) {
        if (WordEntry.WordUtils.isExtendedId(options.sourceId)) {
            saveStats(false);
        } else {
            AppComponents.getInstance().getDatabase().refreshStats(stats);
            int id = getWispType().ordinal();
            GameResult stat = stats.get(id);
            if (stat == null) {
                stat = new GameResult(id, options.sourceId);
                stats.put(id, stat);
            }
            int level = AppComponents.getInstance().getSettings().getLevel();
            if (stat.getBestScore(level) >= total) {
                saveStats(false);
            } else {
                stat.setBestScore(total, level);
                AppComponents.getInstance().getProgressStats().save(stat);
                saveStats(true);
                AppComponents.getInstance().getAchievementsManager().updateWordAchievements(AppComponents.getInstance().getDatabase().getSummary());
                AppComponents.getInstance().getAchievementsManager().updateAchievementsForResult(options.sourceId, getWispType(), AppComponents.getInstance().getSettings().getLevel());
                AppComponents.getInstance().getAchievementsManager().submitPendingUpdates();
            }
        }
    }

    public Exception getException() {
        return exception;
    }

    public interface BitmapListener {
        void onBitmap(int index, Bitmap bitmap);
    }

    /**
     * onProgressValue receives the averaged step progress. onDone(true) comes once after all steps
     * finish, and onDone(false) comes on each exception.
     */
    public interface WordListener {
        void onProgressValue(int value);

        void onDone(boolean success);
    }

    /**
     * CACHE_FEW creates the image loader in the constructor and requests images around the shown
     * word on demand. CACHE_ALL creates it once the words are known, sized for all of them, and
     * requests every image up front.
     */
    public enum CacheMode {
        CACHE_FEW,
        CACHE_ALL
    }

    /**
     * Public and mutable. The builder hands out this same instance, and the model writes the seed
     * back into it.
     */
    public static final class Options {
        public Context context;
        public CacheMode mode;
        public int sourceId = 0;
        public boolean soundEnabled = false;
        public boolean imageEnabled = false;
        public boolean statsEnabled = false;
        public boolean phonemesEnabled = false;
        public ResourceManager imageManager = null;
        public ResourceManager soundManager = null;
        public int cacheSize = 0;
        public int cacheLimit = 0;
        public boolean stripParens = false;
        public boolean prepareWords = false;
        public int seed = -1;
        public boolean includeAlt = false;
        public boolean cacheFavorites = false;
        public boolean forceReload = false;
        public boolean favoritesEnabled = false;

        public static final class Builder {
            private final Options options = new Options();
            /**
             * Must be set through setWispManager before enableSound or enableImages, which
             * otherwise throw IllegalStateException.
             */
            private GameConfig wispManager;

            public Builder(Context context) {
                options.context = context;
                wispManager = null;
            }

            public Builder enableSound() {
                if (wispManager == null) {
                    throw new IllegalStateException("setWISPManager() not called");
                }
                options.soundEnabled = true;
                options.soundManager = wispManager.getResourceManager(Constants.Channel.SOUND);
                return this;
            }

            public Builder setSeed(int seed) {
                options.seed = seed;
                return this;
            }

            public Builder setSourceAndSort(int sourceId, boolean prepareWords) {
                options.sourceId = sourceId;
                options.prepareWords = prepareWords;
                return this;
            }

            public Builder enableImages(CacheMode mode, int cacheSize, int cacheLimit) {
                if (wispManager == null) {
                    throw new IllegalStateException("setWISPManager() not called");
                }
                options.imageEnabled = true;
                options.imageManager = wispManager.getResourceManager(Constants.Channel.IMAGE);
                options.mode = mode;
                options.cacheSize = cacheSize;
                options.cacheLimit = cacheLimit;
                return this;
            }

            /**
             * includeAlt doubles the CACHE_ALL image capacity and is passed to toIdList and the
             * WordMap. It is set before delegating, so it stays set even if enableImages throws.
             */
            public Builder enableImagesSorted(CacheMode mode, int cacheSize, int cacheLimit, boolean includeAlt) {
                options.includeAlt = includeAlt;
                return enableImages(mode, cacheSize, cacheLimit);
            }

            public Builder setWispManager(GameConfig wispManager) {
                if (wispManager == null) {
                    throw new IllegalArgumentException("wispManager cannot be null");
                }
                this.wispManager = wispManager;
                return this;
            }

            public Builder setCacheFavorites(boolean cached) {
                options.cacheFavorites = cached;
                return this;
            }

            public Builder enableFavorites() {
                options.favoritesEnabled = true;
                return this;
            }

            public Builder setForceReload(boolean force) {
                options.forceReload = force;
                return this;
            }

            public Builder enablePhonemes() {
                options.phonemesEnabled = true;
                return this;
            }

            public Builder enableStats() {
                options.statsEnabled = true;
                return this;
            }
            public Builder setStripParens(boolean stripParens) {
                options.stripParens = stripParens;
                return this;
            }

            public Builder self() {
                return this;
            }

            /**
             * Returns the same Options each time, so builder calls made after build() change an
             * object already handed out.
             */
            public Options build() {
                return options;
            }
        }
    }

    /**
     * The declaration order is the order in which allTasksDone checks steps and checkComplete
     * pushes progress.
     */
    public enum LoadStep {
        QUERY_DB_FOR_WORDS,
        LOAD_WORD_SOUND_FILES,
        LOAD_WORD_IMAGE_FILES,
        QUERY_DB_FOR_WORDSTATS,
        PARSE_PHONEMES,
        LOAD_FAVORITE_STATUS
    }

    /**
     * progress starts at 0 and state at PENDING until the matching callback sets them.
     */
    public static class LoadTask<Result> {
        public final LoadStep type;
        public int progress;
        public BackgroundTask.Status state;
        public Result result;

        public LoadTask(LoadStep type) {
            this.type = type;
            this.progress = 0;
            this.state = BackgroundTask.Status.PENDING;
            this.result = null;
        }

        /**
         * The cast is unchecked because of type erasure, so a value of the wrong type is not
         * caught here, only where result is later read as Result.
         */
        @SuppressWarnings("unchecked")
        <PType> void setResult(PType result) {
            this.result = (Result) result;
        }
    }
}
