package unnamed;

import android.content.Context;
import android.os.Bundle;

/**
 * The match-words game: one page per round of word pairs.
 */
public class MatchWordsPageController extends GamePageController<MatchWordsController>
{
    public MatchWordsPageController(int unitId, GameConfig gameConfig)
    {
        super(unitId, gameConfig);
    }

    /**
     * @param cacheSize pictures kept in memory
     * @param maxSide   longest side a picture is decoded at
     */
    @Override
    protected void initGame(int cacheSize, int maxSide)
    {
        setProgress(cacheSize, maxSide);
    }

    @Override
    protected MatchWordsController createGame(Context context, int seed)
    {
        return new MatchWordsController(this, context, getId(), gameConfig, seed);
    }

    @Override
    public int getPageCount()
    {
        return getGame() == null ? 0 : getGame().getPageCount();
    }

    @Override
    protected GameFragment<MatchWordsController> createPageFragment(int page, Bundle args)
    {
        return new MatchWordsFragment();
    }
}
