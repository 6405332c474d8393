package unnamed;

/**
 * The cloud save of the progress: on while signed in to the game services. Turning it on loads the cloud save (the
 * games service manager applies it); while on, progress changes are saved.
 */
public class CloudSync implements GamesServiceManager.LoadGameCallback, GamesServiceManager.SaveGameCallback
{
    private boolean enabled;

    public void enable()
    {
        enabled = true;
        AppComponents.getInstance().getGameServices().requestLoad(this);
    }

    public void disable()
    {
        enabled = false;
    }

    public boolean isSyncEnabled()
    {
        return enabled;
    }

    public void save()
    {
        if (enabled)
        {
            AppComponents.getInstance().getGameServices().requestSave(this);
        }
    }

    @Override
    public void onLoadingGameSuccess()
    {
    }

    @Override
    public void onLoadingGameError(String message)
    {
        // No cloud save yet, or not reachable: the progress on the device stays as it is.
    }

    @Override
    public void onSavingGameSuccess()
    {
    }

    @Override
    public void onSavingGameError(String message)
    {
        // The next change saves again.
    }
}
