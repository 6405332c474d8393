package unnamed;

/**
 * A game's sounds: they are read from the packs when played (SoundPlayer), so there is nothing to
 * load ahead; what a game hears about its sounds is the Listener.
 */
public class SoundLoader
{
    public void release()
    {
    }

    public interface Listener
    {
        void onPlayingSoundFinished(int id);

        void onException(Exception e);
    }
}
