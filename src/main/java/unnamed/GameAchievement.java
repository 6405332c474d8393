package unnamed;

/**
 * A local copy of one game-services achievement: its id, whether it is unlocked, and its steps. The services keep
 * incremental achievements in percent, so the percent last sent or loaded is kept as well.
 */
public class GameAchievement
{
    private final String id;
    private boolean unlocked;
    private int currentSteps;
    private int totalSteps;
    private int lastSyncedPercent;

    public GameAchievement(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    /**
     * Unlocked by the services, or all steps done.
     */
    public boolean isUnlocked()
    {
        return unlocked || (totalSteps > 0 && currentSteps >= totalSteps);
    }

    public void unlock()
    {
        unlocked = true;
    }

    public boolean isIncremental()
    {
        return totalSteps > 0;
    }

    public void setSteps(int currentSteps, int totalSteps)
    {
        this.currentSteps = currentSteps;
        this.totalSteps = totalSteps;
    }

    public void addSteps(int steps)
    {
        currentSteps += steps;
    }

    /**
     * Takes the services' state, value out of max: it becomes the percent last synced, and raises the steps to the same
     * share (steps counted here and not sent yet stay).
     */
    public void setProgress(int value, int max)
    {
        currentSteps = Math.max(currentSteps, value * totalSteps / max);
        lastSyncedPercent = value * 100 / max;
    }

    /**
     * Records the percent the services now hold.
     */
    public void setLastSyncedPercent(int percent)
    {
        lastSyncedPercent = percent;
    }

    public int getCurrentSteps()
    {
        return currentSteps;
    }

    public int getTotalSteps()
    {
        return totalSteps;
    }

    public int getLastSyncedPercent()
    {
        return lastSyncedPercent;
    }
}
