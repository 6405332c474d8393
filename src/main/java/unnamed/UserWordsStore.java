/*
 * Keeps the user's favourites, per-word game states and per-game best scores in a writable SQLite
 * file that is separate from the course database. A single shared instance is opened and closed by
 * reference count, and each query or save method uses the connection held while the count is above
 * zero, so callers must call open() first and close() afterwards. getFavoriteIds reads favourites
 * from here and filters them against WordDatabase. Per-word states and per-game scores are both
 * carried as GameResult objects and written with replace-on-conflict, so saving the same key again
 * overwrites the stored row.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The user's own data, in a writable database apart from the course: favourite words, each word's results per game,
 * and each game's best scores per source. Opened by reference count like WordDatabase.
 */
public class UserWordsStore extends SQLiteOpenHelper
{
    /**
     * Replaced with a new helper whenever getInstance receives a different application context,
     * compared by identity.
     */
    private static UserWordsStore instance;

    private final Context context;
    /**
     * The number of open() calls not yet matched by close(); database is non-null only while this
     * is above zero.
     */
    private int openCount = 0;
    private SQLiteDatabase database;

    private UserWordsStore(Context context)
    {
        super(context, "user.db", null, 1);
        this.context = context;
    }

    /**
     * A null context means the application's.
     */
    public static synchronized UserWordsStore getInstance(Context context)
    {
        Context app = context != null ? context.getApplicationContext() : AppComponents.getInstance().getContext();
        if (instance == null || instance.context != app)
        {
            instance = new UserWordsStore(app);
        }
        return instance;
    }

    /**
     * word_stats has one state column per playable game (state + GameType ordinal), holding an Alphabet ordinal.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE favorites (word_id INTEGER PRIMARY KEY, level INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE word_stats (word_id INTEGER PRIMARY KEY, source_id INTEGER NOT NULL,"
                + " game_type INTEGER NOT NULL, state1 INTEGER NOT NULL, state2 INTEGER NOT NULL,"
                + " state3 INTEGER NOT NULL, state4 INTEGER NOT NULL, state5 INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE game_scores (game_type INTEGER NOT NULL, source_id INTEGER NOT NULL,"
                + " word_set INTEGER NOT NULL, best1 INTEGER NOT NULL, best2 INTEGER NOT NULL, best3 INTEGER NOT NULL,"
                + " PRIMARY KEY (game_type, source_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    public synchronized void open()
    {
        // The post-increment means only the first of several nested open() calls obtains the
        // writable database.
        if (openCount++ == 0)
        {
            database = getWritableDatabase();
        }
    }

    @Override
    public synchronized void close()
    {
        // The openCount > 0 check keeps an unmatched close() from driving the count negative. Only
        // the last matching close() drops the connection.
        if (openCount > 0 && --openCount == 0)
        {
            database = null;
            super.close();
        }
    }

    /**
     * Stores the word's selection: a selected word becomes a favourite, an unselected one stops being one.
     */
    public void updateWord(WordEntry word)
    {
        if (word.getSelected())
        {
            ContentValues values = new ContentValues();
            values.put("word_id", word.id);
            values.put("level", word.level);
            // favorites is keyed by word_id, so replacing keeps one row per word and overwrites
            // the stored level.
            database.insertWithOnConflict("favorites", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        else
        {
            database.delete("favorites", "word_id = ?", new String[]{Integer.toString(word.id)});
        }
    }

    public void saveWords(List<WordEntry> words)
    {
        // The loop's rows are committed together. An exception skips setTransactionSuccessful, so
        // endTransaction rolls back every favourite change in the batch.
        database.beginTransaction();
        try
        {
            for (WordEntry word : words)
            {
                updateWord(word);
            }
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

    /**
     * The favourites, as entries holding id and level only.
     */
    List<WordEntry> getFavoriteWords()
    {
        List<WordEntry> words = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT word_id, level FROM favorites", null);
        try
        {
            while (cursor.moveToNext())
            {
                WordEntry word = new WordEntry(cursor.getInt(0), 0, "", "", cursor.getInt(1), false, true);
                // Marked selected so that passing these entries back through updateWord keeps them
                // as favourites instead of deleting them.
                word.setSelected(true);
                words.add(word);
            }
        }
        finally
        {
            cursor.close();
        }
        return words;
    }

    /**
     * The favourites among the words of a category (see WordDatabase.getCategoryParentIds; 0 gives all of them).
     */
    public List<Integer> getFavoriteIds(int categoryId)
    {
        Set<Integer> favorites = new HashSet<>();
        for (WordEntry word : getFavoriteWords())
        {
            favorites.add(word.id);
        }
        // Opening the course database raises its own reference count, and the close below releases
        // it. This store must already be open, because getFavoriteWords reads from it.
        WordDatabase course = WordDatabase.getInstance(context);
        course.open();
        Set<Integer> parents = new HashSet<>(course.getCategoryParentIds(categoryId));
        // Ids that are not leaf words in the course give no entry and so drop out. extended is
        // true, so extendedClause adds no id limit.
        List<WordEntry> words = course.getWordsByIds(favorites, true, false, true);
        course.close();

        List<Integer> ids = new ArrayList<>();
        for (WordEntry word : words)
        {
            // For example, with a unit's id as categoryId, parents holds only that unit, so only
            // favourites whose parentId is that unit are kept.
            if (parents.contains(word.parentId))
            {
                ids.add(word.id);
            }
        }
        return ids;
    }

    SparseArray<GameResult> loadResults()
    {
        SparseArray<GameResult> results = new SparseArray<>();
        Cursor cursor = database.rawQuery("SELECT word_id, source_id, game_type, state1, state2, state3, state4, state5"
                + " FROM word_stats", null);
        try
        {
            while (cursor.moveToNext())
            {
                GameResult result = new GameResult(cursor.getInt(0), cursor.getInt(1));
                // Columns 0 to 2 are word_id, source_id and game_type, so type 1 reads column 3
                // (state1) and type N reads stateN. Slot 0 of states is never filled.
                for (int type = 1; type < GameType.values().length; ++type)
                {
                    // The stored integer is an Alphabet ordinal, the inverse of the ordinal()
                    // written by saveResults.
                    result.states[type] = GameResult.Alphabet.values()[cursor.getInt(2 + type)];
                }
                result.gameType = cursor.getInt(2);
                results.put(result.id, result);
            }
        }
        finally
        {
            cursor.close();
        }
        return results;
    }

    void saveResults(SparseArray<GameResult> results)
    {
        database.beginTransaction();
        try
        {
            for (int i = 0; i < results.size(); ++i)
            {
                GameResult result = results.valueAt(i);
                ContentValues values = new ContentValues();
                values.put("word_id", result.id);
                values.put("source_id", result.sourceId);
                values.put("game_type", result.gameType);
                for (int type = 1; type < GameType.values().length; ++type)
                {
                    // The column name is built from the same type index that loadResults uses, so
                    // type 2 is written to state2.
                    values.put("state" + type, result.states[type].ordinal());
                }
                // word_id is the primary key, so each word keeps one row whatever its game_type,
                // and a later save replaces it.
                database.insertWithOnConflict("word_stats", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

    List<GameResult> loadScores()
    {
        List<GameResult> scores = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT game_type, source_id, word_set, best1, best2, best3 FROM game_scores",
                null);
        try
        {
            while (cursor.moveToNext())
            {
                // Here the first constructor argument is the game type; saveScore writes it back
                // from score.id.
                GameResult score = new GameResult(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2));
                for (int level = 1; level <= 3; ++level)
                {
                    // Level 1 reads column 3 (best1), because columns 0 to 2 hold game_type,
                    // source_id and word_set.
                    score.setBestScore(cursor.getInt(2 + level), level);
                }
                scores.add(score);
            }
        }
        finally
        {
            cursor.close();
        }
        return scores;
    }

    void saveScore(GameResult score)
    {
        ContentValues values = new ContentValues();
        values.put("game_type", score.id);
        values.put("source_id", score.sourceId);
        values.put("word_set", score.wordSet);
        for (int level = 1; level <= 3; ++level)
        {
            values.put("best" + level, score.getBestScore(level));
        }
        // A single replace keyed by (game_type, source_id), run without a transaction, overwrites
        // any earlier scores for that game and source.
        database.insertWithOnConflict("game_scores", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
