/*
 * Drives a paged game shown in a ViewPager, where each round is a page whose fragment a subclass
 * creates through getPageFragment and then registers back by page index. startGame builds the game
 * state once, after setGameId, setSelectedLevels and setStartWordId have been called. attachPager
 * then routes page selection, idle and transform events to the game and to the registered
 * fragments. Listeners and fragments are held through weak references, and dead listener entries
 * are pruned while events are dispatched. Rounds advance through nextRound or a Handler-driven
 * autoplay, and after the last page the game is finished and listeners are told it is over.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import com.funeasylearn.base.ui.components.UserViewPager;
import com.funeasylearn.croatian.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * These methods dereference the game state directly, so they need a successful startGame first:
 * getProgressCount, getTotalCount, isGameOver, resetGame, restartGame and onPageSelected. The page
 * callbacks also need an attached pager.
 */
public abstract class GamePageController<GC extends GameHolder> implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {
    final int unitId;
    private final UserSettings settings;
    final GameConfig gameConfig;
    private final WordEntry levelData;
    /**
     * Weak references, so registering does not keep a listener alive; cleared entries are removed
     * lazily by the dispatch loops.
     */
    private final List<WeakReference<GameEventListener>> listeners;
    /**
     * Keyed by page index; a later registration for the same page replaces the earlier one.
     */
    private final SparseArray<WeakReference<GameFragment<GC>>> pageFragments;
    /**
     * Held weakly; getPager drops this reference once the view has been collected.
     */
    WeakReference<UserViewPager> pager;
    private GC gameState;
    private int gameId;
    private int progressCurrent;
    private int progressTotal;
    private boolean paused;
    private List<Integer> selectedLevels;
    private int startWordId;
    /**
     * Updated from onPageSelected; moveToNextPage counts from this value, not from the pager's own
     * current item.
     */
    private int currentPage;
    private GameStats stats;
    private boolean done;
    /**
     * Autoplay: while it is on, the game moves on by itself, one step AUTO_PLAY_DELAY after the
     * last start or restart (any page change restarts it). A paused game takes no step.
     */
    private static final int AUTO_PLAY_DELAY = 3000;
    /**
     * Created with the no-argument constructor, so autoplay steps run on the looper of the thread
     * that built this controller.
     */
    private final Handler autoPlayHandler = new Handler();
    private boolean autoPlaying;
    /**
     * Reposts itself after each run while autoplay is on, so the three-second cycle keeps going
     * through a pause and steps resume without a restart.
     */
    private final Runnable autoPlayStep = new Runnable() {
        @Override
        public void run() {
            if (!paused) {
                autoPlayNext();
            }
            if (autoPlaying) {
                autoPlayHandler.postDelayed(this, AUTO_PLAY_DELAY);
            }
        }
    };

    GamePageController(int unitId, GameConfig gameConfig) {
        settings = AppComponents.getInstance().getSettings();
        this.unitId = unitId;
        this.gameConfig = gameConfig;
        listeners = new ArrayList<>();
        currentPage = 0;
        pageFragments = new SparseArray<>();
        progressCurrent = 0;
        progressTotal = 0;
        // With no current course the level data stays null, and getLevelData returns null.
        CourseData courseData = AppComponents.getInstance().getCourses().getCurrentCourse();
        if (courseData != null) {
            levelData = courseData.getWordRepository().getWordEntry(unitId);
        } else {
            levelData = null;
        }
        // gameId and startWordId stay -1 until their setters are called.
        gameId = -1;
        selectedLevels = null;
        startWordId = -1;
        paused = false;
    }

    public void setStartWordId(int wordId) {
        startWordId = wordId;
    }

    public void dispatchGameProgress(int page, int pageCount) {
        notifyListenersProgress(page, pageCount);
    }

    public void registerFragment(int page, GameFragment<GC> gameFragment) {
        pageFragments.put(page, new WeakReference<>(gameFragment));
    }

    void onPagerAttached(UserViewPager userViewPager) {
    }

    public final void attachPager(UserViewPager userViewPager, FragmentManager fragmentManager) {
        // Detaches every page-change listener from the previously attached pager, not just this
        // controller.
        if (pager != null && pager.get() != null) {
            pager.get().clearOnPageChangeListeners();
        }
        pager = new WeakReference<>(userViewPager);
        userViewPager.addOnPageChangeListener(this);
        // An existing adapter is kept; if setting a new one throws IllegalStateException, the
        // failure is ignored and attaching continues.
        if (userViewPager.getAdapter() == null) {
            try {
                userViewPager.setAdapter(new GamePagerAdapter(fragmentManager, this));
            } catch (IllegalStateException ignored) {
            }
        }
        // Keeps one page on each side of the current one alive.
        userViewPager.setOffscreenPageLimit(1);
        // Each page's transform is forwarded to its own fragment by transformPage.
        userViewPager.setPageTransformer(false, this);
        onPagerAttached(userViewPager);
    }

    public void addListener(GameEventListener gameEventListener) {
        // Matches by identity against each referent, so adding the same listener twice keeps a
        // single entry.
        boolean listenerExists = false;
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i).get() == gameEventListener) {
                listenerExists = true;
                break;
            }
        }
        if (!listenerExists) {
            listeners.add(new WeakReference<>(gameEventListener));
        }
    }

    public void dispatchDialogMessage(MessageDialogFragment.MessageType messageType, String title, String message) {
        // Removing a dead entry and stepping i back keeps the next entry from being skipped: with
        // [A, dead, B], index 1 is removed, i returns to 0 and the loop goes on at 1, which is now
        // B.
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i).get() != null) {
                listeners.get(i).get().onShowDialogMessage(messageType, title, message);
            } else {
                listeners.remove(i);
                i--;
            }
        }
    }

    private void notifyListenersProgress(int page, int pageCount) {
        for (int i3 = 0; i3 < listeners.size(); i3++) {
            if (listeners.get(i3).get() != null) {
                listeners.get(i3).get().onGameProgress(page, pageCount);
            } else {
                listeners.remove(i3);
                i3--;
            }
        }
    }

    public void setSelectedLevels(List<Integer> list) {
        selectedLevels = list;
    }

    public void setSound(boolean on) {
        if (gameState != null && gameState.gameConfig != null) {
            gameState.gameConfig.setSound(on);
        }
    }

    public boolean startGame(LoadingCallback loadingCallback, int cacheSize, int maxSide) {
        // Runs only once per game; later calls return true without rebuilding. Selected levels and
        // start word must be set before this call, since they are copied into the game config
        // only here.
        if (gameState == null) {
            // Runs before createGame so the subclass can prepare with the given cache size and
            // maximum side.
            initGame(cacheSize, maxSide);
            try {
                // gameId is passed as the seed argument.
                gameState = createGame(loadingCallback.getApplicationContext(), gameId);
                gameState.gameConfig.setSelectedLevels(selectedLevels);
                gameState.gameConfig.setStartWordId(startWordId);
            } catch (Exception ignored) {
                gameState = null;
                return false;
            }
            // Exceptions from loading or configuring are not caught here and reach the caller.
            gameState.load(loadingCallback);
            // The stats are tied to this game instance and handed to it before startGame returns.
            stats = new GameStats(gameState);
            gameState.onConfigure(stats);
        }
        return true;
    }

    public void pause() {
        paused = true;
    }

    protected abstract void initGame(int cacheSize, int maxSide);

    protected abstract GC createGame(Context context, int seed);

    public abstract int getPageCount();

    protected abstract GameFragment<GC> createPageFragment(int page, Bundle args);

    public void setGameId(int i) {
        gameId = i;
    }

    void setProgress(int current, int total) {
        progressCurrent = current;
        progressTotal = total;
    }

    /**
     * Removes only the first matching entry; dead entries are left for the dispatch loops.
     */
    public void removeListener(GameEventListener gameEventListener) {
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i).get() == gameEventListener) {
                listeners.remove(i);
                return;
            }
        }
    }

    public GameFragment<GC> getPageFragment(int page) {
        Bundle bundle = new Bundle();
        // The page index and a true flag go under fixed keys. The same bundle is passed to
        // createPageFragment and then set as the fragment's arguments, replacing any the subclass
        // set itself.
        bundle.putInt("ba0", page);
        bundle.putBoolean("ba1", true);
        GameFragment<GC> fragment = createPageFragment(page, bundle);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void resume() {
        paused = false;
    }

    public GameFragment<GC> getFragment(int page) {
        // Returns null when the page was never registered or its fragment has been collected.
        WeakReference<GameFragment<GC>> ref = pageFragments.get(page);
        if (ref == null || ref.get() == null) {
            return null;
        }
        return ref.get();
    }

    public boolean isPaused() {
        return paused;
    }

    public GameType getGameType() {
        return gameState != null ? gameState.gameConfig.getGameType() : GameType.GAMETYPE_INVALID;
    }

    public int getId() {
        return unitId;
    }

    public WordEntry getLevelData() {
        return levelData;
    }

    public int getCurrentProgress() {
        return gameState == null ? -1 : gameState.getCurrentProgress();
    }

    public List<Integer> getSelectedLevels() {
        if (gameState != null) {
            return gameState.gameConfig.getSelectedLevels();
        }
        return null;
    }

    public int getProgressCount() {
        // Counts the game's word ids only once the game is ready, and returns 0 before that.
        if (gameState.isReady()) {
            return gameState.gameConfig.wordIds.size();
        }
        return 0;
    }

    public int getTotalCount() {
        return gameState.getTotalCount();
    }

    public boolean isGameOver() {
        return gameState.gameOver;
    }

    public void resetGame() {
        resume();
        AppComponents.getInstance().getSoundPlayer().stop();
        gameState.gameConfig.reset();
        // Clearing the registry and all pager listeners, this one included, stops page events from
        // reaching old fragments until attachPager is called again.
        pageFragments.clear();
        if (pager != null && pager.get() != null) {
            pager.get().clearOnPageChangeListeners();
        }
    }

    public GC getGame() {
        return gameState;
    }

    public int getProgressCurrent() {
        return progressCurrent;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // The page is notified only once scrolling has fully stopped.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // Looks up the fragment by the pager's current item, so the pager must still be
            // attached.
            GameFragment<GC> fragment = getFragment(pager.get().getCurrentItem());
            if (fragment != null) {
                fragment.onPageIdle();
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int page) {
        // Stored first, so currentPage matches the selection before the game and the fragment are
        // notified.
        currentPage = page;
        gameState.onPageSelected(pager.get(), page);
        GameFragment<GC> fragment = getFragment(pager.get().getCurrentItem());
        if (fragment != null) {
            fragment.onPageShown();
        }
    }

    public int getProgressTotal() {
        return progressTotal;
    }

    public boolean moveToNextPage() {
        ViewPager pager = getPager();
        // Returns false without a pager or on the last page: with 5 pages and currentPage 4, the
        // test 4 >= 4 stops the move.
        if (pager == null || currentPage >= pager.getAdapter().getCount() - 1) {
            return false;
        }
        // Scrolls smoothly; currentPage itself changes only when the pager reports the selection
        // through onPageSelected.
        pager.setCurrentItem(currentPage + 1, true);
        return true;
    }

    /**
     * Makes two passes over the listeners. Every live one gets onBeforeGameOver, with dead entries
     * pruned; then the game is finished with the current stats; then the remaining live ones get
     * onGameOver.
     */
    public void notifyGameOver() {
        int i = 0;
        while (true) {
            int i2 = i;
            if (i2 < listeners.size()) {
                if (listeners.get(i2).get() != null) {
                    listeners.get(i2).get().onBeforeGameOver();
                } else {
                    listeners.remove(i2);
                    i2--;
                }
                i = i2 + 1;
            } else {
                // Finishing sits between the two passes, so the before-handlers run against the
                // game while it is not yet finished.
                gameState.finish(stats);
                for (int i3 = 0; i3 < listeners.size(); i3++) {
                    if (listeners.get(i3).get() != null) {
                        listeners.get(i3).get().onGameOver();
                    }
                }
                return;
            }
        }
    }

    public GameStats getStats() {
        return stats;
    }

    /** Whether a page of this game was ever left for the next one. */
    public boolean isDone() {
        return done;
    }

    public void markDone() {
        done = true;
    }

    /** The next round (page) of the game, or its end after the last one. */
    public void nextRound() {
        if (!moveToNextPage()) {
            notifyGameOver();
        }
    }

    public void restartGame() {
        resume();
        AppComponents.getInstance().getSoundPlayer().stop();
        // New stats replace the old ones and are given to the restarted game, and then sound is
        // switched off.
        gameState.restart();
        stats = new GameStats(gameState);
        gameState.onConfigure(stats);
        setSound(false);
        ViewPager pager = getPager();
        if (pager != null) {
            PagerAdapter adapter = pager.getAdapter();
            // Dropping and re-setting the adapter makes the pager discard its page views and
            // rebuild them from the adapter, then jump to page 0 without animation.
            pager.removeAllViews();
            pager.setAdapter(null);
            adapter.notifyDataSetChanged();
            pager.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            pager.setCurrentItem(0, false);
            // Called directly so the game and the page-0 fragment get the selection whether or not
            // the pager reports it.
            onPageSelected(0);
        }
    }

    @Override
    public void transformPage(View view, float position) {
        if (pager != null && pager.get() != null) {
            // Pages are identified by an Integer page index stored as the tag of their root_layout
            // view; pages without that tag get no transform.
            View root = view.findViewById(R.id.root_layout);
            if (root != null && root.getTag() != null) {
                GameFragment<GC> fragment = getFragment((Integer) root.getTag());
                if (fragment != null) {
                    fragment.transformPage(view, position);
                }
            }
        }
    }

    public void refreshCurrentPage() {
        if (pager != null && pager.get() != null) {
            int currentItem = pager.get().getCurrentItem();
            GameFragment<GC> fragment = getFragment(currentItem);
            if (fragment != null) {
                // Reruns the selection handling only when the current page's fragment is still
                // registered.
                onPageSelected(currentItem);
            }
        }
    }

    public void refreshFragment() {
        GameFragment<GC> fragment = getFragment(currentPage);
        if (fragment != null && gameState != null) {
            // Uses currentPage rather than the pager, and does nothing before startGame or when
            // that page's fragment is gone.
            gameState.bindFragment(fragment);
        }
    }

    ViewPager getPager() {
        if (pager != null) {
            // A collected pager also clears the field, so later checks see no pager.
            if (pager.get() == null) {
                pager = null;
                return null;
            }
            return pager.get();
        }
        return null;
    }

    public boolean isAutoPlaying() {
        return autoPlaying;
    }

    /** Turns autoplay on, the next step coming a full delay from now. */
    public void restartAutoPlay() {
        autoPlaying = true;
        // Removing any pending step first keeps a single step queued.
        autoPlayHandler.removeCallbacks(autoPlayStep);
        autoPlayHandler.postDelayed(autoPlayStep, AUTO_PLAY_DELAY);
    }

    public void stopAutoPlay() {
        autoPlaying = false;
        autoPlayHandler.removeCallbacks(autoPlayStep);
    }

    /** One autoplay step: the next page, or the end of the game after the last one. */
    void autoPlayNext() {
        if (!moveToNextPage()) {
            // Autoplay stops before game over, so no step is queued after the last page.
            stopAutoPlay();
            notifyGameOver();
        }
    }

    public interface GameEventListener {
        void onGameProgress(int page, int pageCount);

        void onBeforeGameOver();

        void onGameOver();

        void onShowDialogMessage(MessageDialogFragment.MessageType messageType, String title, String message);
    }

    public interface LoadingCallback {
        void onLoadingDataProgress(int progress, int total);

        Context getApplicationContext();

        void onLoadingDataFinished();

        void onLoadingDataException(Exception exc);
    }

    /**
     * Per-game counters; correct answers are kept per page in a sparse array, where a page with no
     * entry reads as 0.
     */
    public static class GameStats {
        private final GameHolder game;
        private final SparseIntArray correctPerPage;
        private int answerCount;
        private int attempts;
        private int maxStreak;
        private int mistakes;
        private long totalTime;

        public GameStats(GameHolder gameHolder) {
            game = gameHolder;
            answerCount = 0;
            attempts = 0;
            totalTime = 0L;
            maxStreak = 0;
            mistakes = 0;
            correctPerPage = new SparseIntArray();
        }

        /**
         * Reads the word-id count from the game's config at the time of the call.
         */
        public int getTotalCount() {
            return game.gameConfig.wordIds.size();
        }

        public int getCorrectCount(int page) {
            return correctPerPage.get(page);
        }

        /**
         * Counts pages with at least one recorded answer: recordAnswer(2) twice and
         * recordAnswer(5) once give 2 solved pages and an answer count of 3.
         */
        public int getSolvedCount() {
            int solved = 0;
            for (int i = 0; i < correctPerPage.size(); i++) {
                if (correctPerPage.valueAt(i) > 0) {
                    solved++;
                }
            }
            return solved;
        }

        public void recordAnswer(int page) {
            correctPerPage.put(page, correctPerPage.get(page) + 1);
            answerCount++;
        }

        public void incrementAttempts() {
            attempts++;
        }

        public void setMaxStreak(int streak) {
            maxStreak = streak;
        }

        public int getMaxStreak() {
            return maxStreak;
        }

        public void setMistakes(int count) {
            mistakes = count;
        }

        public int getMistakes() {
            return mistakes;
        }
    }
}
