/*
 * Drives MainActivity under Robolectric through its columns, drawer, settings, notification,
 * dialogs and tutorial overlay, and checks what it stores in the shared settings and which
 * activities it starts. Helpers build and lay out the activity at 1080×1920, find a column's
 * LevelFragment by frame id and click list rows by item id, so tests act on rows as they are
 * drawn. Settings go through AppComponents.getInstance(), and several tests start more than one
 * activity, so what one activity saves (tutorial steps, hint counts, the permission request) is
 * seen by the next in the same test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.funeasylearn.base.MainActivity;
import com.funeasylearn.base.StoreActivity;
import com.funeasylearn.croatian.R;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
    /**
     * Marks the intro video seen before the activity is built; every call makes a new activity
     * over the same settings.
     */
    private static MainActivity start()
    {
        AppComponents.getInstance().getSettings().setIntroVideoSeen(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        layOut(activity);
        return activity;
    }

    private static void layOut(MainActivity activity)
    {
        // Pending main-looper tasks run first, so fragments and adapters posted during startup
        // exist before measuring.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // A RecyclerView binds child rows only when laid out, and tap() looks for rows among those
        // children, so each step lays out again.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    private static LevelFragment column(MainActivity activity, int frameId)
    {
        // The columns are child fragments of the fragment in R.id.layout_is_group, one per frame;
        // a frame holding another type throws ClassCastException.
        return (LevelFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layout_is_group)
                .getChildFragmentManager().findFragmentById(frameId);
    }

    /** Scrolls the column to the item with the id, as a user would, and taps its row. */
    private static void tap(MainActivity activity, int frameId, int id)
    {
        RecyclerView list = (RecyclerView) column(activity, frameId).getView();
        ItemAdapter adapter = (ItemAdapter) list.getAdapter();
        // Items start at getLoopOffset(), so item i sits at adapter position getLoopOffset() + i;
        // with an offset of 100 the third item is position 102. There is no break, so with a
        // repeated id the list ends scrolled to the last match.
        for (int i = 0; i < adapter.getSize(); i++)
        {
            if (adapter.getItem(adapter.getLoopOffset() + i).id == id)
            {
                list.scrollToPosition(adapter.getLoopOffset() + i);
                layOut(activity);
            }
        }
        // Only rows laid out after the scroll are searched; performClick goes through the row's
        // own listener, and the following layout lets the next step see the new state.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            if (adapter.getItem(list.getChildAdapterPosition(row)).id == id)
            {
                row.performClick();
                layOut(activity);
                return;
            }
        }
        // Reached when the id is not in the adapter or its row was not laid out.
        throw new AssertionError("no row for " + id);
    }

    private static String ids(MainActivity activity, int frameId)
    {
        ItemAdapter adapter = (ItemAdapter) ((RecyclerView) column(activity, frameId).getView()).getAdapter();
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < adapter.getSize(); i++)
        {
            // The comma is added only when another item follows, so four items give
            // "29,30,17028,16902" with no trailing comma.
            ids.append(adapter.getItem(adapter.getLoopOffset() + i).id).append(i + 1 < adapter.getSize() ? "," : "");
        }
        return ids.toString();
    }

    /** Taps the drawer row of the menu item with the id and returns the row. */
    private static View tapDrawerRow(MainActivity activity, int itemId)
    {
        ListView list = (ListView) activity.findViewById(R.id.lv_drawer);
        ListAdapter adapter = list.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++)
        {
            if (adapter.getItemId(position) == itemId)
            {
                // getView with a null convertView builds a new row instead of returning the one on
                // screen; that row is the one clicked and returned, so the caller checks the state
                // the click left on it.
                View row = adapter.getView(position, null, list);
                list.performItemClick(row, position, itemId);
                return row;
            }
        }
        // Reached when no row's item id equals itemId.
        throw new AssertionError("no drawer row " + itemId);
    }

    /** At a phone's density a column shows a few rows, which the next list's rows reuse. */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void aCategoryFillsTheUnitsAUnitTheGamesAndPlayReportsTheSelection()
    {
        // "en" is stored as the interface language before startup.
        Prefs.putString("upref-language", "en");
        MainActivity activity = start();

        // Category 28 in the first column fills the unit column.
        tap(activity, R.id.frame_L1, 28);
        // the category's favourites and the words answered wrongly end the units
        assertEquals("29,30,17028,16902", ids(activity, R.id.frame_L2_all));
        // No word is chosen in the unit column yet, which is why the game intent below carries
        // wordId 0.
        assertNull(column(activity, R.id.frame_L2_all).getSelectedWord());

        // Unit 30's games are 1 to 5, and each names the unit as its parent.
        tap(activity, R.id.frame_L2_all, 30);
        assertEquals("1,2,3,4,5", ids(activity, R.id.frame_L3));
        ItemAdapter games = (ItemAdapter) ((RecyclerView) column(activity, R.id.frame_L3).getView()).getAdapter();
        assertEquals(30, games.getItem(games.getLoopOffset()).parentId);

        tap(activity, R.id.frame_L3, 3);
        // The play button is found by view id 1 inside the main fragment's layout, an id set at
        // run time rather than from R.
        View play = activity.findViewById(R.id.layout_is_group).findViewById(1);
        play.performClick();
        // Runs the work the click posted, so the started intent is recorded.
        shadowOf(Looper.getMainLooper()).idle();

        // getNextStartedActivity removes the intent it returns, so the second play's check sees
        // only its own intent.
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.funeasylearn.base.GameActivity", game.getComponent().getClassName());
        assertEquals(3, game.getIntExtra("gameType", -1));
        assertEquals(30, game.getIntExtra("unitId", -1));
        assertEquals(0, game.getIntExtra("wordId", -1));

        // a category's first unit, then another category's first unit (on the row that showed the first)
        tap(activity, R.id.frame_L1, 8);
        tap(activity, R.id.frame_L2_all, 9);
        tap(activity, R.id.frame_L1, 21);
        tap(activity, R.id.frame_L2_all, 22);
        // Unit 22 is shown on a reused row that first held unit 9; play must start the unit now
        // chosen, 22.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(22, shadowOf(activity).getNextStartedActivity().getIntExtra("unitId", -1));
    }

    @Test
    public void theDailyWordOpensItsUnitAndTheSettingsSwitchStopsIt() throws Exception
    {
        Prefs.putString("upref-language", "en");
        MainActivity activity = start();
        // The first start asks for POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // the trial has run out while level 2 is saved
        AppComponents.getInstance().getSettings().setLevel(2);
        // commit() writes synchronously, so the trial end is stored before the alarm fires.
        RuntimeEnvironment.getApplication().getSharedPreferences("billing", Context.MODE_PRIVATE).edit()
                .putLong("trialEnd", 1).commit();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // The daily-word alarm repeats every AlarmManager.INTERVAL_DAY, 86,400,000 ms.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // Sending the alarm's PendingIntent runs the daily-word work now instead of a day later.
        alarm.operation.send();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(
                Context.NOTIFICATION_SERVICE));
        // Polls at most 100 times, each advancing the main looper 100 ms and sleeping 10 ms of
        // real time so work on other threads can post back; it stops at the first notification,
        // and the asserts below fail if none came.
        for (int i = 0; i < 100 && notifications.size() == 0; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // the word WordPicker chose, suggested once
        long history = Long.parseLong(AppComponents.getInstance().getSettings().getWordHistory());
        WordEntry word = AppComponents.getInstance().getCourses().getCurrentCourse().getWordRepository()
                .getWordEntry((int) history);
        assertEquals((1L << 32) | word.id, history);
        // A level-1 word though level 2 was saved, as the trial's end was stored first.
        assertEquals(1, word.level);
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals(word.word, shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(word.reading, shown.extras.getString(Notification.EXTRA_TEXT));

        // The intent inside the notification's PendingIntent; building a second MainActivity from
        // it is what tapping the notification opens.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        layOut(opened);
        // the permission is asked for once
        assertNull(shadowOf(opened).getLastRequestedPermission());
        // The opened activity's unit column has chosen the item whose id is the word's parentId.
        assertEquals(word.parentId, column(opened, R.id.frame_L2_all).getSelectedWord().id);

        // Drawer item 1 opens the settings, which hold the notification switch.
        tapDrawerRow(opened, 1);
        shadowOf(Looper.getMainLooper()).idle();
        opened.findViewById(R.id.sw_settings_notifications).performClick();
        assertTrue(AppComponents.getInstance().getSettings().isNotificationsOff());
        // Turning notifications off also cancels the daily alarm.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void theDrawersSoundRowFlipsTheSetting()
    {
        Prefs.putString("upref-language", "en");
        MainActivity activity = start();
        // Sound starts on.
        assertTrue(AppComponents.getInstance().getSettings().isSoundOn());

        // Each tap on drawer item 11 flips the sound setting, and the returned row's switch shows
        // the new value; a second tap turns it back on.
        View row = tapDrawerRow(activity, 11);
        assertFalse(AppComponents.getInstance().getSettings().isSoundOn());
        assertFalse(((SwitchCompat) row.findViewById(R.id.switch_item)).isChecked());

        tapDrawerRow(activity, 11);
        assertTrue(AppComponents.getInstance().getSettings().isSoundOn());
    }

    @Test
    public void aLockedLevelStaysLocked()
    {
        Prefs.putString("upref-language", "en");
        // The trial end and setWarned are stored before startup.
        RuntimeEnvironment.getApplication().getSharedPreferences("billing", Context.MODE_PRIVATE).edit()
                .putLong("trialEnd", 1).commit();
        AppComponents.getInstance().getSettings().setWarned();
        MainActivity activity = start();

        tapDrawerRow(activity, 18);
        View advanced = tapDrawerRow(activity, 21);
        // The level row shows its next-item arrow.
        assertEquals(View.VISIBLE, advanced.findViewById(R.id.iv_next_item).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();

        // The level stays 1; the tap instead adds the unlock dialog under the tag
        // "DialogFragmentUnlock".
        assertEquals(1, AppComponents.getInstance().getSettings().getLevel());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("DialogFragmentUnlock") != null);
    }

    /** The settings' level toggles still reach the host after their view is made again, as on a back-stack return. */
    @Test
    public void aSettingsLevelTapAfterItsViewIsMadeAgainOffersTheUnlock()
    {
        Prefs.putString("upref-language", "en");
        RuntimeEnvironment.getApplication().getSharedPreferences("billing", Context.MODE_PRIVATE).edit()
                .putLong("trialEnd", 1).commit();
        AppComponents.getInstance().getSettings().setWarned();
        MainActivity activity = start();
        tapDrawerRow(activity, 1);
        shadowOf(Looper.getMainLooper()).idle();

        FragmentManager children = activity.getSupportFragmentManager().findFragmentById(R.id.layout_is_group)
                .getChildFragmentManager();
        Fragment levels = children.findFragmentById(R.id.layout_settings_diff);
        // commitNow runs each transaction at once: detach destroys the fragment's view and attach
        // makes a new one, so the click below lands on a newly made tb_diff2.
        children.beginTransaction().detach(levels).commitNow();
        children.beginTransaction().attach(levels).commitNow();
        activity.findViewById(R.id.tb_diff2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AppComponents.getInstance().getSettings().getLevel());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("DialogFragmentUnlock") != null);
    }

    @Test
    public void theTrialsEndTakesBackTheLevelItOpened()
    {
        Prefs.putString("upref-language", "en");
        // Level 2 is set before any trial end is stored, and startup keeps it.
        AppComponents.getInstance().getSettings().setLevel(2);
        AppComponents.getInstance().getSettings().setIntroVideoSeen(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(2, AppComponents.getInstance().getSettings().getLevel());

        RuntimeEnvironment.getApplication().getSharedPreferences("billing", Context.MODE_PRIVATE).edit()
                .putLong("trialEnd", 1).commit();
        // Pause and resume make the activity read the trial end again, which drops the level to 1.
        controller.pause().resume();
        layOut(activity);

        assertEquals(1, AppComponents.getInstance().getSettings().getLevel());
        tapDrawerRow(activity, 18);
        View intermediate = tapDrawerRow(activity, 20);
        assertEquals(View.VISIBLE, intermediate.findViewById(R.id.iv_next_item).getVisibility());
        // Row 20 is the intermediate level row, with its arrow and the udiff_inter label.
        assertEquals(activity.getString(R.string.udiff_inter), ((TextView) intermediate.findViewById(R.id.tv_item)).getText().toString());
    }

    @Test
    public void theStoreRowOffersPremiumAndItsOkOpensTheStore()
    {
        Prefs.putString("upref-language", "en");
        MainActivity activity = start();
        tapDrawerRow(activity, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Drawer item 2 shows the dialog tagged "PDFragment".
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PDFragment");
        dialog.getDialog().findViewById(R.id.b_dialog_ok).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The store is built from this same intent, so it sees PurchaseType.DIALOG under
        // "pSource".
        assertEquals(Constants.PurchaseType.DIALOG, intent.getSerializableExtra("pSource"));
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        store.findViewById(R.id.b_store_remove_ads).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The remove-ads tap leaves the store open, and neither ads-removed nor premium is
        // recorded.
        assertFalse(store.isFinishing());
        assertFalse(AppComponents.getInstance().getSettings().isAdsRemoved());
        assertFalse(AppComponents.getInstance().getSettings().isPremium());
    }

    @Test
    public void aChosenLanguageIsStoredAndOkWaitsForARow()
    {
        // Locale.setDefault is JVM-wide, so the original is restored in finally to keep French out
        // of later tests.
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.FRENCH);
        try
        {
            // No "upref-language" is stored here, and startup shows the language dialog
            // "SLFragment".
            MainActivity activity = start();
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SLFragment");
            View ok = dialog.getView().findViewById(R.id.b_dialog_ok);
            // OK stays disabled until a row is chosen.
            assertFalse(ok.isEnabled());

            ListView languages = (ListView) dialog.getView().findViewById(R.id.langLV);
            View german = languages.getAdapter().getView(0, null, languages);
            // Row 0 is German, named in English under the French default.
            assertEquals("German", ((TextView) german.findViewById(R.id.tv_lang_name)).getText().toString());
            languages.performItemClick(german, 0, 0);
            assertTrue(ok.isEnabled());

            ok.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("de", AppComponents.getInstance().getSettings().getLanguageCode());
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("SLFragment"));
        }
        finally
        {
            Locale.setDefault(device);
        }
    }

    /** The tutorial step on screen after a while (null for none); "next" closes it. */
    private static String step(MainActivity activity)
    {
        // Two seconds of looper time let a delayed step appear.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        View overlay = activity.findViewById(R.id.layout_tutorial);
        if (overlay.getVisibility() != View.VISIBLE)
        {
            return null;
        }
        // "next" is clicked before the text is read, so the returned text is that of the step just
        // dismissed, as long as the click leaves the TextView's text in place.
        activity.findViewById(R.id.mb_tutorial).performClick();
        return ((TextView) overlay.findViewById(R.id.tv_tutorial)).getText().toString();
    }

    @Test
    public void theMainStepsShowOnceEachAndTheSettingsRowBringsThemBack()
    {
        Prefs.putString("upref-language", "en");
        MainActivity activity = start();
        // Steps follow the user's path: settings at start, shuffle after a category, search after
        // a unit, and then none.
        assertEquals(activity.getString(R.string.tutorial_sett), step(activity));
        tap(activity, R.id.frame_L1, 28);
        assertEquals(activity.getString(R.string.tutorial_shuffle), step(activity));
        tap(activity, R.id.frame_L2_all, 30);
        assertEquals(activity.getString(R.string.tutorial_search), step(activity));
        assertNull(step(activity));

        // A new activity remembers the steps already shown, so none comes back.
        activity = start();
        assertNull(step(activity));
        tapDrawerRow(activity, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The tutorials button resets the steps, so the next new activity shows the settings step
        // again.
        activity.findViewById(R.id.b_settings_tutorials).performClick();
        assertEquals(activity.getString(R.string.tutorial_sett), step(start()));
    }

    @Test
    public void theThumbHintStopsAfterItsThirdShowing()
    {
        Prefs.putString("upref-language", "en");
        // Each run is a new activity over the same settings, and six seconds of looper time cover
        // the hint's delay; the count persists, so runs 1 to 3 show the hint and run 4 does not.
        for (int run = 1; run <= 4; run++)
        {
            MainActivity activity = start();
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            assertEquals(run <= 3 ? View.VISIBLE : View.GONE, activity.findViewById(R.id.iv_play_thump).getVisibility());
        }
    }

    @Test
    public void theThumbHintWaitsWhileTheScreenIsLeft()
    {
        Prefs.putString("upref-language", "en");
        AppComponents.getInstance().getSettings().setIntroVideoSeen(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Left before the hint's five seconds: none is shown or counted while away, one comes on the return.
        controller.pause().stop();
        // Six seconds pass while the activity is stopped, and the count stays 0.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(0, AppComponents.getInstance().getSettings().getThumbHintCount());
        controller.restart().resume();
        // Only one second passes after the return, yet the hint is visible and counted once.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.iv_play_thump).getVisibility());
        assertEquals(1, AppComponents.getInstance().getSettings().getThumbHintCount());
    }
}
