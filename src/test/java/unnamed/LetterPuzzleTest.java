/*
 * Checks a LetterPuzzle with two hidden letters: a guess matches the next hidden letter whatever
 * its case but not without its accent, the offered choices take that letter's case, and the HTML
 * shows revealed letters in the given colour and hidden ones as the placeholder.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LetterPuzzleTest
{
    @Test
    public void lettersMatchWithoutCaseAndChoicesFollowTheNextLettersCase()
    {
        // Positions 2 and 0 of "Kuća" hide ć and K; the asserts below expect K, at index 0, to be
        // asked for first although the list names 2 first.
        LetterPuzzle puzzle = new LetterPuzzle("Kuća", "house", new ArrayList<>(Arrays.asList(2, 0)), '_', 0x024df8);
        // Expected in alphabetical order, with Ć between A and K; by code point Ć (U+0106) would
        // come after K.
        puzzle.setLetterChoices(new ArrayList<>(Arrays.asList("k", "ć", "a")));
        // The next hidden letter is a capital: so are the choices.
        assertEquals(Arrays.asList("A", "Ć", "K"), puzzle.getLetterChoices());
        assertTrue(puzzle.matchNextLetter('k'));
        // Once K is found the next hidden letter is the small ć, so the choices turn lower case.
        assertEquals(Arrays.asList("a", "ć", "k"), puzzle.getLetterChoices());
        // 'c' is not 'ć'; a miss reveals nothing, so the HTML still has '_' at index 2.
        assertFalse(puzzle.matchNextLetter('c'));
        // The revealed letter keeps the word's capital K though it was guessed as 'k', and
        // 0x024df8 appears as the colour #024df8.
        assertEquals("<font color=\"#024df8\">K</font>u_a", puzzle.toHtml());
        // A capital 'Ć' matches the small ć, which fills the last hidden letter.
        assertTrue(puzzle.matchNextLetter('Ć'));
        assertTrue(puzzle.isComplete());
    }
}
