package unnamed;

import android.content.Context;
import android.os.Bundle;

/**
 * The write-word game: one page per word of the unit, some of its letters to fill in.
 */
public class WriteWordPageController extends WordPageController<WriteWordController>
{
    public WriteWordPageController(int unitId, GameConfig gameConfig)
    {
        super(unitId, gameConfig);
    }

    @Override
    protected WriteWordController createGame(Context context, int seed)
    {
        return new WriteWordController(this, context, getId(), gameConfig, seed);
    }

    @Override
    protected GameFragment<WriteWordController> createPageFragment(int page, Bundle args)
    {
        return new WriteWordFragment();
    }
}
