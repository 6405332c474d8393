// Stand-in for Play Games' AchievementBuffer: the achievements a load returned; emptied on close.
package com.google.android.gms.games.achievement;

import java.util.List;

public final class AchievementBuffer
{
    private final List<Achievement> achievements;

    AchievementBuffer(List<Achievement> achievements)
    {
        this.achievements = achievements;
    }

    public int getCount()
    {
        return achievements.size();
    }

    public Achievement get(int position)
    {
        return achievements.get(position);
    }

    public void close()
    {
        achievements.clear();
    }
}
