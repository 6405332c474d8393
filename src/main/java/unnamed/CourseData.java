package unnamed;

import com.funeasylearn.croatian.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Croatian course as the screens walk it: the category browser's three levels (top categories, their units, a
 * unit's games) and any entry by id. Creating it reads the course's word count into CourseInfo.totalWords.
 */
public class CourseData
{
    /**
     * The category browser's levels: IS_L1 top categories, IS_L2 units, IS_L3 games.
     */
    public enum GroupLevel
    {
        IS_L1,
        IS_L2,
        IS_L3
    }

    private final CategoryLookup categoryLookup = new CategoryLookup();
    private final WordRepository wordRepository = new WordRepository();

    CourseData()
    {
        WordDatabase db = WordDatabase.getInstance(null);
        db.open();
        CourseInfo.totalWords = db.getWordCount();
        db.close();
    }

    private static WordEntry findEntry(int id)
    {
        WordDatabase db = WordDatabase.getInstance(null);
        db.open();
        WordEntry entry = db.getWordEntry(id);
        db.close();
        return entry;
    }

    public CategoryLookup getCategoryLookup()
    {
        return categoryLookup;
    }

    public WordRepository getWordRepository()
    {
        return wordRepository;
    }

    public static class CategoryLookup
    {
        /**
         * The top category holding a unit (0 for an unknown id).
         */
        public int getCategoryId(int unitId)
        {
            WordEntry unit = findEntry(unitId);
            return unit != null ? unit.parentId : 0;
        }

        /**
         * The items of browser level groupLevel (1..3) below parentId: the top categories (parentId 0), the units of
         * a top category, or the games of a unit (id = GameType ordinal, parentId = the unit). Items with extended
         * ids (16900 and above) only with extended: a top category's units then end with its favourites and the
         * words answered wrongly (UserDatabase's sources).
         */
        public List<WordEntry> getWords(int parentId, int groupLevel, boolean extended)
        {
            WordDatabase db = WordDatabase.getInstance(null);
            db.open();
            List<WordEntry> found = groupLevel == 3 ? db.getGameItems(parentId)
                    : WordEntry.WordUtils.filterByParent(db.getNodesFromRoot(parentId), parentId);
            db.close();
            List<WordEntry> items = new ArrayList<>(found.size());
            for (WordEntry item : found)
            {
                if (extended || !WordEntry.WordUtils.isExtendedId(item.id))
                {
                    items.add(item);
                }
            }
            if (extended && groupLevel == 2)
            {
                items.add(userList(UserDatabase.FAVORITES_SOURCE + parentId, parentId, R.string.browser_favorites));
                items.add(userList(UserDatabase.REVIEW_SOURCE + (1 << GameResult.Alphabet.WSL_WRONG.ordinal()), parentId,
                        R.string.browser_review));
            }
            return items;
        }

        private static WordEntry userList(int id, int parentId, int nameId)
        {
            String name = AppComponents.getInstance().getContext().getString(nameId);
            return new WordEntry(id, parentId, name, name, 1, false, false);
        }
    }

    public static class WordRepository
    {
        /**
         * A category, unit or word by id, or null.
         */
        public WordEntry getWordEntry(int id)
        {
            return findEntry(id);
        }
    }
}
