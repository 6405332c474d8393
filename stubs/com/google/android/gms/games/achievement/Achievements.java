// Stand-in for Play Games' Achievements API: the stand-in server's achievements, in memory for the
// process. An achievement exists once it was unlocked or incremented; one that was incremented is
// incremental and counts up to 100 steps (the app sends percent), unlocking at 100. A load returns
// them all, in the order they first appeared.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This stub ignores the client and whether it is connected, and answers every load at once with
 * status OK whatever forceReload says, while Play Games reads its server and can fail.
 */
public class Achievements
{
    public interface LoadAchievementsResult extends Result, Releasable
    {
        AchievementBuffer getAchievements();
    }

    /**
     * Every incremental achievement has 100 steps here; in Play Games each one has its own
     * configured total.
     */
    private static final int TOTAL_STEPS = 100;

    private static final class Entry
    {
        int type = Achievement.TYPE_STANDARD;
        int state = Achievement.STATE_REVEALED;
        int steps;
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();

    private Entry entry(String id)
    {
        Entry entry = entries.get(id);
        if (entry == null)
        {
            entry = new Entry();
            entries.put(id, entry);
        }
        return entry;
    }

    public Intent getAchievementsIntent(GoogleApiClient client)
    {
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }

    public synchronized void unlock(GoogleApiClient client, String id)
    {
        entry(id).state = Achievement.STATE_UNLOCKED;
    }

    public synchronized void increment(GoogleApiClient client, String id, int numSteps)
    {
        Entry entry = entry(id);
        entry.type = Achievement.TYPE_INCREMENTAL;
        entry.steps = Math.min(TOTAL_STEPS, entry.steps + numSteps);
        if (entry.steps == TOTAL_STEPS)
        {
            entry.state = Achievement.STATE_UNLOCKED;
        }
    }

    public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload)
    {
        List<Achievement> list = new ArrayList<>();
        for (Map.Entry<String, Entry> e : entries.entrySet())
        {
            Entry entry = e.getValue();
            list.add(new Achievement(e.getKey(), entry.type, entry.state, entry.steps));
        }
        final AchievementBuffer buffer = new AchievementBuffer(list);
        LoadAchievementsResult result = new LoadAchievementsResult()
        {
            @Override
            public Status getStatus()
            {
                return new Status(GamesStatusCodes.STATUS_OK);
            }

            @Override
            public AchievementBuffer getAchievements()
            {
                return buffer;
            }

            @Override
            public void release()
            {
                buffer.close();
            }
        };
        return new PendingResult<>(result);
    }
}
