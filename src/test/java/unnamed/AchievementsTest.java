/*
 * Checks achievements, the cloud save and signing out against the Games API under Robolectric.
 * Each test starts from a reset Games client and a freshly built MainActivity. Most tests queue
 * progress while signed out, call signIn(), then poll with waitFor() until the server reflects it.
 * The helpers split the work: onServer() and cloudSave() read the server's achievements and the
 * "Snapshot-hr" snapshot, learned() builds word results, and playVocabularyGame() runs a real game
 * to its results screen. Work done on other threads reaches the main thread only when waitFor() or
 * an explicit idle() runs the main looper, so assertions must follow one of them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;

import com.funeasylearn.base.GameActivity;
import com.funeasylearn.base.MainActivity;
import com.funeasylearn.croatian.R;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

/**
 * Achievements from finished games, sent once signed in; the cloud save; signing out.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievementsTest
{
    /**
     * 1091 is a word of unit 9 in the bundled course data, so WORD and UNIT describe the same word
     * in the progress tables.
     */
    private static final int UNIT = 9;
    private static final int WORD = 1091;

    /**
     * Rebuilt for every test by setUp(). signIn(), toggleSignIn() and the pause/resume cycle act
     * on this activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp()
    {
        Games.reset();
        // The permission is granted before setup(), so the activity's creation and any sign-in it
        // starts already run with it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Polls up to 3000 times, 10 ms apart, which is about 30 s plus the time spent idling. The
     * final assertTrue turns a timeout into a test failure instead of a silent return. Each pass
     * idles the main looper, because the results the conditions read are delivered there.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; i < 3000 && !condition.call(); ++i)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** The stand-in server's achievement with this id, or null. */
    private static Achievement onServer(String id)
    {
        // load(null, false) asks without a forced reload. await() blocks until the buffer arrives,
        // so the caller gets a current list on every poll.
        AchievementBuffer buffer = Games.Achievements.load(null, false).await().getAchievements();
        // A linear scan that returns the first achievement with the id. It gives null when the id
        // has never reached the server, and the callers rely on that to mean "not sent yet".
        for (int i = 0; i < buffer.getCount(); ++i)
        {
            if (buffer.get(i).getAchievementId().equals(id))
            {
                return buffer.get(i);
            }
        }
        return null;
    }

    private void signIn() throws Exception
    {
        // signIn() only starts the connection. The method returns once the game services report
        // being connected, so callers may use the connection right away.
        controller.get().signIn();
        waitFor(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return AppComponents.getInstance().getGameServices().isConnected();
            }
        });
    }

    @Test
    public void everyGameTypeAtALevelUnlocksItsAchievementWhichIsSentAfterSignIn() throws Exception
    {
        // Runs signed out, so submitPendingUpdates() cannot deliver and the updates stay in the
        // queue that pendingUpdates exposes.
        final AchievementManager achievements = AppComponents.getInstance().getAchievementsManager();
        final String id = RuntimeEnvironment.getApplication().getString(R.string.achievement_beginner_games);
        // Skips GAMETYPE_INVALID because it is not a playable game. Every other type gets a
        // level-1 best score for the same unit, which is what the beginner-games achievement
        // counts.
        for (GameType type : GameType.values())
        {
            if (type == GameType.GAMETYPE_INVALID)
            {
                continue;
            }
            // As GameModel.updateStats does for a new best score at level 1.
            GameResult score = new GameResult(type.ordinal(), UNIT);
            score.setBestScore(800, 1);
            AppComponents.getInstance().getProgressStats().save(score);
            achievements.updateWordAchievements(AppComponents.getInstance().getDatabase().getSummary());
            // Word achievements are refreshed from the database summary before the result
            // achievement, in the same order for each game type.
            achievements.updateAchievementsForResult(UNIT, type, 1);
            achievements.submitPendingUpdates();
        }
        GameAchievement beginner = null;
        // If the id were queued more than once, the loop would keep the last entry.
        for (GameAchievement queued : achievements.pendingUpdates)
        {
            if (queued.getId().equals(id))
            {
                beginner = queued;
            }
        }
        assertNotNull(beginner);
        assertTrue(beginner.isUnlocked());
        // Confirms nothing was delivered while signed out, so the server entry seen later can only
        // come from the sign-in.
        assertNull(onServer(id));

        signIn();
        waitFor(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return onServer(id) != null;
            }
        });
        assertEquals(Achievement.STATE_UNLOCKED, onServer(id).getState());
        // After delivery the queue must be empty, so the same unlock would not be sent again at
        // the next sign-in.
        assertFalse(achievements.hasPendingUpdates());
    }

    @Test
    public void aSaveFollowedByALoadRestoresTheProgress() throws Exception
    {
        // loaded[0] records that any answer came, and loaded[1] records only a success. An error
        // answer stops the wait but leaves loaded[1] false, so the assertion after the wait fails.
        final boolean[] loaded = new boolean[2];
        GamesServiceManager.LoadGameCallback probe = new GamesServiceManager.LoadGameCallback()
        {
            @Override
            public void onLoadingGameSuccess()
            {
                loaded[0] = true;
                loaded[1] = true;
            }

            @Override
            public void onLoadingGameError(String message)
            {
                loaded[0] = true;
            }
        };
        signIn();
        // No snapshot exists yet, so the snapshot the wait finds can only come from the save
        // below.
        assertNull(Games.Snapshots.open(null, "Snapshot-hr", false).await().getSnapshot());

        // A game's results learn a word: the progress is saved.
        GameResult word = new GameResult(WORD, UNIT);
        for (GameType type : GameType.values())
        {
            // The word gets WSL_CORRECT in every game type, which makes it count as learned. The
            // wait then expects the snapshot's progress value to be 1, one learned word.
            word.setAlphabet(type, GameResult.Alphabet.WSL_CORRECT);
        }
        SparseArray<GameResult> results = new SparseArray<>();
        results.put(WORD, word);
        GameResult.Saver.save(null, results, false);
        waitFor(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return Games.Snapshots.open(null, "Snapshot-hr", false).await().getSnapshot() != null
                        && Games.Snapshots.open(null, "Snapshot-hr", false).await().getSnapshot().getMetadata()
                        .getProgressValue() == 1;
            }
        });

        // The sign-in's own load (no save yet then) answers its caller first, not the probe.
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the local summary means isLearned() can only be true afterwards if the load
        // restored it from the snapshot.
        AppComponents.getInstance().getDatabase().getSummary().clear();
        // Reset after the idle above, so an answer left over from the sign-in's own load cannot
        // set the flag; only the probe's answer can.
        loaded[0] = false;
        AppComponents.getInstance().getGameServices().requestLoad(probe);
        waitFor(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return loaded[0];
            }
        });
        assertTrue(loaded[1]);
        assertTrue(AppComponents.getInstance().getDatabase().getSummary().get(WORD).isLearned());
    }

    @Test
    public void aSaveAskedForSignedOutWhoseCallerIsGoneLetsTheSignInEnd() throws Exception
    {
        // The save is requested while signed out, so it waits for a sign-in, and the test then
        // drops every strong reference to its caller.
        GamesServiceManager.SaveGameCallback caller = new CloudSync();
        AppComponents.getInstance().getGameServices().requestSave(caller);
        WeakReference<Object> gone = new WeakReference<Object>(caller);
        caller = null;
        // Up to 100 gc() calls until the weak reference clears. The assertion proves the caller
        // really was collected before sign-in runs.
        for (int i = 0; i < 100 && gone.get() != null; ++i)
        {
            System.gc();
        }
        assertNull(gone.get());
        // signIn() fails through waitFor() if the pending save, whose caller is gone, stops the
        // connection from completing.
        signIn();
    }

    @Test
    public void signingOutShowsTheSignedOutStateAndStaysSignedOut() throws Exception
    {
        signIn();
        assertEquals(GamesServiceManager.ConnectionState.GPS_SIGNED_IN,
                AppComponents.getInstance().getGameServices().getStatus());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.layout_sign_out).getVisibility());

        // The pause/resume cycle after signing out checks that resuming the activity does not
        // connect again by itself.
        controller.get().toggleSignIn();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        GamesServiceManager games = AppComponents.getInstance().getGameServices();
        assertEquals(GamesServiceManager.ConnectionState.GPS_SIGNED_OUT, games.getStatus());
        assertFalse(games.isConnected());
        assertEquals("", games.getAccountName());
        // The drawer header offers the sign-in again.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.layout_sign_in).getVisibility());
        assertEquals(View.GONE, controller.get().findViewById(R.id.layout_sign_out).getVisibility());
    }

    /** Results of words learned in every game. */
    private static SparseArray<GameResult> learned(int... ids)
    {
        SparseArray<GameResult> results = new SparseArray<>();
        for (int id : ids)
        {
            GameResult word = new GameResult(id, UNIT);
            for (GameType type : GameType.values())
            {
                word.setAlphabet(type, GameResult.Alphabet.WSL_CORRECT);
            }
            results.put(id, word);
        }
        return results;
    }

    private static Snapshot cloudSave()
    {
        // open() with createIfMissing false returns a null snapshot until a first save exists, so
        // callers can poll for its appearance.
        return Games.Snapshots.open(null, "Snapshot-hr", false).await().getSnapshot();
    }

    /** The unit's vocabulary game at level 1, started as the category browser does and played to its end. */
    private static void playVocabularyGame() throws Exception
    {
        Prefs.putString("upref-language", "en");
        // Every sound reports a 1000 ms length, so playback can finish inside the simulated run
        // and the game can move on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra("gameType", GameType.GAMETYPE_VOCABULARY.ordinal()).putExtra("unitId", UNIT);
        final GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        // Each poll clicks Next when it is shown, then checks for the results layout. The game is
        // stepped forward until its end inside one wait.
        waitFor(() ->
        {
            View next = game.findViewById(R.id.textViewNext);
            if (next != null)
            {
                next.performClick();
            }
            return game.findViewById(R.id.l_game_results).getVisibility() == View.VISIBLE;
        });
    }

    @Test
    public void aGamePlayedBeforeTheFirstSignInIsSentOnce() throws Exception
    {
        // Played before any sign-in, so its progress is held locally until signIn() below.
        playVocabularyGame();
        signIn();
        final String id = RuntimeEnvironment.getApplication().getString(R.string.achievement_people_beginner);
        waitFor(() -> onServer(id) != null);
        // 1 step of 55: 1 %
        assertEquals(1, onServer(id).getCurrentSteps());
    }

    @Test
    public void aConflictKeepsTheResultsOfBothDevices() throws Exception
    {
        // Two devices open the same revision; the other one commits second, with more words: its copy wins.
        Snapshot[] copies = {Games.Snapshots.open(null, "Snapshot-hr", true).await().getSnapshot(),
                Games.Snapshots.open(null, "Snapshot-hr", true).await().getSnapshot()};
        UserDatabase database = AppComponents.getInstance().getDatabase();
        for (int i = 0; i < 2; ++i)
        {
            // Each copy is committed with the progress of only its own words: 1 for WORD, then 2
            // for WORD+1 and WORD+2. The summary is cleared in between so the second copy does not
            // inherit the first one's word.
            database.getSummary().clear();
            database.getProgressManager().mergeProgress(i == 0 ? learned(WORD) : learned(WORD + 1, WORD + 2));
            copies[i].getSnapshotContents().writeBytes(new SaveData(1, 1, 0, 0, 0).toBytes());
            Games.Snapshots.commitAndClose(null, copies[i],
                    new SnapshotMetadataChange.Builder().setProgressValue(i + 1).build());
        }
        signIn();
        // A resolution that keeps both devices' words yields WORD, WORD+1 and WORD+2, so progress
        // 1 + 2 = 3. Keeping only the winning copy would leave 2.
        waitFor(() -> cloudSave().getMetadata().getProgressValue() == 3);
    }

    @Test
    public void theFirstSaveCarriesTheFlowersAndTheFinishedGamesCounts() throws Exception
    {
        // Before: a word learned, and a choice game finished with a mistake (750 of 1000).
        GameResult.Saver.save(null, learned(WORD), false);
        GameResult choice = new GameResult(GameType.GAMETYPE_CHOOSE_WORD.ordinal(), UNIT);
        choice.setBestScore(750, 1);
        AppComponents.getInstance().getProgressStats().save(choice);
        signIn();
        // The vocabulary game is played after signing in, so the save it triggers is the first
        // snapshot the server receives.
        playVocabularyGame();
        waitFor(() -> cloudSave() != null);
        // The payload is read as big-endian ints, the format DataInputStream reads. skipBytes(12)
        // steps over the leading fields to the three counts checked below.
        DataInputStream save = new DataInputStream(new ByteArrayInputStream(cloudSave().getSnapshotContents().readFully()));
        save.skipBytes(12);
        // coins (flowers), wins (full marks), losses
        assertEquals(1, save.readInt());
        assertEquals(1, save.readInt());
        assertEquals(1, save.readInt());
    }
}
