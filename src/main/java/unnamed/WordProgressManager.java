/*
 * Keeps each word's GameResult in memory and picks practice words from it. mergeProgress and
 * addMissingProgress fold results from elsewhere into the map. loadProgress and loadWords each
 * start a background task: one filters results by game type, the other finds words whose letter
 * for a game type is among the requested letters and loads them from WordDatabase. Each call to
 * loadWords cancels the task started by the previous call.
 */
package unnamed;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Holds the word id to GameResult map. The tasks receive a copy of the map, taken when they start,
 * so the main thread's merges never change it under them; the GameResult entries are shared.
 */
public class WordProgressManager {

    /**
     * Maps word id to GameResult. The constructor stores the map it is given, and getProgress
     * returns the same object.
     */
    private SparseArray<GameResult> progress;
    /**
     * The last LoadGameWordsTask started, kept so that the next loadWords can cancel it.
     */
    private LoadGameWordsTask runningTask;

    public WordProgressManager(SparseArray<GameResult> progress) {
        this.progress = progress;
    }

    public SparseArray<GameResult> getProgress() {
        return progress;
    }

    /**
     * Words without a result still get a key, mapped to null.
     */
    public SparseArray<GameResult> getProgressForWords(List<WordEntry> words) {
        SparseArray<GameResult> result = new SparseArray<>(words.size());
        for (WordEntry word : words) {
            result.put(word.id, progress.get(word.id));
        }
        return result;
    }

    /**
     * Replaces results wholesale, skipping nulls and results whose word id passes
     * WordUtils.isGameId. It counts words that become learned: one result newly learned
     * plus one already learned adds 1. Statistics are updated even when the count is 0.
     */
    public void mergeProgress(SparseArray<GameResult> newProgress) {
        int newlyLearned = 0;
        for (int i = 0; i < newProgress.size(); ++i) {
            GameResult newResult = newProgress.valueAt(i);
            // Looked up by the key of newProgress, whereas addMissingProgress keys by each
            // result's own word id.
            GameResult oldResult = progress.get(newProgress.keyAt(i));
            if (newResult == null ||
                WordEntry.WordUtils.isGameId(newResult.getWordId())) {
                continue;
            }
            // A result counts only when it turns learned here: it is learned now and was absent or
            // unlearned before.
            if (newResult.isLearned() && (oldResult == null || !oldResult.isLearned())) {
                ++newlyLearned;
            }
            progress.put(newProgress.keyAt(i), newProgress.valueAt(i));
        }
        AppComponents.getInstance().getAchievementsManager().getStatistics().addLearnedWords(newlyLearned);
    }

    public void loadProgress(GameResult.ResultListener listener, int gameType) {
        // The game type travels as the task's single varargs parameter.
        new FetchProgressTask(listener, progress.clone()).execute(gameType);
    }

    public void loadWords(List<GameResult.Alphabet> letters, GameType type, WordEntry.WordsListener listener) {
        // The previous word task is asked to cancel before it is replaced, so the field holds only
        // the latest request.
        if (runningTask != null) {
            runningTask.cancel(true);
        }
        // Packed as the game type's ordinal followed by one ordinal per letter. For example, a
        // type with ordinal 2 and letters with ordinals 0 and 5 give {2, 0, 5}, which
        // doInBackground unpacks with values().
        Integer[] params = new Integer[1 + letters.size()];
        params[0] = type.ordinal();
        for (int i = 1; i < letters.size() + 1; ++i) {
            params[i] = letters.get(i - 1).ordinal();
        }
        runningTask = new LoadGameWordsTask(listener, progress.clone());
        runningTask.execute(params);
    }

    /**
     * Keyed by each result's own word id. Existing entries are merged and reported only when merge
     * returns true. New results are stored as the given objects. Nulls and ids passing
     * isGameId are skipped.
     */
    public List<GameResult> addMissingProgress(SparseArray<GameResult> results) {
        List<GameResult> updated = new ArrayList<>();
        for (int i = 0; i < results.size(); ++i) {
            GameResult newResult = results.valueAt(i);
            if (newResult == null || WordEntry.WordUtils.isGameId(newResult.getWordId())) {
                continue;
            }
            GameResult oldResult = progress.get(newResult.getWordId());
            if (oldResult != null) {
                if (oldResult.merge(newResult)) {
                    updated.add(oldResult);
                }
            } else {
                progress.put(newResult.getWordId(), newResult);
                updated.add(newResult);
            }
        }
        return updated;
    }

    static final class FetchProgressTask extends BackgroundTask<Integer, Integer, SparseArray<GameResult>> {

        private final GameResult.ResultListener listener;
        private final SparseArray<GameResult> progress;

        public FetchProgressTask(GameResult.ResultListener listener, SparseArray<GameResult> progress) {
            this.listener = listener;
            this.progress = progress;
        }

        @Override
        public SparseArray<GameResult> doInBackground(Integer... gameTypeParam) {
            int gameType = gameTypeParam[0];
            publishProgress(10);
            SparseArray<GameResult> result = new SparseArray<>();
            // Each matching result is stored under its own word id as a new GameResult built from
            // it, so the listener receives objects separate from the shared entries.
            for (int i = 0; i < progress.size(); ++i) {
                GameResult wordResult = progress.valueAt(i);
                if (wordResult != null && wordResult.getGameType() == gameType) {
                    result.put(wordResult.getWordId(), new GameResult(wordResult));
                }
            }
            publishProgress(100);
            return result;
        }

        @Override
        public void onPostExecute(SparseArray<GameResult> gameResults) {
            super.onPostExecute(gameResults);
            listener.onFetched(gameResults);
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
            // Passes the published percentage, 10 or 100, to onFetchedForType.
            listener.onFetchedForType(values[0]);
        }
    }

    static class LoadGameWordsTask extends BackgroundTask<Integer, Integer, List<WordEntry>> {

        private final WordEntry.WordsListener listener;
        private final SparseArray<GameResult> progress;

        public LoadGameWordsTask(WordEntry.WordsListener listener, SparseArray<GameResult> progress) {
            this.listener = listener;
            this.progress = progress;
        }

        /**
         * Same table as in FavoriteManager: levels 1 to 3 allow 50, 75 and 100 words, and any
         * other level allows 0.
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

        private static List<WordEntry> selectWords(Set<Integer> words, int maxCount) {
            WordDatabase db = WordDatabase.getInstance(null);
            db.open();

            // Outside all-words mode, filtered is set for both course queries.
            boolean filtered = !AppComponents.getInstance().getSettings().isAllWordsMode();
            List<WordEntry> entries = db.getWords(words, false, filtered, false);

            // top up small selections with words of the same parent
            if (entries.size() > 0 && entries.size() < 4) {
                List<WordEntry> parentWords = db.getWordsByParent(entries.get(0).parentId, false, filtered);
                for (int i = 0; i < parentWords.size() && entries.size() < 4; ++i) {
                    WordEntry word = parentWords.get(i);
                    if (!words.contains(word.id)) {
                        entries.add(word);
                    }
                }
            }

            db.close();

            Random random = new Random();
            // Unlike in FavoriteManager, the list is always shuffled, so the order varies even
            // under the cap. subList then keeps a view of the first maxCount entries.
            AppUtils.shuffleList(entries, random);
            if (entries.size() > maxCount) {
                entries = entries.subList(0, maxCount);
            }
            return entries;
        }

        /**
         * For a specific type, a word qualifies when its letter for that type is one of the
         * requested letters. For vocabulary, it qualifies when its letter for any type other than
         * vocabulary and invalid is among them. Ids go into a set, so each word appears once.
         */
        private Set<Integer> collectWordIds(Set<GameResult.Alphabet> letters, GameType type) {
            Set<Integer> words = new HashSet<>();
            for (int i = 0; i < progress.size(); ++i) {
                GameResult result = progress.valueAt(i);
                // for vocabulary, collect words that match in any other game type
                if (type == GameType.GAMETYPE_VOCABULARY) {
                    boolean found = false;
                    for (int j = 0; j < GameType.values().length; ++j) {
                        GameType otherType = GameType.values()[j];
                        if (otherType == GameType.GAMETYPE_VOCABULARY ||
                            otherType == GameType.GAMETYPE_INVALID) {
                            continue;
                        }
                        GameResult.Alphabet value = result.getAlphabet(GameType.values()[j]);
                        if (letters.contains(value)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        words.add(result.getWordId());
                    }
                } else {
                    GameResult.Alphabet value = result.getAlphabet(type);
                    if (letters.contains(value)) {
                        words.add(result.getWordId());
                    }
                }
            }
            return words;
        }

        @Override
        public List<WordEntry> doInBackground(Integer... params) {
            // Unpacks the parameters built by loadWords: the first is a GameType ordinal and the
            // rest are Alphabet ordinals. The letters are collected into a set, so duplicates
            // collapse.
            GameType type = GameType.values()[params[0]];
            Set<GameResult.Alphabet> letters = new HashSet<>();
            for (int i = 1; i < params.length; ++i) {
                letters.add(GameResult.Alphabet.values()[params[i]]);
            }
            publishProgress(1);
            final int maxWords = countForLevel(AppComponents.getInstance().getSettings().getLevel());
            Set<Integer> words = collectWordIds(letters, type);
            // When no word matches the requested type, the broader vocabulary rule is tried once.
            // For vocabulary itself there is nothing broader to try.
            if (words.isEmpty() && type != GameType.GAMETYPE_VOCABULARY) {
                // fall back to words matching any game type
                words = collectWordIds(letters, GameType.GAMETYPE_VOCABULARY);
            }
            publishProgress(50);
            List<WordEntry> entries = selectWords(words, maxWords);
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
            // tolerates null.
            listener.onLoadingWordsFinished(list, null);
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Forwards the percentages 1, 50 and 100 published in doInBackground.
            listener.onLoadingWordsProgress(values[0]);
        }
    }

}
