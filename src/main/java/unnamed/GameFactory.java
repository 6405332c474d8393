package unnamed;

import android.content.Context;

/**
 * Makes the page controller of a game type for a unit. A game type is added here with its own
 * GamePageController subclass.
 */
public class GameFactory
{
    /**
     * @return the controller, or null for a game type that has none
     */
    public static GamePageController<?> create(Context context, GameType type, int unitId)
    {
        GameConfig config = new GameConfig(context, type);
        switch (type)
        {
            case GAMETYPE_VOCABULARY:
                return new VocabPageController(unitId, config);
            case GAMETYPE_CHOOSE_WORD:
                return new ChooseWordPageController(unitId, config);
            case GAMETYPE_FIND_IMAGE:
                return new FindImagePageController(unitId, config);
            case GAMETYPE_MATCH_WORDS:
                return new MatchWordsPageController(unitId, config);
            case GAMETYPE_WRITE_WORD:
                return new WriteWordPageController(unitId, config);
            default:
                return null;
        }
    }
}
