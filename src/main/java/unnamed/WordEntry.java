/*
 * Holds one word record (ids, level, text fields and flags) and groups the helpers that work on
 * lists of such records. The WordUtils load methods build a WordLoader for one of three query
 * types and pass it an Integer triple of main parameter, extended flag as 0 or 1, and a required
 * word id. The loader opens WordDatabase, runs the query, closes it and returns a Pair of words
 * and a level map, then forwards result, progress and errors to a WordsListener. WordMap and
 * toIdList share one extended convention: each word id is followed by a second key at id + 17576.
 */
package unnamed;

import android.support.v4.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Data structure for word entries, with additional constants and utility functions.
 */
public final class WordEntry {
    /**
     * id and level are fixed at construction, while parentId stays writable; equals and hashCode
     * use only id.
     */
    public final int id, level;
    public int parentId;
    public final boolean leaf, flagI;

    /**
     * word can be rewritten in place by stripPrefix, and note is never set by either constructor,
     * so it starts null.
     */
    public String reading, word, note;
    public String prefix;
    public boolean flagJ;

    /**
     * Backs getSelected, setSelected and isFavorite alike, so marking an entry selected also makes
     * it report as a favorite.
     */
    public boolean selected;

    /**
     * Default entry: zero ids and level, null word and reading, both flags false and an empty
     * prefix, so stripPrefix would fail on it until word is set.
     */
    public WordEntry() {
        id = 0;
        parentId = 0;
        word = reading = null;
        level = 0;
        flagI = leaf = false;
        prefix = "";
        flagJ = false;
    }

    /**
     * Argument order is word before reading; prefix starts empty and flagJ false, and note is left
     * null.
     */
    public WordEntry(int wId, int wParent, String wWord, String wReading, int wLevel, boolean wFlagI, boolean wLeaf) {
        id = wId;
        parentId = wParent;
        word = wWord;
        reading = wReading;
        level = wLevel;
        flagI = wFlagI;
        leaf = wLeaf;
        prefix = "";
        flagJ = false;
    }

    public void setSelected(boolean status) {
        this.selected = status;
    }

    public boolean getSelected() {
        return this.selected;
    }

    public boolean isFavorite() {
        return this.selected;
    }

    /**
     * The first entry of Constants.EMPTY_STRINGS, in array order, that begins word wins: it is cut
     * off and kept in prefix. If none matches, word and prefix are unchanged. Because the search
     * stops at the first match, a longer entry listed after a shorter one that it starts with is
     * never used. word must be non-null here.
     */
    public void stripPrefix() {
        // Loop through all possible prefixes and check for occurrence at the beginning of the word
        for(int i = 0; i < Constants.EMPTY_STRINGS.length; ++i) {
            String str = Constants.EMPTY_STRINGS[i];

            if(word.startsWith(str)) {
                word = word.substring(str.length(), word.length());
                prefix = str;
                break;
            }
        }
    }

    @Override
    public boolean equals(Object wOther) {
        // Uses exact class equality rather than instanceof, and compares only id, so two entries
        // with the same id but different text are equal; this agrees with hashCode returning id.
        return (wOther != null && wOther.getClass().equals(getClass()) &&
                ((WordEntry)wOther).id == id);
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        // Prints id, parentId, word, reading, level and flagJ only; note, prefix and the other
        // flags are left out.
        return "{" + id + ", " + parentId + ", " + word + ", " + reading + ", " + level +
                ", " + flagJ + "}";
    }

    /**
     * Maps word ids to values in a sparse array. In extended mode every word takes two
     * consecutive values: one stored under its id and one under id + 17576.
     */
    public static final class WordMap<Value> {
        final SparseArray<Value> map;

        /**
         * In extended mode wValues must hold two values per word: for word i, value i*2 goes under
         * its id and value i*2+1 under id + 17576. For example, word id 5 with values [a, b] gives
         * 5 -> a and 17581 -> b. SparseArray.append still sorts keys that arrive out of order,
         * which happens here because the offset keys interleave with later ids.
         */
        public WordMap(List<WordEntry> wWords, List<Value> wValues, boolean wExtended) {
            map = new SparseArray<>(wWords.size());

            for(int i = 0; i < wWords.size(); ++i) {
                if(wExtended) {
                    map.append(wWords.get(i).id, wValues.get(i*2));
                    map.append(wWords.get(i).id + 17576, wValues.get(i*2+1));
                }
                else {
                    map.append(wWords.get(i).id, wValues.get(i));
                }
            }
        }

        /**
         * SparseArray.indexOfValue matches by reference, so a value that is equal but not the same
         * object is found only by the equals() scan below; -1 means no match.
         */
        public int keyOf(Value wValue) {
            int idx = map.indexOfValue(wValue);
            if(idx < 0) {
                // Fall back to comparing the values with equals()
                for(int i = 0; i < map.size(); ++i) {
                    if(map.valueAt(i).equals(wValue)) {
                        return map.keyAt(i);
                    }
                }
                return -1;
            }
            return map.keyAt(idx);
        }

        /**
         * SparseArray.get already yields null for an unknown key, so null covers both a missing id
         * and any exception raised by the lookup.
         */
        public Value get(int wId) {
            try {
                return map.get(wId);
            }
            catch(Exception ex) {
                return null;
            }
        }

        @Override
        public String toString() {
            // Produces "{ [key,value] [key,value] }" in ascending key order, as SparseArray keeps
            // its keys sorted.
            StringBuilder sb = new StringBuilder("{ ");
            for(int i = 0; i < map.size(); ++i) {
                sb.append("[").append(Integer.toString(map.keyAt(i))).append(",")
                        .append(map.valueAt(i).toString()).append("] ");
            }
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * Utility functions for conversions and related
     * Main WordEntry API.
     */
    public static class WordUtils {
        /**
         * Returns the first non-null entry of the list with the given id, or null.
         */
        public static WordEntry findById(List<WordEntry> wList, int wId) {
            // A null list gives null, null elements are skipped, and the scan is linear.
            if(wList != null) {
                for(WordEntry entry : wList) {
                    if(entry != null && entry.id == wId) {
                        return entry;
                    }
                }
            }
            return null;
        }

        /**
         * Returns a list of word ids in the given words list.
         * If wExtended is set, each id is followed by id + 17576.
         */
        public static List<Integer> toIdList(List<WordEntry> wWords, boolean wExtended) {
            // Capacity is the word count, so in extended mode the list grows to twice that size.
            List<Integer> wIds = new ArrayList<>(wWords.size());
            for(WordEntry entry : wWords) {
                wIds.add(entry.id);
                if(wExtended) {
                    wIds.add(entry.id + 17576);
                }
            }
            return wIds;
        }

        /**
         * Utility wrappers which instantiate the WordLoader and pass them the arguments
         */
        public static void loadWordsInCategory(WordsListener wListener, int wCategory) {
            // The last argument, -1, fills the required-id slot, which only the parent query
            // reads.
            WordLoader loader = new WordLoader(wListener, WordLoader.QueryType.QUERY_WORDS_IN_CATEGORY);
            loader.execute(new Integer[]{wCategory, 0, -1});
        }

        /**
         * The extended flag and required id in this triple are ignored by the nodes-from-root
         * branch.
         */
        public static void loadNodesFromRoot(WordsListener wListener, int wRoot) {
            WordLoader loader = new WordLoader(wListener, WordLoader.QueryType.QUERY_NODES_FROM_ROOT);
            loader.execute(new Integer[]{wRoot, 0, -1});
        }

        /**
         * wPriority lands in the third slot, which queryWords reads as the word id that must
         * appear in the result.
         */
        public static void loadWordsWithParent(WordsListener wListener, int wParent, boolean wExtended, int wPriority) {
            WordLoader loader = new WordLoader(wListener, WordLoader.QueryType.QUERY_WORDS_WITH_PARENT);
            loader.execute(new Integer[]{wParent, wExtended ? 1 : 0, wPriority});
        }

        /**
         * Generic utility methods for validity checks and list querying
         */
        public static boolean isGameId(int id) {
            // Game ids are GameType ordinals, so they lie below the number of GameType values.
            return id < GameType.values().length;
        }

        /**
         * A plain threshold with no upper bound, so any id from 16900 up counts as extended.
         */
        public static boolean isExtendedId(int id) {
            return id >= 16900;
        }

        /**
         * A null list gives null; otherwise a new list keeps the matching entries in their
         * original order and is empty when none match.
         */
        public static List<WordEntry> filterByParent(List<WordEntry> wWords, int wParent) {
            if(wWords == null) return null;
            List<WordEntry> wFiltered = new ArrayList<>();
            for(WordEntry entry : wWords) {
                if(entry.parentId == wParent) {
                    wFiltered.add(entry);
                }
            }
            return wFiltered;
        }

        /**
         * Background task for word(list) queries.
         * Uses an instance of WordsListener to respond back to the caller
         */
        static class WordLoader extends BackgroundTask {
            /**
             * Selects which branch of queryWords runs.
             */
            public enum QueryType {
                QUERY_WORDS_WITH_PARENT,
                QUERY_NODES_FROM_ROOT,
                QUERY_WORDS_IN_CATEGORY
            }

            /**
             * May be null; only onError checks for that, while the result and progress paths call
             * it directly.
             */
            private final WordsListener listener;

            final QueryType queryType;

            public WordLoader(WordsListener wListener, QueryType wQueryType) {
                listener = wListener;
                queryType = wQueryType;
            }

            /**
             * args is {main parameter, extended 0/1, required id}; the filter setting is read once
             * per query. Progress goes 10, then 30 for category queries only, then 100. The parent
             * branch appends the required word if getWordsWithParent left it out, so that list
             * must accept additions, and only this branch fills the level map; the other two
             * return null levels. The category branch joins the lists of each parent in the order
             * getCategoryParentIds returns them.
             */
            public Pair<List<WordEntry>, SparseIntArray> queryWords(Integer... args) {
                final int mainParam = args[0];
                final boolean extended = args[1] != 0;
                final int mainId = args[2];

                final boolean unfiltered = !AppComponents.getInstance().getSettings().isFilterEnabled();

                List<WordEntry> wWords = null;
                SparseIntArray wLevels = null;
                WordDatabase db = WordDatabase.getInstance(null);
                db.open();

                publishProgress(new Integer[]{10});
                if(queryType == QueryType.QUERY_WORDS_WITH_PARENT) {
                    wWords = db.getWordsWithParent(mainParam, extended, unfiltered);

                    // Make sure that the main argument word is within the list
                    if(WordUtils.findById(wWords, mainId) == null) {
                        // getWordsByIds takes a set, so the single missing id is wrapped in one.
                        final Set<Integer> ids = new HashSet<>();
                        ids.add(mainId);
                        wWords.addAll(db.getWordsByIds(ids, extended, false, true));
                    }
                    wLevels = db.getLevels(mainParam);
                }
                else if(queryType == QueryType.QUERY_NODES_FROM_ROOT) {
                    wWords = db.getNodesFromRoot(mainParam);
                }
                else if(queryType == QueryType.QUERY_WORDS_IN_CATEGORY) {
                    wWords = new ArrayList<>();

                    List<Integer> wParents = db.getCategoryParentIds(mainParam);
                    publishProgress(new Integer[]{30});

                    for (int i = 0; i < wParents.size(); ++i) {
                        wWords.addAll(db.getWordsWithParent(wParents.get(i), extended, unfiltered));
                    }
                }
                db.close();

                publishProgress(new Integer[]{100});
                return new Pair<>(wWords, wLevels);
            }

            /**
             * The base class is informed before the listener receives the words and the possibly
             * null level map.
             */
            public void onWordsLoaded(Pair<List<WordEntry>, SparseIntArray> wPair) {
                super.onResult(wPair);
                listener.onLoadingWordsFinished(wPair.first, wPair.second);
            }

            /**
             * Only the first progress value reaches the listener.
             */
            public void publishWordsProgress(Integer... wProgress) {
                super.onProgress(wProgress);
                listener.onLoadingWordsProgress(wProgress[0]);
            }

            @Override
            public Object runInBackground(Object[] args) {
                // execute must be given an Integer[]; the load helpers above always pass one.
                return queryWords((Integer[])args);
            }

            @Override
            public void onResult(Object result) {
                // The result is the Pair built by queryWords.
                onWordsLoaded((Pair<List<WordEntry>, SparseIntArray>)result);
            }

            @Override
            public void onProgress(Object[] progress) {
                // Progress values come from the publishProgress calls in queryWords, which always
                // pass Integer arrays.
                publishWordsProgress((Integer[])progress);
            }

            @Override
            public void onError(Exception e) {
                // With no listener the exception is only printed.
                super.onError(e);
                if(listener != null)
                    listener.onException(e);
                else e.printStackTrace();
            }
        }
    }

    /**
     * Receives results from WordLoader; levels is null except for parent queries.
     */
    public interface WordsListener {
        void onException(Exception ex);

        void onLoadingWordsFinished(List<WordEntry> res, SparseIntArray levels);

        void onLoadingWordsProgress(int wProgress);
    }
}
