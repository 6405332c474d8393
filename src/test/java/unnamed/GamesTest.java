/*
 * Robolectric tests that play the choice, picture-pick, match-words and write-word games through
 * their views, each with one wrong answer, then check the results text, the stored score and the
 * progress bar. startGame keeps the ActivityController so a test can drive the lifecycle itself.
 * page finds the GameFragment whose page index matches the ViewPager's current item, and showPage
 * waits for that page before reading the game's current word. The review test plays the choice
 * game twice, first on unit 9 and then on the review source, to find the word answered wrongly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Wait.waitFor;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.funeasylearn.base.GameActivity;
import com.funeasylearn.croatian.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The choice, picture-pick, match-words and write-word games of a unit, started as the category
 * browser starts them. Unit 9 has 4 words at level 1; each game is played with one mistake.
 */
@RunWith(RobolectricTestRunner.class)
public class GamesTest
{
    /**
     * Kept so a test can pause, stop and destroy the activity itself.
     */
    private ActivityController<GameActivity> screen;
    private GameActivity activity;

    @Before
    public void setUp()
    {
        Prefs.putString("upref-language", "en");
        DataSource.setFileDescriptorTransform((fd, offset) -> Long.toString(offset));
        // Every sound lasts 1000 ms and needs no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private void startGame(GameType type, int unit, int wordId) throws Exception
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra("gameType", type.ordinal())
                .putExtra("unitId", unit)
                .putExtra("wordId", wordId);
        screen = Robolectric.buildActivity(GameActivity.class, intent).setup();
        activity = screen.get();
        // Waits until the current page has a view.
        waitFor(() -> page() != null);
    }

    private int pageIndex()
    {
        return ((ViewPager) activity.findViewById(R.id.vp_game)).getCurrentItem();
    }

    /** The page on screen. */
    @SuppressWarnings("unchecked")
    private <T extends GameFragment<?>> T page()
    {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
        {
            // The pager's fragment manager can hold several pages; only the one with a view and
            // the current page index counts.
            if (fragment instanceof GameFragment && fragment.getView() != null
                    && ((GameFragment<?>) fragment).getPageIndex() == pageIndex())
            {
                return (T) fragment;
            }
        }
        return null;
    }

    /** Waits for the page; the word it asks for. */
    private WordEntry showPage(int page) throws Exception
    {
        waitFor(() -> pageIndex() == page && page() != null);
        // Read once the page is on screen, so the controller's current item is the word that page
        // asks for.
        return AppComponents.getInstance().getCurrentGame().getCurrentItem();
    }

    private static int pageCount()
    {
        return AppComponents.getInstance().getCurrentGame().getPageCount();
    }

    private void assertGameOver(GameType type, int mistakes, int score) throws Exception
    {
        waitFor(() -> activity.findViewById(R.id.l_game_results).getVisibility() == View.VISIBLE);
        String results = ((TextView) activity.findViewById(R.id.tv_game_results)).getText().toString();
        // The expected text is formatted from the mistake count; the results text is the failure
        // message.
        assertTrue(results, results.contains(activity.getString(R.string.game_result_mistakes, mistakes)));
        // Every game here expects 750 after one mistake among its four words.
        assertEquals(score, AppComponents.getInstance().getProgressStats().getGameScore(type, 9, 1), 0);
    }

    /** The progress bar above the game shows progress of max. */
    private void assertProgress(int progress, int max)
    {
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.pb_game);
        assertEquals(max, bar.getMax());
        assertEquals(progress, bar.getProgress());
    }

    /** Plays the choice game on the source, the first word answered wrongly; the words in page order. */
    private List<WordEntry> playChoiceGame(int source) throws Exception
    {
        startGame(GameType.GAMETYPE_CHOOSE_WORD, source, 0);
        assertEquals(4, pageCount());
        // Progress starts at 1 of 4 on the first page.
        assertProgress(1, 4);
        List<WordEntry> words = new ArrayList<>();
        for (int i = 0; i < 4; i++)
        {
            WordEntry word = showPage(i);
            words.add(word);
            List<Button> buttons = ((GameChoiceFragment) page()).choiceButtons;
            // Two choice buttons: right is the one showing the word, wrong the other; if button 0
            // shows the word, right is 0 and wrong is 1.
            Button right = buttons.get(buttons.get(0).getText().toString().equals(word.word) ? 0 : 1);
            Button wrong = buttons.get(buttons.indexOf(right) == 0 ? 1 : 0);
            assertFalse(wrong.getText().toString().equals(word.word));
            if (i == 0)
            {
                // The wrong tap disables that button and keeps the game on page 0 even after 2 s;
                // the right tap then moves on.
                wrong.performClick();
                ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
                assertFalse(wrong.isEnabled());
                assertEquals(0, pageIndex());
            }
            right.performClick();
        }
        return words;
    }

    @Test
    public void choiceGameThenTheReviewEntryHoldsTheWordAnsweredWrongly() throws Exception
    {
        WordEntry wrong = playChoiceGame(9).get(0);
        assertGameOver(GameType.GAMETYPE_CHOOSE_WORD, 1, 750);
        // the browser's review entry: the words whose result is WSL_WRONG
        List<WordEntry> review = playChoiceGame(UserDatabase.REVIEW_SOURCE + 2);
        boolean found = false;
        for (WordEntry word : review)
        {
            found |= word.id == wrong.id;
        }
        assertTrue(found);
    }

    /** Back while a right answer's colour still grows: it ends after the page's view is gone. */
    @Test
    public void leavingTheChoiceGameWhileARightAnswerIsShown() throws Exception
    {
        startGame(GameType.GAMETYPE_CHOOSE_WORD, 9, 0);
        WordEntry word = showPage(0);
        List<Button> buttons = ((GameChoiceFragment) page()).choiceButtons;
        buttons.get(buttons.get(0).getText().toString().equals(word.word) ? 0 : 1).performClick();
        // Back and a full teardown right after the right tap; idling two seconds then runs the
        // pending work with no view, and the test passes if nothing throws.
        activity.findViewById(R.id.ib_game_back).performClick();
        screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void picturePickGame() throws Exception
    {
        startGame(GameType.GAMETYPE_FIND_IMAGE, 9, 0);
        assertEquals(4, pageCount());
        assertProgress(1, 4);
        for (int i = 0; i < 4; i++)
        {
            WordEntry word = showPage(i);
            GameImageFragment page = page();
            assertEquals(word.word, page.guessWordText.getText().toString());
            View right = null;
            View wrong = null;
            // Right is the card showing the word's reading and wrong is the last other card: with
            // the reading on card 3, wrong ends as card 2.
            for (int card = 0; card < 4; card++)
            {
                boolean isWord = page.textViews.get(card).getText().toString().equals(word.reading);
                right = isWord ? page.cardViews.get(card) : right;
                wrong = isWord ? wrong : page.cardViews.get(card);
            }
            if (i == 0)
            {
                wrong.performClick();
                ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
                assertFalse(wrong.isEnabled());
                // Only the wrong card is disabled; the right one stays enabled.
                assertTrue(right.isEnabled());
                assertEquals(0, pageIndex());
            }
            right.performClick();
        }
        assertGameOver(GameType.GAMETYPE_FIND_IMAGE, 1, 750);
    }

    private static List<ToggleButton> buttons(ViewGroup column)
    {
        // Each child is cast to ToggleButton; any other view in the column throws
        // ClassCastException.
        List<ToggleButton> buttons = new ArrayList<>();
        for (int i = 0; i < column.getChildCount(); i++)
        {
            buttons.add((ToggleButton) column.getChildAt(i));
        }
        return buttons;
    }

    @Test
    public void matchWordsGame() throws Exception
    {
        startGame(GameType.GAMETYPE_MATCH_WORDS, 9, 0);
        assertEquals(1, pageCount());
        MatchWordsFragment page = page();
        List<ToggleButton> left = buttons(page.getLeftLayout());
        List<ToggleButton> right = buttons(page.getRightLayout());
        assertEquals(4, left.size());
        // Picks a right button whose tag differs from the first left button's, a mismatched pair
        // that makes the one mistake.
        ToggleButton other = right.get(right.get(0).getTag().equals(left.get(0).getTag()) ? 1 : 0);
        left.get(0).performClick();
        other.performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The mismatched pair stays: both columns still hold 4 buttons.
        assertEquals(4, page.getLeftLayout().getChildCount());
        assertEquals(4, page.getRightLayout().getChildCount());
        for (int i = 0; i < 4; i++)
        {
            ToggleButton word = left.get(i);
            word.performClick();
            // A pair shares a tag, so the right partner is found with findViewWithTag.
            page.getRightLayout().findViewWithTag(word.getTag()).performClick();
            // After pair i, 3 - i pairs remain: 3, 2, 1, 0; at 0 the game ends and the columns are
            // not checked.
            int remaining = 3 - i;
            // the pair has left and the help button is back: the next pair is taken
            waitFor(() -> remaining == 0 || page.getLeftLayout().getChildCount() == remaining
                    && page.getRightLayout().getChildCount() == remaining
                    && page.getView().findViewById(R.id.imageButtonHMW).isEnabled());
            // Progress is i + 1 of 4 after each pair but the last, which brings the results
            // instead.
            if (remaining > 0)
            {
                assertProgress(i + 1, 4);
            }
        }
        assertGameOver(GameType.GAMETYPE_MATCH_WORDS, 1, 750);
    }

    private String title()
    {
        return ((TextView) page().getView().findViewById(R.id.tv_ww_title)).getText().toString();
    }

    /** The different letters hidden in the word on screen. */
    private Set<Character> hiddenLetters(WordEntry word)
    {
        // Takes the word's letter at each '_' of the title, so title and word must have the same
        // length; a letter hidden twice counts once, e.g. s_s_ra for sestra gives e and t.
        Set<Character> letters = new HashSet<>();
        String title = title();
        for (int i = 0; i < title.length(); i++)
        {
            if (title.charAt(i) == '_')
            {
                letters.add(word.word.charAt(i));
            }
        }
        return letters;
    }

    /** The visible letter button showing the letter (or not showing it). */
    private Button letterButton(char letter, boolean showing)
    {
        // Takes the first visible Button among the touchables whose text is the letter when
        // showing is true, or is not the letter when false; none found fails the test.
        ViewGroup root = (ViewGroup) page().getView();
        for (View view : root.getTouchables())
        {
            if (view instanceof Button && view.getVisibility() == View.VISIBLE
                    && ((Button) view).getText().toString().equals(String.valueOf(letter)) == showing)
            {
                return (Button) view;
            }
        }
        throw new AssertionError("no button for " + letter);
    }

    @Test
    public void writeWordGame() throws Exception
    {
        // Unit 9 opened at word 1093.
        startGame(GameType.GAMETYPE_WRITE_WORD, 9, 1093);
        assertEquals(4, pageCount());
        assertProgress(1, 4);
        // played twice: "Play again" starts a run whose pages take letters again
        for (int run = 0; run < 2; run++)
        {
            for (int i = 0; i < 4; i++)
            {
                WordEntry word = showPage(i);
                if (i == 0)
                {
                    // sestra at level 1: min(5, round(6 * 0.4)) different letters hidden
                    assertEquals("sestra", word.word);
                    assertEquals(2, hiddenLetters(word).size());
                    String before = title();
                    // A button not showing the missing letter leaves the title unchanged.
                    letterButton(word.word.charAt(before.indexOf('_')), false).performClick();
                    assertEquals(before, title());
                    // the hint taps the next hidden letter
                    int gap = before.indexOf('_');
                    page().getView().findViewById(R.id.b_ww_hint).performClick();
                    assertEquals(word.word.charAt(gap), title().charAt(gap));
                }
                // Fills the first gap with the button showing its letter until no '_' is left.
                while (title().indexOf('_') >= 0)
                {
                    letterButton(word.word.charAt(title().indexOf('_')), true).performClick();
                }
                assertEquals(word.word, title());
            }
            assertGameOver(GameType.GAMETYPE_WRITE_WORD, 1, 750);
            // The second run expects the same four pages, sestra first, and ends on the same
            // results.
            activity.findViewById(R.id.b_game_restart).performClick();
        }
    }

    @Test
    public void writeWordRules() throws Exception
    {
        // računovođa at level 3: min(7, round(10 * 0.5)) different letters hidden
        AppComponents.getInstance().getSettings().setLevel(3);
        // The level is set before the start, so unit 10 at word 1107 is played at level 3.
        startGame(GameType.GAMETYPE_WRITE_WORD, 10, 1107);
        assertEquals(5, hiddenLetters(showPage(0)).size());
    }
}
