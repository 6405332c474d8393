package unnamed;

/**
 * A unit's progress: the best score of each game at each level (1..3).
 */
public class UserProgress
{
    private final int unitId;
    private final int[][] scores;

    UserProgress(int unitId, int[][] scores)
    {
        this.unitId = unitId;
        this.scores = scores;
    }

    public int getUnitId()
    {
        return unitId;
    }

    public int getGameProgress(int difficulty, GameType type)
    {
        return scores[difficulty][type.ordinal()];
    }

    /**
     * The number of games with a score at this level.
     */
    public int getProgress(int difficulty)
    {
        int games = 0;
        for (int score : scores[difficulty])
        {
            if (score > 0)
            {
                ++games;
            }
        }
        return games;
    }
}
