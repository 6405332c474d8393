/*
 * Picks one word for the user's language and study level, favoring words suggested least often.
 * pick() starts a PickTask with a HistoryPicker; the task reads the settings, loads candidate
 * (word, level) pairs from WordDatabase, lets HistoryPicker.pickWeighted choose one, and reports
 * it to a weakly held PickerListener. HistoryPicker keeps usage as packed longs with the count in
 * the high 32 bits and the id in the low 32, sorted so the least used come first, plus a map from
 * id to list position rebuilt after every change. Each pick raises a count, and getHistory turns
 * the counts into the semicolon-separated string the constructor accepts.
 */
package unnamed;

import android.content.Context;
import android.util.Pair;
import android.util.SparseIntArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Picks a word for the user's language and study level, preferring words that have been
 * suggested least often. The lookup runs in a PickTask; use WordPicker.pick() to start it.
 */
public class WordPicker {
    static class PickTask extends BackgroundTask {
        /**
         * A weak reference lets the listener be released while the task runs; onPicked and onError
         * check for null, but pickWord needs it present to get a Context.
         */
        private final WeakReference<PickerListener> listenerRef;

        public PickTask(PickerListener wListener) {
            listenerRef = new WeakReference<>(wListener);
        }

        /**
         * args[0] is the HistoryPicker given to pick(). A null or empty language code throws
         * before the database opens. When no candidates come back, the result is null and onPicked
         * then skips the listener; progress 100 is sent only on a successful pick.
         */
        public Pair<WordEntry, Integer> pickWord(HistoryPicker... args) {
            final String langCode = AppComponents.getInstance().getSettings().getLanguageCode();
            final int studyLevel = AppComponents.getInstance().getSettings().getLevel();

            if(langCode == null || langCode.isEmpty()) throw new RuntimeException("Invalid user langcode");

            final WordDatabase db = WordDatabase.getInstance(listenerRef.get().getContext());
            db.open();

            final List<Pair<WordEntry, Integer>> wWords =
                    db.getWordsForLevel(langCode, "hr", studyLevel);

            Pair<WordEntry, Integer> picked = null;
            publishProgress(new Integer[]{50});

            if(wWords != null && wWords.size() != 0) {
                picked = args[0].pickWeighted(wWords);
                db.close();
                publishProgress(new Integer[]{100});
            }
            else { db.close(); }

            return picked;
        }

        /**
         * A null pair, meaning no candidates, is passed to the base class but not to the listener.
         */
        public void onPicked(Pair<WordEntry, Integer> wPair) {
            super.onResult(wPair);
            if(listenerRef.get() != null && wPair != null)
                listenerRef.get().onWordPicked(wPair.first, wPair.second);
        }

        public void onPickProgress(Integer... progress) {
            // Progress stays with the base class; PickerListener has no progress callback.
            super.onProgress(progress);
        }

        @Override
        public Object runInBackground(Object[] args) {
            // The cast matches the HistoryPicker[] that pick() passes to execute.
            return pickWord((HistoryPicker[])args);
        }

        @Override
        public void onError(Exception e) {
            super.onError(e);
            // Errors reach the listener only if it has not been released.
            if(listenerRef.get() != null)
                listenerRef.get().onError(e);
        }

        @Override
        public void onResult(Object result) {
            onPicked((Pair<WordEntry, Integer>)result);
        }

        @Override
        public void onProgress(Object[] progress) {
            onPickProgress((Integer[])progress);
        }
    }

    /**
     * history holds packed (count, id) longs in ascending order, so entries sort by count first
     * and id second; positions maps each id to its index in that list.
     */
    public static class HistoryPicker {
        final List<Long> history;
        final SparseIntArray positions;

        /**
         * Sorting must come before rebuildIndex, since positions records indices in the sorted
         * list.
         */
        public HistoryPicker(String wHistory) {
            history = new ArrayList<>();
            loadHistory(wHistory);
            Collections.sort(history);
            positions = new SparseIntArray(history.size());
            rebuildIndex();
        }

        private static int unpackId(long wPacked) {
            // The (int) cast keeps the low 32 bits, which hold the id.
            return (int)(0xffffffff & wPacked);
        }

        /**
         * Example: pack(7, 3) is 3 << 32 | 7 = 12884901895, from which unpackCount gives 3 and
         * unpackId gives 7.
         */
        private static int unpackCount(long wPacked) {
            return (int)((wPacked >> 32) & 0xffffffff);
        }

        private static long pack(int wId, int wUses) {
            return (long)wUses << 32 | wId;
        }

        /**
         * Splits on ';' and parses each non-empty piece as a long. For "5;9", "5" is read, then
         * the search finds no further ';' and "9" runs to the string's end. Null or empty input
         * gives an empty history, and a non-numeric piece throws NumberFormatException.
         */
        private void loadHistory(String wHistory) {
            this.history.clear();
            if(wHistory == null || wHistory.isEmpty()) return;

            int start = 0, end = 0;
            while(start >= 0) {
                end = wHistory.indexOf(';', start + 1);
                String subStr = wHistory.substring(start, end > 0 ? end : wHistory.length());
                if(subStr.length() > 0) {
                    history.add(Long.parseLong(subStr));
                }
                start = end + 1;
                if(end < 0) return;
            }
        }

        /**
         * Inverse of loadHistory: entries joined by ';' with the trailing separator removed, or ""
         * when empty.
         */
        private String toStorageString() {
            if(history.size() == 0) return "";

            StringBuilder sb = new StringBuilder();
            for(Long entry : history) {
                sb.append(entry.toString()).append(';');
            }
            sb.deleteCharAt(sb.length()-1);
            return sb.toString();
        }

        /**
         * If an id appeared twice, the later index overwrites the earlier one.
         */
        private void rebuildIndex() {
            positions.clear();
            for(int i = 0; i < history.size(); ++i) {
                positions.put(unpackId(history.get(i)), i);
            }
        }

        /**
         * A new id starts with one use and an existing one gets its count raised by one; since the
         * count sits in the high bits, the change can move the entry, so the list is re-sorted and
         * reindexed.
         */
        private void recordUse(int wId) {
            final int idx = positions.get(wId, -1);
            if(idx < 0) {
                long entry = pack(wId, 1);
                int insert = 0;
                for(; insert < history.size(); ++insert) {
                    if(entry < history.get(insert)) {
                        break;
                    }
                }
                history.add(insert, entry);
            }
            else {
                int uses = unpackCount(history.get(idx)) + 1;
                history.set(idx, pack(wId, uses));
            }
            Collections.sort(history);
            rebuildIndex();
        }

        /**
         * minUses is the lowest count among the candidates, or 0 if the history is empty or any
         * candidate is absent from it. Candidates with at most minUses uses form the pool for a
         * random choice. For counts A=2, B=1, C=1 the pool is {B, C}; if D has no history, the
         * pool holds only unrecorded words. The chosen word's count is then raised, mutating this
         * picker.
         */
        public Pair<WordEntry, Integer> pickWeighted(List<Pair<WordEntry, Integer>> wPossible) {
            if(wPossible == null || wPossible.size() == 0) return null;

            final Random rand = new Random(System.currentTimeMillis());
            final List<Integer> valid = new ArrayList<>(wPossible.size());
            // With an empty history every candidate counts as zero uses, so all of them qualify.
            int minUses = 0;
            if(history.size() > 0) {
                minUses = Integer.MAX_VALUE;
                for(int i = 0; i < wPossible.size(); ++i) {
                    int idx = positions.get(wPossible.get(i).first.id, -1);
                    if(idx < 0) {
                        minUses = 0;
                        break;
                    }
                    int uses = unpackCount(history.get(idx));
                    if(uses < minUses) {
                        minUses = uses;
                    }
                }
            }
            // Collect the indices of all words used no more than the minimum
            for(int i = 0; i < wPossible.size(); ++i) {
                int idx = positions.get(wPossible.get(i).first.id, -1);
                int uses = (idx >= 0 ? unpackCount(history.get(idx)) : 0);
                if(uses <= minUses) {
                    valid.add(i);
                }
            }

            // Choose at random among the least used words, or among all words if there are none
            Pair<WordEntry, Integer> picked = wPossible.get(valid.size() > 0 ?
                    valid.get(rand.nextInt(valid.size())) : rand.nextInt(wPossible.size()));
            // Recording here means the next pick already sees this word as used once more.
            recordUse(picked.first.id);

            return picked;
        }

        public String getHistory() {
            // Same format the constructor parses, so the counts can be stored and restored.
            return toStorageString();
        }

        @Override
        public String toString() {
            // Gives "{[id,count],[id,count]}" or "{}" when empty; the last comma is replaced by
            // the closing brace.
            StringBuilder sb = new StringBuilder("{");
            for(long entry : history) {
                sb.append('[').append(unpackId(entry)).append(',')
                        .append(unpackCount(entry)).append("],");
            }
            if(sb.length() > 1) {
                sb.replace(sb.length()-1, sb.length(), "}");
            }
            else {
                sb.append("}");
            }
            return sb.toString();
        }
    }

    /**
     * getContext supplies the database context, and onWordPicked receives the level half of the
     * picked pair.
     */
    public interface PickerListener {
        Context getContext();

        void onError(Exception ex);

        void onWordPicked(WordEntry wWord, int wLevel);
    }

    /**
     * wPicker becomes args[0] of pickWord, and its history is changed by the pick.
     */
    public static void pick(PickerListener wListener, HistoryPicker wPicker) {
        PickTask task = new PickTask(wListener);
        task.execute(new HistoryPicker[]{wPicker});
    }
}
