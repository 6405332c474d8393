/*
 * Keeps the favorite state of words in memory, keyed by word id, and mirrors changes into
 * UserWordsStore through background tasks. Changes arriving from elsewhere are merged into the
 * map, and each entry that changed is written back. The exception is the constructor's first pass,
 * when initialized is still false. loadWords separately reads a category's favorite ids from the
 * store and turns them into a capped list of selected words for a game. Each store task opens the
 * store, does its one write or read, and closes it again.
 */
package unnamed;

import android.database.SQLException;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class FavoriteManager {

    /**
     * Maps word id to FavoriteItem. Entries are removed when they turn non-favorite, except
     * through updateFavorite, which only clears the flag.
     */
    private SparseArray<FavoriteItem> favorites = new SparseArray<>();
    /**
     * False while the constructor runs, so the first applyFavorites fills the map without writing
     * back to the store.
     */
    private boolean initialized = false;

    public FavoriteManager(List<WordEntry> words) {
        applyFavorites(words);
        initialized = true;
    }

    public static void loadWords(WordEntry.WordsListener listener, int categoryId) {
        new LoadWordsTask(listener, categoryId).execute();
    }

    public SparseArray<FavoriteItem> getFavorites() {
        return favorites;
    }

    /**
     * Merges items from elsewhere and returns those that changed local state. Unknown items are
     * reported whether or not they are favorites, but are kept only when they are. Known items
     * turning non-favorite are removed and reported, and known items that are still favorites are
     * ignored. For example, local {7} and incoming {7 off, 9 on, 11 off} return 7, 9 and 11 and
     * leave {9}.
     */
    public List<FavoriteItem> updateFavorites(SparseArray<FavoriteItem> favorites) {
        List<FavoriteItem> favoritesUpdated = new ArrayList<>();
        if (favorites == null) {
            return favoritesUpdated;
        }
        for (int i = 0; i < favorites.size(); i++) {
            FavoriteItem item = favorites.valueAt(i);
            FavoriteItem got = this.favorites.get(item.getWordId());
            if (got == null) {
                if (item.isFavorite()) {
                    this.favorites.put(item.getWordId(), item);
                }
                favoritesUpdated.add(item);
            } else if (!item.isFavorite()) {
                got.setFavorite(false);
                this.favorites.remove(got.getWordId());
                favoritesUpdated.add(got);
            }
        }
        if (initialized) {
            for (FavoriteItem item : favoritesUpdated) {
                // This entry exists only to carry id, level and selection into the store write.
                WordEntry fake = new WordEntry(item.getWordId(), 0, "", "", item.getLevel(), false, true);
                fake.setSelected(item.isFavorite());
                // Starts one write task per changed item, with no listener, so any failure only
                // prints a stack trace.
                new UpdateFavoriteTask(null).execute(fake);
            }
        }
        return favoritesUpdated;

    }

    /**
     * The listener must not be null, because onSaved is called on it unchecked when the task ends.
     */
    public void saveWords(SaveListener listener, List<WordEntry> words) {
        SaveWordsTask task = new SaveWordsTask(listener);
        WordEntry[] params = new WordEntry[words.size()];
        for (int i = 0; i < words.size(); i++) {
            params[i] = words.get(i);
        }
        task.execute(params);
    }

    public void updateFavorite(FavoriteListener listener, WordEntry word) {
        // Unlike applyFavorites, this keeps a deselected word in the map with its flag cleared.
        FavoriteItem state = favorites.get(word.id);
        if (state == null) {
            favorites.put(word.id, new FavoriteItem(word.id, word.level, word.getSelected()));
        } else {
            state.setFavorite(word.getSelected());
        }
        new UpdateFavoriteTask(listener).execute(word);
    }

    /**
     * Unknown words are added with their current selection, whether selected or not. Known words
     * that are no longer selected are removed, and known selected words are left as they are. Only
     * the added or removed words are written, and only after construction.
     */
    public void applyFavorites(List<WordEntry> words) {
        if (words == null) {
            return;
        }
        List<WordEntry> updated = new ArrayList<>();
        for (WordEntry word : words) {
            FavoriteItem got = favorites.get(word.id);
            if (got == null) {
                FavoriteItem state = new FavoriteItem(word.id, word.level, word.getSelected());
                favorites.put(word.id, state);
                updated.add(word);
            } else if (!word.getSelected()) {
                favorites.remove(word.id);
                updated.add(word);
            }
        }
        if (initialized) {
            for (WordEntry word : updated) {
                new UpdateFavoriteTask(null).execute(word);
            }
        }
    }

    static final class UpdateFavoriteTask extends BackgroundTask<WordEntry, Integer, Boolean> {

        private final FavoriteListener listener;

        public UpdateFavoriteTask(FavoriteListener listener) {
            this.listener = listener;
        }

        @Override
        public Boolean doInBackground(WordEntry... wordList) {
            // Only the first word is written; any further arguments are ignored.
            WordEntry word = wordList[0];
            UserWordsStore store = UserWordsStore.getInstance(null);
            publishProgress(10);
            try {
                store.open();
                store.updateWord(word);
            } catch (SQLException e) {
                // just ignore
            } finally {
                store.close();
            }
            publishProgress(100);
            // Returns the word's selection flag, not whether the write succeeded, since
            // SQLException is swallowed above.
            return word.getSelected();
        }

        @Override
        public void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            if (listener != null) {
                listener.onUpdateFavoriteStatusFinished();
            }
        }

        @Override
        public void onFailed(Exception e) {
            super.onFailed(e);
            if (listener != null) {
                listener.onException(e);
            } else {
                e.printStackTrace();
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    static final class SaveWordsTask extends BackgroundTask<WordEntry, Integer, List<WordEntry>> {

        private final SaveListener listener;

        public SaveWordsTask(SaveListener listener) {
            this.listener = listener;
        }

        @Override
        public List<WordEntry> doInBackground(WordEntry... words) {
            UserWordsStore store = UserWordsStore.getInstance(null);
            // Copies the varargs array into a list for the store's saveWords.
            List<WordEntry> list = new ArrayList<>(words.length);
            Collections.addAll(list, words);
            publishProgress(10);
            try {
                store.open();
                store.saveWords(list);
            } catch (SQLException e) {
                // just ignore
            } finally {
                store.close();
            }
            publishProgress(100);
            return list;
        }

        @Override
        public void onFailed(Exception e) {
            super.onFailed(e);
            if (listener != null) {
                listener.onException(e);
            } else {
                e.printStackTrace();
            }
        }

        @Override
        public void onPostExecute(List<WordEntry> list) {
            super.onPostExecute(list);
            listener.onSaved();
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    static class LoadWordsTask extends BackgroundTask<Integer, Integer, List<WordEntry>> {

        private final WordEntry.WordsListener listener;
        private final int categoryId;

        public LoadWordsTask(WordEntry.WordsListener listener, int categoryId) {
            this.listener = listener;
            this.categoryId = categoryId;
        }

        /**
         * Loads the given ids from WordDatabase and marks them all selected. If 1 to 3 words come
         * back, it adds words sharing the first entry's parent until there are 4, skipping ids
         * already asked for. Those additions stay unselected, because the marking loop has already
         * run. For example, 2 favorites and a parent of 6 words give 4 entries. Lists longer than
         * maxCount are shuffled and cut.
         */
        private static List<WordEntry> selectWords(Set<Integer> words, int maxCount) {
            WordDatabase db = WordDatabase.getInstance(null);
            db.open();

            List<WordEntry> entries = db.getWords(words, false, false, true);
            for (WordEntry word : entries) {
                word.setSelected(true);
            }

            // top up small selections with words of the same parent
            if (entries.size() > 0 && entries.size() < 4) {
                List<WordEntry> parentWords = db.getWordsByParent(entries.get(0).parentId, false, false);
                for (int i = 0; i < parentWords.size() && entries.size() < 4; ++i) {
                    WordEntry word = parentWords.get(i);
                    if (!words.contains(word.id)) {
                        entries.add(word);
                    }
                }
            }

            db.close();
            if (entries.size() > maxCount) {
                Random random = new Random();
                AppUtils.shuffleList(entries, random);
                // subList returns a view over the shuffled list rather than a new list.
                entries = entries.subList(0, maxCount);
            }
            return entries;
        }

        private Set<Integer> getFavoriteIds(int categoryId) {
            Set<Integer> words = new HashSet<>();

            UserWordsStore store = UserWordsStore.getInstance(null);
            store.open();
            List<Integer> favoriteIds = store.getFavoriteIds(categoryId);
            store.close();

            words.addAll(favoriteIds);

            return words;
        }

        /**
         * Levels 1, 2 and 3 allow 50, 75 and 100 words. Any other level gives 0, and selectWords
         * then cuts every non-empty list down to nothing.
         */
        private static int countForLevel(int level) {
            int max = 0;
            switch (level) {
                case 1:
                    max = 50;
                    break;
                case 2:
                    max = 75;
                    break;
                case 3:
                    max = 100;
                    break;
            }
            return max;
        }

        @Override
        public List<WordEntry> doInBackground(Integer... params) {
            publishProgress(1);
            final int maxWords = countForLevel(AppComponents.getInstance().getSettings().getLevel());
            // Favorite ids are read first; 50% progress is reported between the store read and the
            // word query.
            Set<Integer> favoriteIds = getFavoriteIds(categoryId);
            publishProgress(50);
            List<WordEntry> entries = selectWords(favoriteIds, maxWords);
            publishProgress(100);
            return entries;
        }

        @Override
        public void onFailed(Exception e) {
            super.onFailed(e);
            if (listener != null) {
                listener.onException(e);
            }
        }

        @Override
        public void onPostExecute(List<WordEntry> list) {
            super.onPostExecute(list);
            // The listener is called unchecked here and in onProgressUpdate, while onFailed
            // tolerates null, so callers are expected to pass one.
            listener.onLoadingWordsFinished(list, null);
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Forwards the percentages 1, 50 and 100 published in doInBackground.
            listener.onLoadingWordsProgress(values[0]);
        }
    }

    /**
     * Callback for saveWords, told when the save task ends or fails.
     */
    public interface SaveListener {

        void onSaved();

        void onException(Exception e);

    }

    /**
     * Callback for the single write started by updateFavorite.
     */
    public interface FavoriteListener {

        void onUpdateFavoriteStatusFinished();

        void onException(Exception e);

    }



}
