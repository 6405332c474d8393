package unnamed;

/**
 * Turns a level (1 beginner, 2 intermediate, 3 advanced) into a table index.
 */
public class DifficultyUtils
{
    /**
     * Maps levels 1 to 3 onto 0 to 2. Lower values give 0 and higher ones 2, so the result
     * always indexes a three-entry table.
     */
    public static int getDifficultyIndex(int difficulty)
    {
        return Math.max(0, Math.min(2, difficulty - 1));
    }
}
