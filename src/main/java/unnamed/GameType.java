package unnamed;

/**
 * The games. A game item's id in the category browser is its ordinal; GAMETYPE_INVALID is no playable game.
 */
public enum GameType
{
    GAMETYPE_INVALID,
    GAMETYPE_VOCABULARY,
    GAMETYPE_CHOOSE_WORD,
    GAMETYPE_FIND_IMAGE,
    GAMETYPE_MATCH_WORDS,
    GAMETYPE_WRITE_WORD
}
