package unnamed;

import android.content.Context;
import android.os.Build;

/**
 * What the device's sound output can do for the games.
 */
public class SoundSettings
{
    private static SoundSettings instance;

    public static synchronized void init(Context context)
    {
        if (instance == null)
        {
            instance = new SoundSettings();
        }
    }

    public static SoundSettings getInstance()
    {
        return instance;
    }

    /** Slow playback needs the player's speed setting, there from Android 6 on. */
    public boolean isSlowSoundAvailable()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
