/*
 * Holds one process-wide handle on the private "user_prefs" file; init must run before get or
 * putString, which otherwise meet a null field.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored preferences, one file for all settings.
 */
public class Prefs
{
    private static SharedPreferences preferences;

    public static void init(Context context)
    {
        preferences = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    }

    public static SharedPreferences get()
    {
        return preferences;
    }

    public static void putString(String key, String value)
    {
        // apply writes in the background.
        preferences.edit().putString(key, value).apply();
    }
}
