package unnamed;

import android.util.SparseArray;

import java.util.HashSet;
import java.util.List;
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
        WordDatabase db = WordDatabase.getInstance(null);
        db.open();
        List<WordEntry> words = db.getWordsByIds(learned, true, false, true);
        db.close();
        int count = 0;
        for (WordEntry word : words)
        {
            if (word.level == level)
            {
                ++count;
            }
        }
        return count;
    }
}
