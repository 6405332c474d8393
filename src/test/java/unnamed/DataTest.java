/*
 * Checks the course database, favourites, the word picker and the review lists on the bundled
 * course data, under Robolectric. Loaders and pickers report through listener callbacks. Result
 * implements all of those listeners and records what was delivered, and await() runs the main
 * looper until Result.done is set or 5 s pass. wordsOfLevel() queries WordDatabase directly and
 * opens and closes it around each query. The expected ids and words come from the bundled data for
 * unit 9.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The course database, favourites, the word picker and the review lists, on the bundled course data.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTest
{
    /**
     * Records what a loader or picker delivered.
     */
    static class Result implements WordEntry.WordsListener, WordPicker.PickerListener, FavoriteManager.FavoriteListener,
            FavoriteManager.SaveListener
    {
        /**
         * Each callback sets this flag, whether it delivers words, a pick, an error or a favourite
         * or save completion. await() stops on the first such delivery.
         */
        boolean done = false;
        List<WordEntry> words;
        SparseIntArray levels;
        WordEntry picked;
        int pickedLevel;
        Exception error;

        @Override
        public void onException(Exception ex)
        {
            error = ex;
            done = true;
        }

        @Override
        public void onLoadingWordsFinished(List<WordEntry> res, SparseIntArray levels)
        {
            words = res;
            this.levels = levels;
            done = true;
        }

        @Override
        public void onLoadingWordsProgress(int wProgress)
        {
        }

        @Override
        public Context getContext()
        {
            return RuntimeEnvironment.getApplication();
        }

        @Override
        public void onError(Exception ex)
        {
            // Picker errors are recorded in the same way as loader exceptions, so result.error
            // covers both.
            onException(ex);
        }

        @Override
        public void onWordPicked(WordEntry wWord, int wLevel)
        {
            picked = wWord;
            pickedLevel = wLevel;
            done = true;
        }

        @Override
        public void onUpdateFavoriteStatusFinished()
        {
            done = true;
        }

        @Override
        public void onSaved()
        {
            done = true;
        }
    }

    private static void await(Result result)
    {
        // Each pass drains the main looper, where deliveries arrive, and yields so loader threads
        // can progress. After 5 s the assertion fails.
        long end = System.currentTimeMillis() + 5000;
        while (!result.done && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue("nothing delivered in time", result.done);
    }

    private static WordEntry entry(int id)
    {
        return AppComponents.getInstance().getCourses().getCurrentCourse().getWordRepository().getWordEntry(id);
    }

    private static List<Pair<WordEntry, Integer>> wordsOfLevel(String language, int level)
    {
        WordDatabase db = WordDatabase.getInstance(null);
        db.open();
        List<Pair<WordEntry, Integer>> words = db.getWordsForLevel(language, "hr", level);
        db.close();
        return words;
    }

    @Test
    public void wordsOfAUnitLoadWithTheirLevels()
    {
        // With the language set to "de", the reading fields carry the German translations, for
        // example "Mutter".
        Prefs.putString("upref-language", "de");
        Result result = new Result();
        // 1101 belongs to another unit: as the priority word it is added to the unit's eight.
        WordEntry.WordUtils.loadWordsWithParent(result, 9, false, 1101);
        await(result);

        // The unit's eight words come first and the priority word 1101 is appended as the ninth.
        // The level counts cover only the eight: 4 at level 1, 2 at level 2 and 2 at level 3.
        assertEquals(9, result.words.size());
        assertEquals(1091, result.words.get(0).id);
        assertEquals("majka", result.words.get(0).word);
        assertEquals("Mutter", result.words.get(0).reading);
        assertEquals("m|a|j|k|a", result.words.get(0).note);
        assertEquals(3, result.words.get(7).level);
        assertEquals(1101, result.words.get(8).id);
        assertEquals(4, result.levels.get(1));
        assertEquals(2, result.levels.get(2));
        assertEquals(2, result.levels.get(3));
    }

    @Test
    public void aFavouriteIsStillSetAfterTheDatabaseIsReopened()
    {
        WordEntry word = entry(1093);
        word.setSelected(true);
        Result updated = new Result();
        AppComponents.getInstance().getDatabase().updateFavoriteStatus(updated, word);
        await(updated);

        // init() rebuilds the components, so the word entries fetched next carry no favourite flag
        // until loadFavoriteStatus() reads it back from the database.
        AppComponents.init((Application) RuntimeEnvironment.getApplication());
        WordEntry again = entry(1093);
        WordEntry other = entry(1094);
        assertFalse(again.isFavorite());
        Result loaded = new Result();
        AppComponents.getInstance().getDatabase().loadFavoriteStatus(loaded, Arrays.asList(again, other));
        // Checked without await(), so loadFavoriteStatus() must deliver before it returns.
        assertTrue(loaded.done);
        assertTrue(again.isFavorite());
        assertFalse(other.isFavorite());
    }

    @Test
    public void aFavouriteTakenBackInAMergeLeavesTheFavourites()
    {
        FavoriteManager favorites = AppComponents.getInstance().getDatabase().getFavoriteManager();
        WordEntry word = entry(1093);
        word.setSelected(true);
        favorites.updateFavorite(null, word);
        // A cloud save's states: 1093 no longer a favourite, 1094 never one.
        SparseArray<FavoriteItem> saved = new SparseArray<>();
        saved.put(1093, new FavoriteItem(1093, word.level, false));
        saved.put(1094, new FavoriteItem(1094, word.level, false));
        // Both saved states are reported as changes, and since both say false, neither word
        // remains among the favourites.
        assertEquals(2, favorites.updateFavorites(saved).size());
        assertNull(favorites.getFavorites().get(1093));
        assertNull(favorites.getFavorites().get(1094));

        favorites.updateFavorite(null, word);
        word.setSelected(false);
        // Applying the list with the word deselected must remove a favourite that was just set
        // again.
        favorites.applyFavorites(Collections.singletonList(word));
        assertNull(favorites.getFavorites().get(1093));
    }

    @Test
    public void thePickerTakesTheLeastSuggestedWordOfTheLanguageAndLevel()
    {
        Prefs.putString("upref-language", "de");
        AppComponents.getInstance().getSettings().setLevel(2);
        // Every level 2 word was suggested once except baka (1095).
        StringBuilder history = new StringBuilder();
        for (Pair<WordEntry, Integer> word : wordsOfLevel("de", 2))
        {
            if (word.first.id != 1095)
            {
                // Each history entry packs a suggestion count of 1 in the high 32 bits above the
                // word id. For 1096 that is 4294967296 + 1096 = 4294968392. Entries are separated
                // by ';'.
                history.append(history.length() == 0 ? "" : ";").append((1L << 32) | word.first.id);
            }
        }
        WordPicker.HistoryPicker picker = new WordPicker.HistoryPicker(history.toString());
        Result result = new Result();
        WordPicker.pick(result, picker);
        await(result);

        assertEquals(1095, result.picked.id);
        assertEquals("Großmutter", result.picked.reading);
        assertEquals(2, result.pickedLevel);
        String stored = picker.getHistory();
        assertTrue(stored.contains(Long.toString((1L << 32) | 1095)));
        // A history string read back into a new picker and written out again must be unchanged.
        assertEquals(stored, new WordPicker.HistoryPicker(stored).getHistory());
    }

    @Test
    public void anEmptyLanguageCodeReachesOnError()
    {
        Prefs.putString("upref-language", "");
        Result result = new Result();
        WordPicker.pick(result, new WordPicker.HistoryPicker(""));
        await(result);

        // An empty language code is rejected through onError() with this message, not by throwing
        // to the caller.
        assertEquals("Invalid user langcode", result.error.getMessage());
    }

    @Test
    public void reviewListsAreCappedByLevelAndToppedUpFromTheParent()
    {
        SparseArray<GameResult> progress = new SparseArray<>();
        for (int id : new int[]{1091, 1092, 1093})
        {
            GameResult result = new GameResult(id, 9);
            // Three unit-9 words are marked wrong in the write-word game. The load returns them
            // plus 1094 from their unit, so the short list is topped up from the parent.
            result.setAlphabet(GameType.GAMETYPE_WRITE_WORD, GameResult.Alphabet.WSL_WRONG);
            progress.put(id, result);
        }
        WordProgressManager manager = new WordProgressManager(progress);
        List<GameResult.Alphabet> wrong = Collections.singletonList(GameResult.Alphabet.WSL_WRONG);
        Result small = new Result();
        manager.loadWords(wrong, GameType.GAMETYPE_WRITE_WORD, small);
        await(small);
        Set<Integer> ids = new HashSet<>();
        for (WordEntry word : small.words)
        {
            ids.add(word.id);
        }
        assertEquals(new HashSet<>(Arrays.asList(1091, 1092, 1093, 1094)), ids);

        // Every English level-1 word is then marked wrong, so far more words qualify. With the
        // level set to 2, the list is capped at 75.
        for (Pair<WordEntry, Integer> word : wordsOfLevel("en", 1))
        {
            GameResult result = new GameResult(word.first.id, word.first.parentId);
            result.setAlphabet(GameType.GAMETYPE_WRITE_WORD, GameResult.Alphabet.WSL_WRONG);
            progress.put(word.first.id, result);
        }
        AppComponents.getInstance().getSettings().setLevel(2);
        Result capped = new Result();
        manager.loadWords(wrong, GameType.GAMETYPE_WRITE_WORD, capped);
        await(capped);
        assertEquals(75, capped.words.size());
    }
}
