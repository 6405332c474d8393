package unnamed;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * What games read and write of the user's words: the favourites (FavoriteManager) and each word's results
 * (WordProgressManager), both read from the user database when this object is made.
 * Sources from 16900 up are lists made of the user's data rather than units:
 * REVIEW_SOURCE + a bit mask of Alphabet ordinals gives the words whose result is in one of those states
 * (WordProgressManager.loadWords), FAVORITES_SOURCE + a category id the favourites in that category
 * (FavoriteManager.loadWords; 0 = every favourite).
 */
public class UserDatabase
{
    public static final int REVIEW_SOURCE = 16900;
    public static final int FAVORITES_SOURCE = 17000;

    private final FavoriteManager favorites;
    private final WordProgressManager progress;

    UserDatabase()
    {
        UserWordsStore store = UserWordsStore.getInstance(null);
        store.open();
        favorites = new FavoriteManager(store.getFavoriteWords());
        progress = new WordProgressManager(store.loadResults());
        store.close();
    }

    FavoriteManager getFavoriteManager()
    {
        return favorites;
    }

    WordProgressManager getProgressManager()
    {
        return progress;
    }

    /**
     * One shuffle weight per word, for lists that load no word stats: the number of games the word is done in, so
     * words still to learn tend to come first.
     */
    public List<Integer> getWordWeights(List<WordEntry> words)
    {
        List<Integer> weights = new ArrayList<>(words.size());
        for (WordEntry word : words)
        {
            GameResult result = progress.getProgress().get(word.id);
            int done = 0;
            for (GameType type : GameType.values())
            {
                if (result != null && type != GameType.GAMETYPE_INVALID && result.isDone(type))
                {
                    ++done;
                }
            }
            weights.add(done);
        }
        return weights;
    }

    /**
     * Marks each word selected when it is a favourite, then calls onSaved.
     */
    public void loadFavoriteStatus(FavoriteManager.SaveListener listener, List<WordEntry> words)
    {
        for (WordEntry word : words)
        {
            FavoriteItem item = favorites.getFavorites().get(word.id);
            word.setSelected(item != null && item.isFavorite());
        }
        listener.onSaved();
    }

    public void updateFavoriteStatus(FavoriteManager.FavoriteListener listener, WordEntry word)
    {
        favorites.updateFavorite(listener, word);
    }

    public void loadWords(int sourceId, GameType type, WordEntry.WordsListener listener)
    {
        if (sourceId >= FAVORITES_SOURCE)
        {
            FavoriteManager.loadWords(listener, sourceId - FAVORITES_SOURCE);
        }
        else
        {
            List<GameResult.Alphabet> letters = new ArrayList<>();
            for (GameResult.Alphabet letter : GameResult.Alphabet.values())
            {
                if (((sourceId - REVIEW_SOURCE) & (1 << letter.ordinal())) != 0)
                {
                    letters.add(letter);
                }
            }
            progress.loadWords(letters, type, listener);
        }
    }

    /**
     * Copies of the stored results of a unit's words, keyed by word id.
     */
    public void loadWordStats(final int sourceId, final GameResult.StatsListener listener)
    {
        new BackgroundTask<Integer, Integer, List<WordEntry>>()
        {
            @Override
            protected List<WordEntry> doInBackground(Integer... params)
            {
                publishProgress(10);
                WordDatabase db = WordDatabase.getInstance(null);
                db.open();
                List<WordEntry> words = db.getWordsWithParent(sourceId, false, true);
                db.close();
                publishProgress(100);
                return words;
            }

            @Override
            protected void onProgressUpdate(Integer... values)
            {
                listener.onStatsProgress(values[0]);
            }

            @Override
            protected void onPostExecute(List<WordEntry> words)
            {
                listener.onStatsLoaded(getWordStats(words));
            }

            @Override
            protected void onFailed(Exception e)
            {
                listener.onException(e);
            }
        }.execute();
    }

    /**
     * Copies of the stored results of the words, keyed by word id.
     */
    SparseArray<GameResult> getWordStats(List<WordEntry> words)
    {
        SparseArray<GameResult> stats = new SparseArray<>(words.size());
        for (WordEntry word : words)
        {
            GameResult result = progress.getProgress().get(word.id);
            if (result != null)
            {
                stats.put(word.id, new GameResult(result));
            }
        }
        return stats;
    }

    /**
     * Sets the best scores of the game summary records among stats to the stored ones.
     */
    public void refreshStats(SparseArray<GameResult> stats)
    {
        for (int i = 0; i < stats.size(); ++i)
        {
            GameResult result = stats.valueAt(i);
            if (result != null && WordEntry.WordUtils.isGameId(result.getWordId()))
            {
                AppComponents.getInstance().getProgressStats().refresh(result);
            }
        }
    }

    /**
     * Every word's results.
     */
    public SparseArray<GameResult> getSummary()
    {
        return progress.getProgress();
    }

    /**
     * Writes word results to the user database in the background; then a listener, if given, hears the number
     * written and the flag.
     */
    void writeResults(final SparseArray<GameResult> results, final GameResult.ProgressListener listener,
            final boolean flag)
    {
        new BackgroundTask<Integer, Integer, Integer>()
        {
            @Override
            protected Integer doInBackground(Integer... params)
            {
                UserWordsStore store = UserWordsStore.getInstance(null);
                store.open();
                store.saveResults(results);
                store.close();
                return results.size();
            }

            @Override
            protected void onPostExecute(Integer total)
            {
                if (listener != null)
                {
                    listener.onTick(total);
                    listener.onFlag(flag);
                }
            }
        }.execute();
    }
}
