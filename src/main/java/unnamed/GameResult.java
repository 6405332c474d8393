package unnamed;

import android.util.SparseArray;

import java.util.Arrays;

/**
 * A result record. For a word (id = word id) it holds the word's state in each game type and the game that last
 * recorded one. For a game summary (id = GameType ordinal, see WordUtils.isGameId) it holds the game's best
 * score per level (1..3) on its source and the word set the game used.
 */
public class GameResult
{
    /**
     * A word's state in one game; stored by ordinal, so the order is fixed. A word is learned when every game has it
     * correct or legacy (learned before results were kept per game).
     */
    public enum Alphabet
    {
        WSL_NONE,
        WSL_WRONG,
        WSL_CORRECT,
        WSL_LEGACY
    }

    final int id;
    final int sourceId;
    final int wordSet;
    int gameType;
    final Alphabet[] states = new Alphabet[GameType.values().length];
    final int[] bestScores = new int[4];

    public GameResult(int id, int sourceId)
    {
        this(id, sourceId, 0);
    }

    public GameResult(int id, int sourceId, int wordSet)
    {
        this.id = id;
        this.sourceId = sourceId;
        this.wordSet = wordSet;
        gameType = WordEntry.WordUtils.isGameId(id) ? id : GameType.GAMETYPE_INVALID.ordinal();
        Arrays.fill(states, Alphabet.WSL_NONE);
    }

    public GameResult(GameResult copy)
    {
        this(copy.id, copy.sourceId, copy.wordSet);
        gameType = copy.gameType;
        System.arraycopy(copy.states, 0, states, 0, states.length);
        System.arraycopy(copy.bestScores, 0, bestScores, 0, bestScores.length);
    }

    public int getWordId()
    {
        return id;
    }

    public int getGameType()
    {
        return gameType;
    }

    public Alphabet getAlphabet(GameType type)
    {
        return states[type.ordinal()];
    }

    public void setAlphabet(GameType type, Alphabet alphabet)
    {
        states[type.ordinal()] = alphabet;
        gameType = type.ordinal();
    }

    boolean isDone(GameType type)
    {
        return states[type.ordinal()] == Alphabet.WSL_CORRECT || states[type.ordinal()] == Alphabet.WSL_LEGACY;
    }

    public boolean isLearned()
    {
        for (GameType type : GameType.values())
        {
            if (type != GameType.GAMETYPE_INVALID && !isDone(type))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the better state of each game (the later one in Alphabet) and the higher best score of each level.
     * Returns whether anything changed.
     */
    public boolean merge(GameResult other)
    {
        boolean changed = false;
        for (int i = 0; i < states.length; ++i)
        {
            if (other.states[i].ordinal() > states[i].ordinal())
            {
                states[i] = other.states[i];
                changed = true;
            }
        }
        for (int i = 0; i < bestScores.length; ++i)
        {
            if (other.bestScores[i] > bestScores[i])
            {
                bestScores[i] = other.bestScores[i];
                changed = true;
            }
        }
        return changed;
    }

    public int getBestScore(int level)
    {
        return bestScores[level];
    }

    public void setBestScore(int score, int level)
    {
        bestScores[level] = score;
    }

    public interface ResultListener
    {
        void onFetched(SparseArray<GameResult> results);

        void onFetchedForType(int progress);

        void onException(Exception e);
    }

    public interface StatsListener
    {
        void onStatsLoaded(SparseArray<GameResult> stats);

        void onStatsProgress(int progress);

        void onException(Exception e);
    }

    public interface ProgressListener
    {
        void onTick(int total);

        void onFlag(Boolean flag);
    }

    public static class Saver
    {
        /**
         * Puts the word results of a game into the word progress at once, so the summary includes them, then writes
         * them to the user database in the background. The listener then hears the number of words written and the
         * flag as given. Summary records are not written here (ProgressStats.save stores them).
         */
        public static void save(ProgressListener listener, SparseArray<GameResult> stats, boolean flag)
        {
            SparseArray<GameResult> words = new SparseArray<>(stats.size());
            for (int i = 0; i < stats.size(); ++i)
            {
                GameResult result = stats.valueAt(i);
                if (result != null && !WordEntry.WordUtils.isGameId(result.getWordId()))
                {
                    words.put(result.getWordId(), new GameResult(result));
                }
            }
            UserDatabase database = AppComponents.getInstance().getDatabase();
            database.getProgressManager().mergeProgress(words);
            database.writeResults(words, listener, flag);
        }
    }
}
