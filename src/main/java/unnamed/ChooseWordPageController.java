/*
 * Makes the two-button choice game for a unit: the word pager's base class gets a GameController
 * built from this controller, and a GameChoiceFragment for every page.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

/**
 * The two-button choice game: one page per word of the unit.
 */
public class ChooseWordPageController extends WordPageController<GameController>
{
    public ChooseWordPageController(int unitId, GameConfig gameConfig)
    {
        super(unitId, gameConfig);
    }

    @Override
    protected GameController createGame(Context context, int seed)
    {
        // The game receives this controller, getId(), the gameConfig field and the caller's seed.
        return new GameController(this, context, getId(), gameConfig, seed);
    }

    @Override
    protected GameFragment<GameController> createPageFragment(int page, Bundle args)
    {
        // The page and args go unused here, so every page gets the same kind of fresh fragment.
        return new GameChoiceFragment();
    }
}
