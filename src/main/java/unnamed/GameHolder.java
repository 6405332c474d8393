package unnamed;

import android.support.v4.view.ViewPager;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * The state and rules of one game while it runs: it owns the game's model (words, pictures,
 * sounds, results), is driven by its page controller and serves the page fragments. One subclass
 * per game type.
 */
public abstract class GameHolder
{
    final GamePageController<?> pageController;
    final GameConfig gameConfig;
    final GameModel model;
    boolean active;
    boolean gameOver;
    /** Right answers in a row. */
    private int streak;
    /** The words answered in this run; a word's first answer is its result. */
    private final Set<Integer> answeredWords = new HashSet<>();

    protected GameHolder(GamePageController<?> pageController, GameModel model)
    {
        this.pageController = pageController;
        this.gameConfig = pageController.gameConfig;
        this.model = model;
    }

    /**
     * A word's weight in the game's shuffle (AppUtils.weightedShuffle): words already known go
     * further back, words still to learn or answered wrongly come first.
     */
    static int computeWeight(GameResult.Alphabet stat, Random random)
    {
        return stat == GameResult.Alphabet.WSL_CORRECT || stat == GameResult.Alphabet.WSL_LEGACY ? 4 : 0;
    }

    /** The word at a position of the game's order. */
    protected abstract WordEntry getItem(int position);

    /** The number of the game's pages. */
    public int getCount()
    {
        return gameConfig.wordIds.size();
    }

    public int getPageCount()
    {
        return getCount();
    }

    /**
     * Loads the game's words and media; the callback hears the progress and the end. The words are
     * those of the selected levels, the start word (if any) first.
     */
    void load(final GamePageController.LoadingCallback callback)
    {
        model.addListener(new GameModel.WordListener()
        {
            @Override
            public void onProgressValue(int value)
            {
                callback.onLoadingDataProgress(value, 100);
            }

            @Override
            public void onDone(boolean success)
            {
                if (success)
                {
                    fillIds();
                    active = true;
                    callback.onLoadingDataFinished();
                }
                else
                {
                    callback.onLoadingDataException(model.getException());
                }
            }
        });
        model.setWordId(gameConfig.getStartWordId());
        model.setLevels(gameConfig.getSelectedLevels());
        model.start();
    }

    /** The ids of the game's words: one page each, whatever the pages' order. */
    private void fillIds()
    {
        gameConfig.wordIds.clear();
        for (WordEntry word : model.words)
        {
            gameConfig.wordIds.add(word.id);
        }
    }

    boolean isReady()
    {
        return model.finished;
    }

    int getTotalCount()
    {
        return gameConfig.wordIds.size();
    }

    /** The words reached so far in this run. */
    int getCurrentProgress()
    {
        return pageController.getStats() == null ? 0 : pageController.getStats().getSolvedCount();
    }

    void onPageSelected(ViewPager pager, int page)
    {
        onPageChanged(pager, page);
    }

    /** A page of the game's pager was selected. */
    public void onPageChanged(ViewPager pager, int page)
    {
    }

    void bindFragment(GameFragment<?> fragment)
    {
        onItemChanged(fragment);
    }

    /** The page shown by the fragment is to be shown again from the game's state. */
    public void onItemChanged(GameFragment fragment)
    {
    }

    /** The word of the page on screen. */
    public WordEntry getCurrentItem()
    {
        ViewPager pager = pageController.getPager();
        return getItem(pager == null ? 0 : pager.getCurrentItem());
    }

    /**
     * The game is over: the run's score (0..1000) is saved; it becomes the level's best score when
     * it is higher than the best so far.
     */
    void finish(GamePageController.GameStats stats)
    {
        gameOver = true;
        model.updateStats(getScore(stats));
    }

    /** The share of the words reached (solved), less one word for each mistake, 0..1000. */
    protected int getScore(GamePageController.GameStats stats)
    {
        int total = stats.getTotalCount();
        return total == 0 ? 0 : Math.max(0, Math.min(stats.getSolvedCount(), total) - stats.getMistakes()) * 1000 / total;
    }

    /** The same words again in a new order; the pages start over. */
    void restart()
    {
        gameOver = false;
        model.reseed();
        model.onComplete();
        fillIds();
        for (int i = 0; i < pageController.getPageCount(); i++)
        {
            GameFragment<?> fragment = pageController.getFragment(i);
            if (fragment != null)
            {
                fragment.reset();
            }
        }
    }

    /** The run's counters, given at each start. */
    public void onConfigure(GamePageController.GameStats stats)
    {
        streak = 0;
        answeredWords.clear();
    }

    /**
     * One answer of the run about a word: a right one lengthens the streak, a wrong one ends it and
     * counts as a mistake. The first answer about a word is the word's result in this game.
     */
    void countAnswer(int wordId, boolean right)
    {
        GamePageController.GameStats stats = pageController.getStats();
        stats.incrementAttempts();
        if (right)
        {
            streak++;
            stats.setMaxStreak(Math.max(streak, stats.getMaxStreak()));
        }
        else
        {
            streak = 0;
            stats.setMistakes(stats.getMistakes() + 1);
        }
        if (answeredWords.add(wordId))
        {
            model.updateStat(wordId, right ? GameResult.Alphabet.WSL_CORRECT : GameResult.Alphabet.WSL_WRONG);
        }
    }

    public void setActive(boolean active)
    {
        this.active = active;
        model.setPaused(!active);
    }

    public void release()
    {
        model.destroy();
    }

    /** The word counts as reached (once) in the run's stats. */
    void markReached(int wordId)
    {
        GamePageController.GameStats stats = pageController.getStats();
        int page = gameConfig.wordIds.indexOf(wordId);
        if (stats != null && page >= 0 && stats.getCorrectCount(page) == 0)
        {
            stats.recordAnswer(page);
        }
    }

    /**
     * Plays a word's sound. A word that comes up (shown, or solved) sounds only when the game and
     * the user's setting let it, and counts as reached in the run; any other sound answers the
     * user's own tap and plays even with the sound setting off.
     */
    protected void playSound(int wordId, boolean reached)
    {
        if (reached)
        {
            markReached(wordId);
            if (gameConfig.isSound())
            {
                model.maybePlaySound(wordId, false, false);
            }
        }
        else
        {
            model.maybePlaySound(wordId, true, false);
        }
    }
}
