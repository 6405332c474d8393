package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;
import android.util.SparseIntArray;

import com.funeasylearn.croatian.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The course content from R.raw.course, read only: top categories, units and words in one tree (table words), their
 * translations and the game items. An entry's reading is its text in the user's language, else in English; with a
 * Croatian user language it is the Croatian word itself.
 * Several threads share the one instance: each open() is matched by a close(), and the database really closes when the
 * last user has closed it.
 */
public class WordDatabase extends SQLiteOpenHelper
{
    private static final String COURSE_LANGUAGE = "hr";
    private static final String FALLBACK_LANGUAGE = "en";

    private static WordDatabase instance;

    private final Context context;
    private int openCount = 0;
    private SQLiteDatabase database;

    private WordDatabase(Context context)
    {
        super(context, "course.db", null, 1);
        this.context = context;
    }

    /**
     * A null context means the application's.
     */
    public static synchronized WordDatabase getInstance(Context context)
    {
        Context app = context != null ? context.getApplicationContext() : AppComponents.getInstance().getContext();
        if (instance == null || instance.context != app)
        {
            instance = new WordDatabase(app);
        }
        return instance;
    }

    /**
     * The data file holds one SQL statement per line.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.beginTransaction();
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getResources().openRawResource(R.raw.course), "UTF-8"));
            try
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    if (!line.trim().isEmpty())
                    {
                        db.execSQL(line);
                    }
                }
            }
            finally
            {
                reader.close();
            }
            db.setTransactionSuccessful();
        }
        catch (IOException e)
        {
            throw new SQLException("Cannot read the course data", e);
        }
        finally
        {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS words");
        db.execSQL("DROP TABLE IF EXISTS translations");
        db.execSQL("DROP TABLE IF EXISTS games");
        db.execSQL("DROP TABLE IF EXISTS phonemes");
        onCreate(db);
    }

    public synchronized void open()
    {
        if (openCount++ == 0)
        {
            database = getReadableDatabase();
        }
    }

    @Override
    public synchronized void close()
    {
        if (openCount > 0 && --openCount == 0)
        {
            database = null;
            super.close();
        }
    }

    private static String userLanguage()
    {
        String code = AppComponents.getInstance().getSettings().getLanguageCode();
        return code != null ? code : FALLBACK_LANGUAGE;
    }

    /**
     * Entries of table words matching where (with its own ? arguments), in id order. Ids order units right after
     * their top category and words of a unit by level.
     */
    private List<WordEntry> queryEntries(String language, String where, String... args)
    {
        String reading = COURSE_LANGUAGE.equals(language) ? "w.word" : "COALESCE(t.text, e.text)";
        String[] all = new String[args.length + 2];
        all[0] = language;
        all[1] = FALLBACK_LANGUAGE;
        System.arraycopy(args, 0, all, 2, args.length);
        Cursor cursor = database.rawQuery("SELECT w.id, w.parent_id, w.word, " + reading
                + ", w.level, w.leaf, w.note FROM words w"
                + " LEFT JOIN translations t ON t.word_id = w.id AND t.lang = ?"
                + " LEFT JOIN translations e ON e.word_id = w.id AND e.lang = ?"
                + " WHERE " + where + " ORDER BY w.id", all);
        List<WordEntry> entries = new ArrayList<>(cursor.getCount());
        try
        {
            while (cursor.moveToNext())
            {
                WordEntry entry = new WordEntry(cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
                        cursor.getString(3), cursor.getInt(4), false, cursor.getInt(5) == 1);
                entry.note = cursor.getString(6);
                entries.add(entry);
            }
        }
        finally
        {
            cursor.close();
        }
        return entries;
    }

    private static String extendedClause(boolean extended)
    {
        return extended ? "" : " AND w.id < 16900";
    }

    /**
     * The words of a unit. The course marks no word for the word filter, so the filter flag lets every word through.
     */
    public List<WordEntry> getWordsWithParent(int parentId, boolean extended, boolean unfiltered)
    {
        return queryEntries(userLanguage(), "w.parent_id = ? AND w.leaf = 1" + extendedClause(extended),
                Integer.toString(parentId));
    }

    public List<WordEntry> getWordsByParent(int parentId, boolean extended, boolean filtered)
    {
        return getWordsWithParent(parentId, extended, !filtered);
    }

    /**
     * The words with the given ids; ids of no word (categories, 0, -1) give nothing. The two filter flags let every
     * word through, as no word is marked for the filter.
     */
    public List<WordEntry> getWordsByIds(Set<Integer> ids, boolean extended, boolean filtered, boolean requested)
    {
        if (ids.isEmpty())
        {
            return new ArrayList<>();
        }
        StringBuilder marks = new StringBuilder();
        String[] args = new String[ids.size()];
        int i = 0;
        for (Integer id : ids)
        {
            marks.append(i == 0 ? "?" : ",?");
            args[i++] = Integer.toString(id);
        }
        return queryEntries(userLanguage(), "w.leaf = 1 AND w.id IN (" + marks + ")" + extendedClause(extended), args);
    }

    public List<WordEntry> getWords(Set<Integer> ids, boolean extended, boolean filtered, boolean requested)
    {
        return getWordsByIds(ids, extended, filtered, requested);
    }

    /**
     * Level (1..3) to the number of words of that level in the unit.
     */
    public SparseIntArray getLevels(int parentId)
    {
        SparseIntArray levels = new SparseIntArray(3);
        Cursor cursor = database.rawQuery("SELECT level, COUNT(*) FROM words WHERE parent_id = ? AND leaf = 1"
                + " GROUP BY level", new String[]{Integer.toString(parentId)});
        try
        {
            while (cursor.moveToNext())
            {
                levels.put(cursor.getInt(0), cursor.getInt(1));
            }
        }
        finally
        {
            cursor.close();
        }
        return levels;
    }

    /**
     * The categories below rootId, each followed by its own units (for the root 0: every top category and unit).
     */
    public List<WordEntry> getNodesFromRoot(int rootId)
    {
        String root = Integer.toString(rootId);
        return queryEntries(userLanguage(), "w.leaf = 0 AND (w.parent_id = ?"
                + " OR w.parent_id IN (SELECT id FROM words WHERE parent_id = ? AND leaf = 0))", root, root);
    }

    /**
     * The ids of the categories holding words within categoryId, itself included: a top category gives its units,
     * the root 0 every unit, a unit itself.
     */
    public List<Integer> getCategoryParentIds(int categoryId)
    {
        String category = Integer.toString(categoryId);
        List<Integer> ids = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT id FROM words WHERE leaf = 0"
                + " AND (id = ? OR parent_id = ? OR parent_id IN (SELECT id FROM words WHERE parent_id = ? AND leaf = 0))"
                + " AND id IN (SELECT parent_id FROM words WHERE leaf = 1) ORDER BY id",
                new String[]{category, category, category});
        try
        {
            while (cursor.moveToNext())
            {
                ids.add(cursor.getInt(0));
            }
        }
        finally
        {
            cursor.close();
        }
        return ids;
    }

    /**
     * The words of a level read in userLanguage, each paired with its level. Empty for any course but the Croatian.
     */
    public List<Pair<WordEntry, Integer>> getWordsForLevel(String userLanguage, String courseLanguage, int level)
    {
        List<Pair<WordEntry, Integer>> words = new ArrayList<>();
        if (COURSE_LANGUAGE.equals(courseLanguage))
        {
            for (WordEntry word : queryEntries(userLanguage, "w.level = ? AND w.leaf = 1", Integer.toString(level)))
            {
                words.add(new Pair<>(word, word.level));
            }
        }
        return words;
    }

    /**
     * The games a unit offers, as the category browser's third level: id = GameType ordinal, parentId = the unit.
     * Every unit offers every game.
     */
    public List<WordEntry> getGameItems(int unitId)
    {
        String language = userLanguage();
        String reading = COURSE_LANGUAGE.equals(language) ? "g.word" : "COALESCE(t.text, e.text)";
        Cursor cursor = database.rawQuery("SELECT g.id, g.word, " + reading + " FROM games g"
                + " LEFT JOIN translations t ON t.word_id = g.id AND t.lang = ?"
                + " LEFT JOIN translations e ON e.word_id = g.id AND e.lang = ? ORDER BY g.id",
                new String[]{language, FALLBACK_LANGUAGE});
        List<WordEntry> items = new ArrayList<>(cursor.getCount());
        try
        {
            while (cursor.moveToNext())
            {
                items.add(new WordEntry(cursor.getInt(0), unitId, cursor.getString(1), cursor.getString(2), 1, false,
                        false));
            }
        }
        finally
        {
            cursor.close();
        }
        return items;
    }

    /**
     * Any entry of the tree (category, unit or word) by id, or null.
     */
    public WordEntry getWordEntry(int id)
    {
        List<WordEntry> entries = queryEntries(userLanguage(), "w.id = ?", Integer.toString(id));
        return entries.isEmpty() ? null : entries.get(0);
    }

    public int getWordCount()
    {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM words WHERE leaf = 1", null);
        try
        {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * The course language's phonemes (table phonemes), in alphabet order.
     */
    public List<PhonemeCatalog.PhonemeGroup> getPhonemes()
    {
        Cursor cursor = database.rawQuery("SELECT id, symbol, ipa FROM phonemes ORDER BY id", null);
        List<PhonemeCatalog.PhonemeGroup> phonemes = new ArrayList<>(cursor.getCount());
        try
        {
            while (cursor.moveToNext())
            {
                phonemes.add(new PhonemeCatalog.PhonemeGroup(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
            }
        }
        finally
        {
            cursor.close();
        }
        return phonemes;
    }
}
