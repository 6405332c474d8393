package unnamed;

import android.content.SharedPreferences;

/**
 * Flowers: one for each word that the user has learned at a level.
 */
public class Flowers
{
    public int getFlowerCount(int level)
    {
        return Prefs.get().getInt("flowers-" + level, 0);
    }

    public void addFlowers(int level, int count)
    {
        SharedPreferences preferences = Prefs.get();
        preferences.edit().putInt("flowers-" + level, getFlowerCount(level) + count).apply();
    }
}
