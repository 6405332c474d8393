package unnamed;

import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

/**
 * Flowers: one for each word that the user has learned at a level, counted from the word progress.
 */
public class Flowers
{
    public int getFlowerCount(int level)
    {
        SparseArray<GameResult> progress = AppComponents.getInstance().getDatabase().getSummary();
        Set<Integer> learned = new HashSet<>();
        for (int i = 0; i < progress.size(); ++i)
        {
            if (progress.valueAt(i).isLearned())
            {
                learned.add(progress.keyAt(i));
            }
        }
        return ProgressStats.countWordsAtLevel(learned, level);
    }
}
