/*
 * Holds a word's id and level, fixed once made, with a favourite flag that alone can change.
 */
package unnamed;

/**
 * A word's favourite state, with the word's level.
 */
public class FavoriteItem
{
    private final int wordId;
    private final int level;
    private boolean favorite;

    /**
     * Without a flag, the item starts marked as favourite.
     */
    public FavoriteItem(int wordId, int level)
    {
        this(wordId, level, true);
    }

    public FavoriteItem(int wordId, int level, boolean favorite)
    {
        this.wordId = wordId;
        this.level = level;
        this.favorite = favorite;
    }

    public int getWordId()
    {
        return wordId;
    }

    public int getLevel()
    {
        return level;
    }

    public boolean isFavorite()
    {
        return favorite;
    }

    /**
     * Clearing the flag keeps the item, with its id and level.
     */
    public void setFavorite(boolean favorite)
    {
        this.favorite = favorite;
    }
}
