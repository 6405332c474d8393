package unnamed;

import java.util.List;

/**
 * Letters of a word, as the write-word game picks its hints.
 */
public class LetterUtils
{
    /**
     * Any Unicode letter, so č, ć, đ, š and ž count.
     */
    public static boolean isLetter(char c)
    {
        return Character.isLetter(c);
    }

    /**
     * Returns 1 when the letter at the last position in positions already stands, ignoring case,
     * at an earlier position in the list, and 0 otherwise. Summed over a growing list, this
     * leaves the count of distinct letters picked.
     */
    public static int countDuplicates(List<Integer> positions, String s)
    {
        int last = positions.size() - 1;
        if (last < 1)
        {
            return 0;
        }
        char letter = Character.toLowerCase(s.charAt(positions.get(last)));
        for (int i = 0; i < last; ++i)
        {
            if (Character.toLowerCase(s.charAt(positions.get(i))) == letter)
            {
                return 1;
            }
        }
        return 0;
    }
}
