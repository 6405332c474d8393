// Stand-in for Play Games' Achievement: one achievement's state as the stand-in server last held it.
package com.google.android.gms.games.achievement;

/**
 * Play Games' Achievement also has name, description, total steps and a hidden state, all missing
 * here.
 */
public final class Achievement
{
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String achievementId;
    private final int type;
    private final int state;
    private final int currentSteps;

    Achievement(String achievementId, int type, int state, int currentSteps)
    {
        this.achievementId = achievementId;
        this.type = type;
        this.state = state;
        this.currentSteps = currentSteps;
    }

    public String getAchievementId()
    {
        return achievementId;
    }

    public int getType()
    {
        return type;
    }

    public int getState()
    {
        return state;
    }

    public int getCurrentSteps()
    {
        return currentSteps;
    }
}
