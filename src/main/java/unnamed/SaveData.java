/*
 * Snapshots, serializes, merges and restores a cloud save. One constructor copies the five
 * figures, the word results and the favourites from the user database; the other parses the byte
 * form that toBytes writes, in the same field order. merge folds another save into this one,
 * keeping the better of each part. apply writes the saved results and favourite states back into
 * the user database.
 */
package unnamed;

import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * A cloud save: the five figures the games service hands over (profile level, current level, coins, wins, losses),
 * every word's results and the favourites. The byte form starts with a format number.
 */
public class SaveData
{
    /**
     * The first int of every byte form; the parser rejects any other value before reading further,
     * so a change of the layout needs a new number.
     */
    private static final int FORMAT = 1;

    /**
     * Always five, in the order profile level, current level, coins, wins, losses; merge and the
     * byte form both rely on that order.
     */
    private final int[] figures;
    private final SparseArray<GameResult> results = new SparseArray<>();
    private final SparseArray<FavoriteItem> favorites = new SparseArray<>();

    /**
     * Takes the word results and favourites as they are now.
     */
    public SaveData(int profileLevel, int currentLevel, int coins, int wins, int losses)
    {
        figures = new int[]{profileLevel, currentLevel, coins, wins, losses};
        UserDatabase database = AppComponents.getInstance().getDatabase();
        SparseArray<GameResult> progress = database.getSummary();
        for (int i = 0; i < progress.size(); ++i)
        {
            results.put(progress.keyAt(i), new GameResult(progress.valueAt(i)));
        }
        SparseArray<FavoriteItem> items = database.getFavoriteManager().getFavorites();
        for (int i = 0; i < items.size(); ++i)
        {
            FavoriteItem item = items.valueAt(i);
            // Keyed by word id, as the parser keys them too.
            favorites.put(item.getWordId(), new FavoriteItem(item.getWordId(), item.getLevel(), item.isFavorite()));
        }
    }

    public SaveData(byte[] data) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        if (in.readInt() != FORMAT)
        {
            throw new IOException("Unknown save format");
        }
        figures = new int[5];
        for (int i = 0; i < figures.length; ++i)
        {
            figures[i] = in.readInt();
        }
        // Each list is preceded by its count. A count of zero or less reads no records, and data
        // that ends early throws an EOFException.
        for (int n = in.readInt(); n > 0; --n)
        {
            // Reads id then sourceId, the order toBytes writes them in.
            GameResult result = new GameResult(in.readInt(), in.readInt());
            result.gameType = in.readInt();
            for (int type = 0; type < result.states.length; ++type)
            {
                // Each byte is an Alphabet ordinal, so reordering that enum changes the meaning of
                // stored saves; a byte outside its range throws ArrayIndexOutOfBoundsException.
                result.states[type] = GameResult.Alphabet.values()[in.readByte()];
            }
            results.put(result.id, result);
        }
        for (int n = in.readInt(); n > 0; --n)
        {
            FavoriteItem item = new FavoriteItem(in.readInt(), in.readInt(), in.readBoolean());
            favorites.put(item.getWordId(), item);
        }
    }

    public byte[] toBytes()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            // Layout: the format int and the five figure ints; then the result count and, per
            // result, id, sourceId and gameType ints plus one byte per state; then the favourite
            // count and, per favourite, word id and level ints and a boolean byte.
            out.writeInt(FORMAT);
            for (int figure : figures)
            {
                out.writeInt(figure);
            }
            out.writeInt(results.size());
            for (int i = 0; i < results.size(); ++i)
            {
                GameResult result = results.valueAt(i);
                out.writeInt(result.id);
                out.writeInt(result.sourceId);
                out.writeInt(result.gameType);
                for (GameResult.Alphabet state : result.states)
                {
                    out.writeByte(state.ordinal());
                }
            }
            out.writeInt(favorites.size());
            for (int i = 0; i < favorites.size(); ++i)
            {
                FavoriteItem item = favorites.valueAt(i);
                out.writeInt(item.getWordId());
                out.writeInt(item.getLevel());
                out.writeBoolean(item.isFavorite());
            }
        }
        catch (IOException e)
        {
            // A byte array stream does not fail.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Keeps the better of both: each word's better result per game, every favourite of either, the larger figures.
     */
    public void merge(SaveData other)
    {
        for (int i = 0; i < figures.length; ++i)
        {
            // Each figure is compared separately: wins 7 against 9 keeps 9, and losses likewise
            // only grow.
            figures[i] = Math.max(figures[i], other.figures[i]);
        }
        for (int i = 0; i < other.results.size(); ++i)
        {
            GameResult result = results.get(other.results.keyAt(i));
            if (result == null)
            {
                // A word only the other save has is taken over as it is; a word both saves have is
                // left to GameResult.merge.
                results.put(other.results.keyAt(i), other.results.valueAt(i));
            }
            else
            {
                result.merge(other.results.valueAt(i));
            }
        }
        for (int i = 0; i < other.favorites.size(); ++i)
        {
            FavoriteItem item = favorites.get(other.favorites.keyAt(i));
            if (item == null)
            {
                favorites.put(other.favorites.keyAt(i), other.favorites.valueAt(i));
            }
            else if (other.favorites.valueAt(i).isFavorite())
            {
                // A favourite is never cleared by merging: true on either side wins.
                item.setFavorite(true);
            }
        }
    }

    /**
     * The number of learned words.
     */
    public long getProgressValue()
    {
        long learned = 0;
        for (int i = 0; i < results.size(); ++i)
        {
            if (results.valueAt(i).isLearned())
            {
                ++learned;
            }
        }
        return learned;
    }

    /**
     * Takes the saved results into the word progress where they are better, stores what changed, and takes the saved
     * favourite states into the favourites.
     */
    public void apply()
    {
        UserDatabase database = AppComponents.getInstance().getDatabase();
        // Only the results addMissingProgress returns are rewritten, keyed by word id.
        List<GameResult> changed = database.getProgressManager().addMissingProgress(results);
        SparseArray<GameResult> toWrite = new SparseArray<>(changed.size());
        for (GameResult result : changed)
        {
            toWrite.put(result.id, result);
        }
        database.writeResults(toWrite, null, false);
        // Favourite states are passed over whole, not just the changed ones.
        database.getFavoriteManager().updateFavorites(favorites);
    }
}
