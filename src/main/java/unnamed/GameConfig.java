package unnamed;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings of one game: its type, the word levels it takes, the word it starts with, its
 * media, and once loaded the ids of its words in the game's order.
 */
public class GameConfig
{
    private final Context context;
    private final GameType gameType;
    /** The ids of the game's words in the game's order; empty until the game has loaded. */
    public final List<Integer> wordIds = new ArrayList<Integer>();
    private List<Integer> selectedLevels;
    private int startWordId = -1;
    private boolean sound = true;
    private final ResourceManager[] resourceManagers = new ResourceManager[Constants.Channel.values().length];

    public GameConfig(Context context, GameType gameType)
    {
        this.context = context.getApplicationContext();
        this.gameType = gameType;
    }

    public GameType getGameType()
    {
        return gameType;
    }

    /** Whether the words sound on their own when they come up (the restart turns it off). */
    public void setSound(boolean on)
    {
        sound = on;
    }

    public boolean isSound()
    {
        return sound;
    }

    /** The word levels (1..3) the game takes its words from; null = all. */
    public void setSelectedLevels(List<Integer> levels)
    {
        selectedLevels = levels;
    }

    public List<Integer> getSelectedLevels()
    {
        return selectedLevels;
    }

    /** The id of the word the game starts with; -1 = none asked for. */
    public void setStartWordId(int wordId)
    {
        startWordId = wordId;
    }

    public int getStartWordId()
    {
        return startWordId;
    }

    public void reset()
    {
        sound = true;
    }

    /**
     * The game's pictures or sounds: the bundled level 1 pack and the downloaded packs there are.
     */
    public synchronized ResourceManager getResourceManager(Constants.Channel channel)
    {
        if (resourceManagers[channel.ordinal()] == null)
        {
            try
            {
                resourceManagers[channel.ordinal()] = new ResourceManager(context,
                        channel == Constants.Channel.SOUND ? Constants.soundsFolder : Constants.imagesFolder);
            }
            catch (IOException e)
            {
                throw new IllegalStateException("media of " + channel + " not readable", e);
            }
        }
        return resourceManagers[channel.ordinal()];
    }
}
