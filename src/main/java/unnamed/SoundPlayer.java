package unnamed;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the words' sounds, one at a time, straight from their packs. The app has one player
 * (AppComponents.getSoundPlayer); each game that uses sound holds it from init to release.
 */
public class SoundPlayer implements MediaPlayer.OnCompletionListener
{
    private int users;
    private MediaPlayer player;
    private int playingId = -1;

    public static void init(Context context)
    {
        get().users++;
    }

    public static SoundPlayer get()
    {
        return AppComponents.getInstance().getSoundPlayer();
    }

    /** When the last game lets go, the sound stops. */
    public static void release()
    {
        SoundPlayer soundPlayer = get();
        if (soundPlayer.users > 0 && --soundPlayer.users == 0)
        {
            soundPlayer.stop();
        }
    }

    public void play(ResourceManager resources, int id)
    {
        play(resources, id, 1f);
    }

    /**
     * Plays the sound at the given speed (1 = as recorded). The same sound asked for again while it
     * still plays goes on rather than starting over; any other sound stops it.
     */
    public void play(ResourceManager resources, int id, float rate)
    {
        if (player != null && playingId == id && player.isPlaying())
        {
            return;
        }
        stop();
        FileSegment segment = null;
        try
        {
            segment = resources.openDescriptor(id);
            if (segment == null)
            {
                return;
            }
            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(segment.getFileDescriptor(), segment.getOffset(), segment.getLength());
            mp.prepare();
            if (rate != 1f)
            {
                mp.setPlaybackParams(new PlaybackParams().setSpeed(rate));
            }
            mp.setOnCompletionListener(this);
            mp.start();
            player = mp;
            playingId = id;
        }
        catch (IOException e)
        {
            Log.w("SoundPlayer", "sound " + id + ": " + e);
        }
        finally
        {
            if (segment != null)
            {
                try
                {
                    segment.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }

    public void stop()
    {
        if (player != null)
        {
            player.release();
            player = null;
            playingId = -1;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp == player)
        {
            stop();
        }
    }
}
