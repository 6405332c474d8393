package unnamed;

import android.content.Context;
import android.os.Bundle;

/**
 * The picture-pick game: one page per word of the unit, four cards each.
 */
public class FindImagePageController extends WordPageController<WordGameController>
{
    public FindImagePageController(int unitId, GameConfig gameConfig)
    {
        super(unitId, gameConfig);
    }

    @Override
    protected WordGameController createGame(Context context, int seed)
    {
        return new WordGameController(this, context, getId(), gameConfig, seed);
    }

    @Override
    protected GameFragment<WordGameController> createPageFragment(int page, Bundle args)
    {
        return new GameImageFragment();
    }
}
