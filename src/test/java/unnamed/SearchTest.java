/*
 * Robolectric tests of the search screen. open() starts SearchActivity, waits for its list adapter
 * and makes one view holder. rows() binds that holder to each position in turn and collects the
 * bound entries, so every test reads the list as the user would see it. The tests check query
 * filtering, locked rows and the vocabulary button.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.funeasylearn.base.ui.search.SearchWordsRecyclerView;
import com.funeasylearn.croatian.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The search screen on the bundled course: 45 category headers and 240 words.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
    private SearchActivity activity;
    private SearchWordsRecyclerView list;
    /**
     * The one holder that rows() rebinds for every position, so it only ever shows the last row
     * bound.
     */
    private SearchAdapter.WordViewHolder holder;

    private SearchAdapter open() throws InterruptedException
    {
        Prefs.putString("upref-language", "en");
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        list = (SearchWordsRecyclerView) activity.findViewById(R.id.rv_search);
        // The adapter appears asynchronously, so the main looper is polled every 20 ms, up to 250
        // times (about 5 s). If it never appears, the cast and createHolder below fail on null.
        for (int i = 0; i < 250 && list.getAdapter() == null; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        SearchAdapter adapter = (SearchAdapter) list.getAdapter();
        // One holder of view type 0 serves every row because bindHolder fills it afresh for each
        // position.
        holder = adapter.createHolder(list, 0);
        return adapter;
    }

    /** The rows the list shows, in order. */
    private List<WordEntry> rows(SearchAdapter adapter)
    {
        List<WordEntry> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
        {
            adapter.bindHolder(holder, i);
            rows.add(holder.item);
        }
        return rows;
    }

    private static boolean matches(WordEntry word, String query)
    {
        // Only the entry is lower-cased, so the query must already be lower case. A row matches if
        // either its word or its reading contains the query.
        return word.word.toLowerCase().contains(query) || word.reading.toLowerCase().contains(query);
    }

    @Test
    public void aTwoLetterQueryKeepsTheMatchesUnderTheirHeadersAndOneLetterShowsAll() throws Exception
    {
        // A new user's trial opens every level, so nothing is locked.
        SearchAdapter adapter = open();
        List<WordEntry> all = rows(adapter);
        assertEquals(45 + 240, all.size());
        int matching = 0;
        for (WordEntry row : all)
        {
            // Counts the word rows matching "ma" in the unfiltered list; this is the number the
            // filtered list must show.
            matching += row.leaf && matches(row, "ma") ? 1 : 0;
        }

        ((EditText) activity.findViewById(R.id.et_search)).setText("ma");
        List<WordEntry> rows = rows(adapter);
        int words = 0;
        for (int i = 0; i < rows.size(); i++)
        {
            WordEntry row = rows.get(i);
            if (row.leaf)
            {
                assertTrue(row.word, matches(row, "ma"));
                words++;
            }
            else
            {
                // Each header must be directly followed by one of its own words, so no empty
                // header survives the filter. A header as the last row fails here with an index
                // error.
                assertEquals(row.id, rows.get(i + 1).parentId);
            }
        }
        assertEquals(matching, words);
        // A count strictly between 0 and 240 shows that the filter both kept and dropped words.
        assertTrue(words > 0 && words < 240);

        ((EditText) activity.findViewById(R.id.et_search)).setText("m");
        // A one-letter query gives back exactly the unfiltered list, compared row by row through
        // WordEntry equality.
        assertEquals(all, rows(adapter));
    }

    @Test
    public void aQueryBeforeALanguageIsChosenFilters() throws Exception
    {
        SearchAdapter adapter = open();
        // The language is cleared after the screen has loaded; a list shorter than 285 rows shows
        // the query still filters.
        Prefs.putString("upref-language", null);
        ((EditText) activity.findViewById(R.id.et_search)).setText("ma");
        assertTrue(rows(adapter).size() < 45 + 240);
    }

    @Test
    public void wordsAboveTheLimitCollapseIntoOneLockedRowThatAsksToUnlock() throws Exception
    {
        // A trial that ended 1 ms after the epoch leaves only level 1 open in this test.
        RuntimeEnvironment.getApplication().getSharedPreferences("billing", Context.MODE_PRIVATE).edit()
                .putLong("trialEnd", 1).commit();
        SearchAdapter adapter = open();
        // Level 1 only: each unit's 4 level-1 words, then one row for its 2 level-2 and one for its 2 level-3 words.
        List<WordEntry> rows = rows(adapter);
        // 45 headers plus 30 units of 6 rows each (4 words and 2 locked rows) makes 225 rows.
        assertEquals(45 + 30 * 6, rows.size());
        // The header of unit 9, whose parent is 8; the next four rows are its level-1 words,
        // ending with 1094.
        int unit = rows.indexOf(new WordEntry(9, 8, null, null, 1, false, false));
        assertEquals(1094, rows.get(unit + 4).id);
        WordEntry locked = rows.get(unit + 5);
        // A locked row's id carries the number of words it hides (here 2), and its level is the
        // level they belong to.
        assertEquals(2, locked.id);
        assertEquals(2, locked.level);
        assertEquals(3, rows.get(unit + 6).level);

        // A query that matches a locked word shows its locked row under the unit's header.
        ((EditText) activity.findViewById(R.id.et_search)).setText("grandm");
        List<WordEntry> filtered = rows(adapter);
        // The row right after unit 9's header is its level-2 locked row, so a match on a hidden
        // word shows the locked row and not the word itself.
        WordEntry lockedMatch = filtered.get(filtered.indexOf(new WordEntry(9, 8, null, null, 1, false, false)) + 1);
        assertEquals(2, lockedMatch.id);
        assertEquals(2, lockedMatch.level);
        ((EditText) activity.findViewById(R.id.et_search)).setText("");

        adapter.bindHolder(holder, unit + 5);
        assertEquals("2 locked words", holder.translationText.getText().toString());
        holder.headerView.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Tapping a locked row finishes the screen with RESULT_OK and asks to unlock that row's
        // level, here 2.
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("unlockLevel", 0));

        // A unit that ends with level-2 words and the next that starts with them: a locked row under each.
        SearchAdapter units = new SearchAdapter(activity, activity,
                Arrays.asList(new WordEntry(8, 0, "A", "A", 1, false, false), new WordEntry(9, 0, "B", "B", 1, false, false)),
                Arrays.asList(new WordEntry(101, 8, "a", "a", 1, false, true), new WordEntry(102, 8, "b", "b", 2, false, true),
                        new WordEntry(103, 9, "c", "c", 2, false, true)), 1);
        // A holder from the new adapter, since rows() binds through the shared holder field.
        holder = units.createHolder(list, 0);
        rows = rows(units);
        // Header 8, word 101, a locked row for 102, header 9, a locked row for 103: five rows.
        assertEquals(5, rows.size());
        assertEquals(1, rows.get(2).id);
        assertEquals(9, rows.get(4).parentId);
        // The locked row under header 9 counts only word 103, so level-2 words of neighbouring
        // units are not merged across the header.
        assertEquals(1, rows.get(4).id);
    }

    @Test
    public void theVocabularyButtonOpensTheGameAtThatWord() throws Exception
    {
        SearchAdapter adapter = open();
        List<WordEntry> rows = rows(adapter);
        int row = rows.indexOf(new WordEntry(1093, 9, null, null, 1, false, true));
        adapter.bindHolder(holder, row);
        // Tapped open (its sound plays), the row stays open when its holder shows another row and comes back.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        holder.headerView.performClick();
        adapter.bindHolder(holder, row + 1);
        adapter.bindHolder(holder, row);
        // Binding another row and then this one again leaves it expanded, so the open state
        // outlives the holder's reuse.
        assertTrue(holder.isExpanded());
        holder.vocabButton.performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.funeasylearn.base.GameActivity", started.getComponent().getClassName());
        assertEquals(GameType.GAMETYPE_VOCABULARY.ordinal(), started.getIntExtra("gameType", -1));
        assertEquals(9, started.getIntExtra("unitId", -1));
        // The started GameActivity gets the vocabulary game type, the word's unit (9) and the word
        // id (1093).
        assertEquals(1093, started.getIntExtra("wordId", -1));
    }
}
