package unnamed;

import android.content.Context;
import android.os.Bundle;

/**
 * The vocabulary game: one outer page (GameVocabFragment) holding the word cards of a unit.
 */
public class VocabPageController extends GamePageController<VocabController>
{
    public VocabPageController(int unitId, GameConfig gameConfig)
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
    protected VocabController createGame(Context context, int seed)
    {
        return new VocabController(this, context, getId(), gameConfig, seed);
    }

    @Override
    public int getPageCount()
    {
        return getGame() == null ? 0 : getGame().getCount();
    }

    @Override
    protected GameFragment<VocabController> createPageFragment(int page, Bundle args)
    {
        return new GameVocabFragment();
    }

    /** A card was selected: its word counts as reached in the run. */
    @Override
    public void dispatchGameProgress(int page, int pageCount)
    {
        GameVocabFragment fragment = (GameVocabFragment) getFragment(0);
        int word = fragment == null ? -1 : fragment.getCurrentItemId();
        if (word >= 0)
        {
            getGame().markReached(getGame().getItem(word).id);
        }
        super.dispatchGameProgress(page, pageCount);
    }

    /** The next card, unless the card on screen shows its phonemes or speech results. */
    @Override
    void autoPlayNext()
    {
        GameVocabFragment page = (GameVocabFragment) getFragment(0);
        if (page != null)
        {
            int word = page.getCurrentItemId();
            VocabItemFragment card = word >= 0 ? page.getFragmentAtPosition(word) : null;
            if (card == null || (!card.isPhonemesShown() && !card.isSpeechShown()))
            {
                page.advancePage(page.getCurrentPosition());
            }
        }
    }
}
