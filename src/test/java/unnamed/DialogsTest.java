/*
 * Robolectric tests of the main screen's dialogs: the rate dialog's two exits and the analytics
 * hit each sends, the support contact dialog and the ticket it files, the word report dialog whose
 * send button follows its correction field and whose report reaches a local server, and the intro
 * video of a first start. Most tests start MainActivity through startMain, which marks the intro
 * video as seen so that video is not started first. dialogView then reads a dialog fragment's view
 * by tag, and lastHit reads the newest analytics hit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.VideoView;

import com.funeasylearn.base.MainActivity;
import com.funeasylearn.base.VideoActivity;
import com.funeasylearn.croatian.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.support.SupportDesk;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import example.reports.ReportServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest
{
    @Before
    public void setUp()
    {
        // The word of the day may be shown: its permission request would be one more started screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static MainActivity startMain()
    {
        // Without this flag a first start opens VideoActivity, as
        // introVideoAtFirstStartReportsClosedOnOk shows, and that started screen would be what
        // getNextStartedActivity returns.
        AppComponents.getInstance().getSettings().setIntroVideoSeen(true);
        // setup() takes the activity through create, start and resume to visible, so it is on
        // screen before a dialog is shown.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static View dialogView(MainActivity activity, String tag)
    {
        // DialogFragment.show commits a fragment transaction that runs on the main looper; idling
        // it lets findFragmentByTag find the fragment with its view. A tag with no fragment gives
        // a NullPointerException, and a fragment that is not a DialogFragment fails the cast.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private static Map<String, String> lastHit()
    {
        // Reads the last hit of the last tracker, so two calls with nothing sent between them
        // return the same hit; an empty tracker or hit list throws IndexOutOfBoundsException.
        List<Tracker> trackers = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getTrackers();
        List<Map<String, String>> hits = trackers.get(trackers.size() - 1).getSentHits();
        return hits.get(hits.size() - 1);
    }

    @Test
    public void rateNotNowAndNeverReportTheirResults()
    {
        MainActivity activity = startMain();
        activity.showRateDialog();
        View view = dialogView(activity, "RDFragment");
        view.findViewById(R.id.buttonOK).performClick();          // Yes: the rate screen
        view.findViewById(R.id.buttonCancel).performClick();      // Not now
        // Idles 500 ms of simulated time so work the click posted with a delay runs before the hit
        // is read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("ua-rate", lastHit().get("action"));
        assertEquals("EP_NOT_NOW", lastHit().get("label"));
        // Not now must leave the activity without starting another screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Second round, other branch: cancel on the first screen leads to the feedback screen,
        // whose OK sends EP_FEEDBACK and opens support.
        activity.showRateDialog();
        view = dialogView(activity, "RDFragment");
        view.findViewById(R.id.buttonCancel).performClick();      // Not really: the feedback screen
        assertEquals(View.VISIBLE, view.findViewById(R.id.tv_feedback).getVisibility());
        view.findViewById(R.id.buttonOK).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("EP_FEEDBACK", lastHit().get("label"));
        // The latest AlertDialog being shown is what proves support was opened by the feedback OK.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());  // support
    }

    @Test
    public void supportTicketCarriesTheFeedbackFields()
    {
        MainActivity activity = startMain();
        activity.openSupport();
        AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
        // The contact dialog's view is a single EditText that holds the message.
        EditText message = (EditText) shadowOf(contact).getView();
        message.setText("The sound of a word is missing");
        contact.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted, so the ticket exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        SupportDesk support = AppComponents.getInstance().getSupport();
        SupportDesk.Ticket ticket = support.getTickets().get(0);
        assertEquals("The sound of a word is missing", ticket.getMessage());
        CustomField field = ticket.getFields().get(0);
        assertEquals(Long.valueOf(31125749), field.getId());
        // The first custom field carries a text report that begins with an application section
        // giving the package identifier.
        assertTrue(field.getValue().startsWith("#Application\n-Identifier: com.funeasylearn.croatian\n"));
        // A new ticket has no unread reply; one added reply raises the count from 0 to 1.
        assertEquals(0, support.getUnreadCount());
        support.addReply("Thanks, we will add it.");
        assertEquals(1, support.getUnreadCount());
    }

    @Test
    public void wordReportNeedsACorrectionAndReachesTheServer() throws Exception
    {
        // The report is sent to this local server on port 80; stopping it in finally frees the
        // port even when an assert fails.
        ReportServer server = new ReportServer(80);
        server.start();
        try
        {
            // Set before the activity starts, and expected back as lang_code "en".
            Prefs.putString("upref-language", "en");
            MainActivity activity = startMain();
            // The 42 given here returns as media_id and "kuća" as db_word in the report.
            ReportWordDialog.show(activity, 42, "kuća", "house", "kuːtɕa");
            View view = dialogView(activity, "MDFragment");
            Button send = (Button) view.findViewById(R.id.b_dialog_ok);
            EditText correction = (EditText) view.findViewById(R.id.editTextUserInput);
            // Send follows the correction field: disabled while it is empty, enabled once it holds
            // text, disabled again when cleared.
            assertFalse(send.isEnabled());
            correction.setText("kuca");
            assertTrue(send.isEnabled());
            correction.setText("");
            assertFalse(send.isEnabled());

            correction.setText("kuća?");
            ((EditText) view.findViewById(R.id.editTextUserComment)).setText("a typo & more");
            send.performClick();
            // Real time has to pass for the report to reach the server, so the loop sleeps 20 ms
            // and idles the looper up to 250 times, about 5 seconds, until a toast appears.
            for (int i = 0; i < 250 && ShadowToast.getLatestToast() == null; i++)
            {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(activity.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast());
            // The question mark and the ampersand come back unchanged, so the fields survive the
            // trip as typed.
            Map<String, String> report = server.getReports().get(0);
            assertEquals("42", report.get("media_id"));
            assertEquals("en", report.get("lang_code"));
            assertEquals("wrong_word", report.get("error_code"));
            assertEquals("kuća", report.get("db_word"));
            assertEquals("kuća?", report.get("data"));
            assertEquals("a typo & more", report.get("comment"));
            assertEquals(AppComponents.getInstance().getSettings().getUserId(), report.get("uid"));
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void introVideoAtFirstStartReportsClosedOnOk()
    {
        // startMain is not used, so the intro flag is not set and the first start opens
        // VideoActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());

        // The started intent is handed to VideoActivity so it runs with the extras MainActivity
        // gave it.
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The video is shown in a dialog fragment tagged "vtf".
        View view = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("vtf")).getView();
        VideoView video = (VideoView) view.findViewById(R.id.tutorial_video_view);
        View ok = view.findViewById(R.id.tutorial_video_ok_button);
        // The video URI ends with the raw id of intro_sd, and OK stays gone until playback
        // completes.
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + R.raw.intro_sd));
        assertEquals(View.GONE, ok.getVisibility());
        // Calling the completion listener directly ends playback; it is given a null player.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, ok.getVisibility());
        ok.performClick();
        // OK finishes VideoActivity, and a fresh MainActivity then starts nothing, so the closed
        // intro is remembered.
        assertTrue(activity.isFinishing());

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
