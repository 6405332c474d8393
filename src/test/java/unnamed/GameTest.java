/*
 * Robolectric tests of the vocabulary game: the first card's word, picture and sound, the
 * best-score rule, the favourites entry, speech-result order and highlighting, the first-game
 * tutorial and the phoneme choice dialog. setUp maps every MediaPlayer data source to the sound's
 * offset in the pack and records each created player, so a test can tell which sound started.
 * startGame builds GameActivity with the extras the category browser sends and waits until either
 * a message dialog or a card with a picture is shown. page, card and wordOnScreen then read the
 * on-screen GameVocabFragment and its current card.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.Wait.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.speech.RecognizerIntent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.funeasylearn.base.GameActivity;
import com.funeasylearn.croatian.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The vocabulary game of a unit, started as the category browser starts it (the intent's extras).
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest
{
    private static final int UNIT = 9;

    /**
     * Shadows of the players created during a test, added by the create listener set in setUp; an
     * instance field, so each test starts with an empty list.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private GameActivity activity;

    @Before
    public void setUp()
    {
        Prefs.putString("upref-language", "en");
        AppComponents.getInstance().getSettings().setOurAdHidden(true);
        // A sound's data source is known by its offset in the pack; every sound lasts a minute.
        DataSource.setFileDescriptorTransform((fd, offset) -> Long.toString(offset));
        // Each source reports a length of 60000 ms and no preparation delay, so players can be
        // prepared and started without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The game keeps its players to itself, so they are collected here as they are created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private void startGame() throws Exception
    {
        startGame(UNIT, 0);
    }

    private void startGame(int unit, int wordId) throws Exception
    {
        // gameType is the enum's ordinal; unitId is a unit or a source offset such as
        // UserDatabase.FAVORITES_SOURCE + 8; wordId is passed as given, 0 in the plain start.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra("gameType", GameType.GAMETYPE_VOCABULARY.ordinal())
                .putExtra("unitId", unit)
                .putExtra("wordId", wordId);
        activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        // Either end is a start a test relies on: the message dialog when the source has no words,
        // otherwise the current card with a drawable in its picture.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("MDFragment") != null
                || card() != null && ((ImageView) card().getView().findViewById(R.id.word_imageView)).getDrawable() != null);
    }

    private GameVocabFragment page()
    {
        // Fragments without a view are passed over; null means no page is shown yet, which the
        // waits rely on.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
        {
            if (fragment instanceof GameVocabFragment && fragment.getView() != null)
            {
                return (GameVocabFragment) fragment;
            }
        }
        return null;
    }

    /** The card on screen. */
    private VocabItemFragment card()
    {
        GameVocabFragment page = page();
        // null when no page is shown, else the pager's fragment at its current item.
        return page == null ? null : page.getFragmentAtPosition(page.getCurrentItemId());
    }

    private WordEntry wordOnScreen()
    {
        // Throws NullPointerException when no page is shown, so callers wait first.
        return page().getItemAt(page().getCurrentItemId());
    }

    private void playToTheEnd() throws Exception
    {
        View results = activity.findViewById(R.id.l_game_results);
        // Taps next at most 10 times, idling one second of simulated time after each, until the
        // results layout shows; the assert fails if the bound runs out.
        for (int i = 0; i < 10 && results.getVisibility() != View.VISIBLE; i++)
        {
            page().getView().findViewById(R.id.textViewNext).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals(View.VISIBLE, results.getVisibility());
    }

    private static void saveBest(int score)
    {
        // Stores a best score for unit 9 of the vocabulary game; the 1 passed here matches the 1
        // best reads.
        GameResult summary = new GameResult(GameType.GAMETYPE_VOCABULARY.ordinal(), UNIT);
        summary.setBestScore(score, 1);
        AppComponents.getInstance().getProgressStats().save(summary);
    }

    private static double best()
    {
        // The score comes back as a double, hence the 0 delta in the asserts.
        return AppComponents.getInstance().getProgressStats().getGameScore(GameType.GAMETYPE_VOCABULARY, UNIT, 1);
    }

    @Test
    public void firstCardShowsItsWordAndPictureAndPlaysItsSound() throws Exception
    {
        startGame();
        WordEntry word = wordOnScreen();
        assertEquals(UNIT, word.parentId);
        assertEquals(1, word.level);
        assertEquals(word.word, ((TextView) page().getView().findViewById(R.id.trans_textView)).getText().toString());
        assertEquals(word.reading, ((TextView) card().getView().findViewById(R.id.nat_textView)).getText().toString());
        ImageView picture = (ImageView) card().getView().findViewById(R.id.word_imageView);
        assertTrue(picture.getDrawable() instanceof BitmapDrawable);

        FileSegment sound = new ResourceManager(activity, Constants.soundsFolder).openDescriptor(word.id);
        long offset = sound.getOffset();
        sound.close();
        boolean played = false;
        for (ShadowMediaPlayer player : players)
        {
            played |= player.getDataSource().equals(DataSource.toDataSource(Long.toString(offset)))
                    && player.getState() == ShadowMediaPlayer.State.STARTED;
        }
        assertTrue(played);
    }

    @Test
    public void onlyAHigherTotalBecomesTheLevelsBestScore() throws Exception
    {
        // The game scores 1000: against a stored 1000 it is not higher, so the best stays and no
        // achievement update is pending; against a stored 500 it becomes the best and an update is
        // queued.
        saveBest(1000);
        startGame();
        playToTheEnd();
        assertEquals(1000, best(), 0);
        assertFalse(AppComponents.getInstance().getAchievementsManager().hasPendingUpdates());

        saveBest(500);
        startGame();
        playToTheEnd();
        assertEquals(1000, best(), 0);
        assertTrue(AppComponents.getInstance().getAchievementsManager().hasPendingUpdates());
    }

    /** The recognizer hears the results; the list of them under the card. */
    private ListView speechResults(String... results) throws Exception
    {
        // Hands the results back through onActivityResult with request code 18 and RESULT_OK, in
        // the order the recognizer gave them.
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList(results)));
        shadowOf(activity).callOnActivityResult(18, Activity.RESULT_OK, data);
        // The speech fragment is added to the card's child manager under "vf_" plus the card's
        // word index, e.g. vf_3 for index 3; the wait covers its adding.
        waitFor(() -> card().getChildFragmentManager().findFragmentByTag("vf_" + card().getWordIndex()) != null);
        Fragment speech = card().getChildFragmentManager().findFragmentByTag("vf_" + card().getWordIndex());
        ListView list = (ListView) speech.getView().findViewById(R.id.lv_speech);
        // An adapter on the list means the results were listed.
        assertNotNull(list.getAdapter());
        return list;
    }

    /** Waits until the store holds count favourites of the unit's category 8. */
    private void awaitStarred(int count) throws Exception
    {
        UserWordsStore store = UserWordsStore.getInstance(activity);
        waitFor(() ->
        {
            // Each poll opens the store, counts once and closes it, so the store is left closed
            // between polls and after the wait.
            store.open();
            try
            {
                // An exact count: 2 after the two stars, 3 after the level 2 word.
                return store.getFavoriteIds(8).size() == count;
            }
            finally
            {
                store.close();
            }
        });
    }

    @Test
    public void theFavouritesEntryPlaysTheStarredWordsToppedUpFromTheirUnit() throws Exception
    {
        // with no word starred the entry says so and closes
        startGame(UserDatabase.FAVORITES_SOURCE + 8, 0);
        // With nothing starred the source has no words, so startGame's wait ended on the message
        // dialog, not a card.
        Dialog message = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MDFragment")).getDialog();
        assertEquals(activity.getString(R.string.game_no_words),
                ((TextView) message.findViewById(R.id.textViewMessage)).getText().toString());
        message.findViewById(R.id.b_dialog_ok).performClick();
        // OK on that message finishes the game.
        assertTrue(activity.isFinishing());

        startGame();
        Set<Integer> starred = new HashSet<>();
        // Stars the first two cards, moving to the next card after each; the set keeps their ids.
        for (int i = 0; i < 2; i++)
        {
            waitFor(() -> card() != null && card().getView() != null);
            starred.add(wordOnScreen().id);
            card().getView().findViewById(R.id.ib_cv_favorite).performClick();
            // The star shows on the word right after the click, before the store write that
            // awaitStarred waits for.
            assertTrue(wordOnScreen().getSelected());
            page().getView().findViewById(R.id.textViewNext).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        awaitStarred(2);
        // the browser's favourites entry of the unit's category 8
        startGame(UserDatabase.FAVORITES_SOURCE + 8, 0);
        Set<Integer> played = new HashSet<>();
        // The controller's item count bounds the loop; every item must come from unit 9.
        for (int i = 0; i < ((VocabController) AppComponents.getInstance().getCurrentGame()).getItemCount(); i++)
        {
            assertEquals(UNIT, page().getItemAt(i).parentId);
            played.add(page().getItemAt(i).id);
        }
        // Two starred words are topped up from their unit to 4 distinct ids, and both starred ones
        // are among them.
        assertEquals(4, played.size());
        assertTrue(played.containsAll(starred));

        // a level 2 word starred during the trial is left out once the trial's end has taken level 2 back
        AppComponents.getInstance().getSettings().setLevel(2);
        // Level 2 is set before the start, so word 1095 can be opened and starred, making the
        // stored count 3.
        startGame(UNIT, 1095);
        card().getView().findViewById(R.id.ib_cv_favorite).performClick();
        awaitStarred(3);
        // Back at level 1 the favourites game may hold only level 1 items, so the stored level 2
        // star is left out.
        AppComponents.getInstance().getSettings().setLevel(1);
        startGame(UserDatabase.FAVORITES_SOURCE + 8, 0);
        for (int i = 0; i < ((VocabController) AppComponents.getInstance().getCurrentGame()).getItemCount(); i++)
        {
            assertEquals(1, page().getItemAt(i).level);
        }
    }

    @Test
    public void speechResultsShowTheBestMatchFirst() throws Exception
    {
        startGame();
        String word = wordOnScreen().word;
        // The close result differs from the word only in its last letter; the other has an extra
        // letter in front. For sestra that is sestrx against xsestra, and the close one must be
        // listed first although the recognizer gave it second.
        String close = word.substring(0, word.length() - 1) + "x";
        assertEquals(close, speechResults("x" + word, close).getAdapter().getItem(0));
    }

    @Test
    public void anAccentedSpeechResultIsHighlightedWhole() throws Exception
    {
        // Unit 10 opened at word 1101, a word with an accented letter.
        startGame(10, 1101);
        assertEquals("liječnik", wordOnScreen().word);
        ListView list = speechResults("liječnik");
        // Renders the first row and reads its spans: one colour span of all 8 characters of
        // liječnik, so the accented letter does not split the match.
        Spanned text = (Spanned) ((TextView) list.getAdapter().getView(0, null, list)).getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(8, text.getSpanEnd(spans[0]) - text.getSpanStart(spans[0]));
    }

    @Test
    public void theFirstGameShowsItsStepsOnceEach() throws Exception
    {
        startGame();
        View overlay = activity.findViewById(R.id.layout_tutorial);
        StringBuilder texts = new StringBuilder();
        // Four rounds: each idles two seconds, records the overlay text if it shows, taps its
        // button except in the last round, then moves the pager one page without animation.
        for (int i = 0; i < 4; i++)
        {
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            if (overlay.getVisibility() == View.VISIBLE)
            {
                texts.append(((TextView) overlay.findViewById(R.id.tv_tutorial)).getText()).append('|');
                if (i < 3) activity.findViewById(R.id.mb_tutorial).performClick();
            }
            // swiped (undrawn, the pager's smooth scroll never moves its pages)
            ViewPager pager = (ViewPager) page().getView().findViewById(R.id.viewPager_vocab);
            pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        }
        // Each expected step text is followed by '|', in the order shown.
        assertEquals(activity.getString(R.string.tutorial_sp) + "|" + activity.getString(R.string.tutorial_sr) + "|"
                + activity.getString(R.string.tutorial_ph) + "|" + activity.getString(R.string.tutorial_fav) + "|", texts.toString());
        // slow play, speech, phoneme, favourite
        assertEquals(new HashSet<>(Arrays.asList("-3", "1", "3", "4")), new HashSet<>(Arrays.asList(activity
                .getSharedPreferences("TutorialPreferences", Context.MODE_PRIVATE).getString("TVI_1", "").split(";"))));
        // the game is left with the last step, the favourite, on screen: the next game does not show it
        startGame();
        // The same two seconds after which each step showed above.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_tutorial).getVisibility());
    }

    @Test
    public void theFirstPhonemeTapAsksNativeOrTranscriptionOnce() throws Exception
    {
        startGame();
        View phonemes = page().getView().findViewById(R.id.view_ph_click);
        // The first tap shows the PDFragment dialog; choosing transcription stores the setting and
        // dismisses it.
        phonemes.performClick();
        ShadowLooper.idleMainLooper();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("PDFragment");
        dialog.getView().findViewById(R.id.buttonTrans).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppComponents.getInstance().getSettings().isPhonemeTranscription());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PDFragment"));

        // The choice is remembered: the second tap shows no dialog and the card shows its
        // phonemes.
        phonemes.performClick();
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PDFragment"));
        assertTrue(card().isPhonemesShown());
    }
}
