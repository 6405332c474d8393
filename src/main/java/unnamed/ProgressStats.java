package unnamed;

import android.util.SparseArray;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The games' best scores (0..1000) per game type, source and level, with the word set each game used: read from the
 * user database on first use and written through on save. The category browser's ratings come from them.
 */
public class ProgressStats
{
    private static final int TYPES = GameType.values().length;

    private SparseArray<GameResult> scores;

    private static int key(int type, int sourceId)
    {
        return sourceId * TYPES + type;
    }

    private SparseArray<GameResult> scores()
    {
        if (scores == null)
        {
            scores = new SparseArray<>();
            UserWordsStore store = UserWordsStore.getInstance(null);
            store.open();
            for (GameResult score : store.loadScores())
            {
                scores.put(key(score.id, score.sourceId), score);
            }
            store.close();
        }
        return scores;
    }

    public synchronized int getWordSet(GameType type, int sourceId)
    {
        GameResult score = scores().get(key(type.ordinal(), sourceId));
        return score != null ? score.wordSet : 0;
    }

    /**
     * Stores a game summary record (id = GameType ordinal).
     */
    public synchronized void save(GameResult summary)
    {
        scores().put(key(summary.id, summary.sourceId), new GameResult(summary));
        UserWordsStore store = UserWordsStore.getInstance(null);
        store.open();
        store.saveScore(summary);
        store.close();
    }

    /**
     * Sets the summary's best scores to the stored ones.
     */
    synchronized void refresh(GameResult summary)
    {
        GameResult score = scores().get(key(summary.id, summary.sourceId));
        for (int level = 1; level <= 3; ++level)
        {
            summary.setBestScore(score != null ? score.getBestScore(level) : 0, level);
        }
    }

    public synchronized double getGameScore(GameType type, int parentId, int level)
    {
        GameResult score = scores().get(key(type.ordinal(), parentId));
        return score != null ? score.getBestScore(level) : 0;
    }

    /**
     * A unit's share (0..1) of the full score in all its games at the level.
     */
    public double getProgressL2(int unitId, int level)
    {
        double total = 0;
        for (int type = 1; type < TYPES; ++type)
        {
            total += getGameScore(GameType.values()[type], unitId, level);
        }
        return total / ((TYPES - 1) * 1000.0);
    }

    /**
     * The mean of getProgressL2 over a top category's units.
     */
    public double getProgressL1(int categoryId, int level)
    {
        List<WordEntry> units = AppComponents.getInstance().getCourses().getCurrentCourse().getCategoryLookup()
                .getWords(categoryId, 2, false);
        double total = 0;
        for (WordEntry unit : units)
        {
            total += getProgressL2(unit.id, level);
        }
        return units.isEmpty() ? 0 : total / units.size();
    }

    /** The finished games kept (a best score per game type, source and level) that scored full marks. */
    public int getWins()
    {
        return countGames(true);
    }

    /** The finished games kept that scored less than full marks. */
    public int getLosses()
    {
        return countGames(false);
    }

    private synchronized int countGames(boolean won)
    {
        int count = 0;
        for (int i = 0; i < scores().size(); ++i)
        {
            for (int level = 1; level <= 3; ++level)
            {
                int best = scores().valueAt(i).getBestScore(level);
                if (best > 0 && (best == 1000) == won)
                {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * The unit's scores, or null if it has none.
     */
    public synchronized UserProgress findProgress(int unitId)
    {
        int[][] unitScores = new int[4][TYPES];
        boolean found = false;
        for (int type = 1; type < TYPES; ++type)
        {
            GameResult score = scores().get(key(type, unitId));
            if (score != null)
            {
                found = true;
                for (int level = 1; level <= 3; ++level)
                {
                    unitScores[level][type] = score.getBestScore(level);
                }
            }
        }
        return found ? new UserProgress(unitId, unitScores) : null;
    }

    /**
     * The number of the level's (1..3) words that are open: the user has met them in a game, so they have a result
     * in at least one game type.
     */
    public int getOpenWordCount(int level)
    {
        SparseArray<GameResult> progress = AppComponents.getInstance().getDatabase().getSummary();
        Set<Integer> open = new HashSet<>();
        for (int i = 0; i < progress.size(); ++i)
        {
            for (GameType type : GameType.values())
            {
                if (progress.valueAt(i).getAlphabet(type) != GameResult.Alphabet.WSL_NONE)
                {
                    open.add(progress.keyAt(i));
                    break;
                }
            }
        }
        return countWordsAtLevel(open, level);
    }

    /** How many of the words with these ids are of the level. */
    static int countWordsAtLevel(Set<Integer> ids, int level)
    {
        WordDatabase db = WordDatabase.getInstance(null);
        db.open();
        List<WordEntry> words = db.getWordsByIds(ids, true, false, true);
        db.close();
        int count = 0;
        for (WordEntry word : words)
        {
            if (word.level == level)
            {
                ++count;
            }
        }
        return count;
    }
}
