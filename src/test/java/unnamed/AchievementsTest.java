package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;

import com.funeasylearn.base.MainActivity;
import com.funeasylearn.croatian.R;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * Achievements from finished games, sent once signed in; the cloud save; signing out.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievementsTest
{
    private static final int UNIT = 9;
    private static final int WORD = 1091;

    private ActivityController<MainActivity> controller;

    @Before
    public void setUp()
    {
        Games.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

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
        AchievementBuffer buffer = Games.Achievements.load(null, false).await().getAchievements();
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
        final AchievementManager achievements = AppComponents.getInstance().getAchievementsManager();
        final String id = RuntimeEnvironment.getApplication().getString(R.string.achievement_beginner_games);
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
            achievements.updateAchievementsForResult(UNIT, type, 1);
            achievements.submitPendingUpdates();
        }
        GameAchievement beginner = null;
        for (GameAchievement queued : achievements.pendingUpdates)
        {
            if (queued.getId().equals(id))
            {
                beginner = queued;
            }
        }
        assertNotNull(beginner);
        assertTrue(beginner.isUnlocked());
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
        assertFalse(achievements.hasPendingUpdates());
    }

    @Test
    public void aSaveFollowedByALoadRestoresTheProgress() throws Exception
    {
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
        assertNull(Games.Snapshots.open(null, "Snapshot-hr", false).await().getSnapshot());

        // A game's results learn a word: the progress is saved.
        GameResult word = new GameResult(WORD, UNIT);
        for (GameType type : GameType.values())
        {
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

        AppComponents.getInstance().getDatabase().getSummary().clear();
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
    public void signingOutShowsTheSignedOutStateAndStaysSignedOut() throws Exception
    {
        signIn();
        assertEquals(GamesServiceManager.ConnectionState.GPS_SIGNED_IN,
                AppComponents.getInstance().getGameServices().getStatus());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.layout_sign_out).getVisibility());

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
}
