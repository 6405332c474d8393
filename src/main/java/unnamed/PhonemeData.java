package unnamed;

import android.content.Context;

/**
 * Loads the phoneme catalog from the course data for a game.
 */
public class PhonemeData
{
    /**
     * Reads the catalog in the background; the listener hears progress and then the game's state,
     * or the exception.
     */
    public static void load(final Listener listener)
    {
        new BackgroundTask<Void, Integer, GameState>()
        {
            @Override
            protected GameState doInBackground(Void... params)
            {
                WordDatabase db = WordDatabase.getInstance(listener.getContext());
                db.open();
                try
                {
                    publishProgress(50);
                    return new GameState(new PhonemeCatalog(db.getPhonemes()));
                }
                finally
                {
                    db.close();
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values)
            {
                listener.onPhonemeProgress(values[0]);
            }

            @Override
            protected void onPostExecute(GameState state)
            {
                listener.onPhonemesLoaded(state);
            }

            @Override
            protected void onFailed(Exception e)
            {
                listener.onException(e);
            }
        }.execute();
    }

    public interface Listener
    {
        Context getContext();

        void onPhonemeProgress(int progress);

        void onPhonemesLoaded(GameState state);

        void onException(Exception e);
    }

    /**
     * What a game holds of the phonemes while it runs.
     */
    public static class GameState
    {
        private PhonemeCatalog catalog;

        GameState(PhonemeCatalog catalog)
        {
            this.catalog = catalog;
        }

        public PhonemeCatalog getCatalog()
        {
            return catalog;
        }

        public void release()
        {
            catalog = null;
        }
    }
}
