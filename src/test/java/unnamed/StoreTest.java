/*
 * Robolectric tests of the paid state, the store and the unlock dialog, all read through the
 * AppComponents singleton. Purchases come from the static set in the billing stub. That set
 * outlives each test, so a test that sets a purchase takes it back in a finally block. The promo
 * test talks to a locally started PromoCodeServer and polls the main looper until the reply's
 * toast appears. The unlock test seeds the database summary before MainActivity is built.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.funeasylearn.base.MainActivity;
import com.funeasylearn.base.StoreActivity;
import com.funeasylearn.croatian.R;

import example.promo_check.PromoCodeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreTest
{
    @Test
    public void aNewUserIsUnpaidSeesAdsAndTheLevelLock()
    {
        UserSettings settings = AppComponents.getInstance().getSettings();
        assertFalse(settings.isPremium());
        assertFalse(settings.isAdsRemoved());
        assertFalse(settings.isRegistered());
        // A new user has only level 1 unlocked and the full TRIAL_DAYS still left.
        assertEquals(1, AppComponents.getInstance().getBillingManager().getUnlockedLevel());
        assertEquals(BillingManager.TRIAL_DAYS, settings.getAdvancedDaysLeft());
    }

    @Test
    public void onlyAPurchaseSetByTheTestRemovesTheAds()
    {
        // The store's own purchase flow buys nothing and returns to the caller.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class);
        intent.putExtra("pSource", Constants.PurchaseType.NATIVE_AD);
        // With these extras the store starts the purchase at once. The billing stub posts a "not
        // bought" result, so idling the looper ends in RESULT_CANCELED with nothing changed.
        intent.putExtra("startIAB", true);
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(store.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(store).getResultCode());
        assertFalse(AppComponents.getInstance().getSettings().isAdsRemoved());

        // Records the purchase directly in the stub's static set; the finally block takes it back
        // so later tests start unpaid.
        BillingService.setPurchased("remove_ads", true);
        try
        {
            assertTrue(AppComponents.getInstance().getSettings().isAdsRemoved());
            assertFalse(AppComponents.getInstance().getSettings().isPremium());
            store = Robolectric.buildActivity(StoreActivity.class).setup().get();
            assertFalse(store.findViewById(R.id.b_store_remove_ads).isEnabled());
            // Only remove_ads is owned, so its button is disabled while premium can still be
            // bought.
            assertTrue(store.findViewById(R.id.b_store_premium).isEnabled());
        }
        finally
        {
            BillingService.setPurchased("remove_ads", false);
        }
    }

    @Test
    public void aPromoCodeIsRefusedAsInvalid() throws Exception
    {
        // The promo server is started from its keystore file and stopped in finally, even if an
        // assertion fails.
        PromoCodeServer server = PromoCodeServer.start("target/promo-server/server.p12", "changeit".toCharArray());
        try
        {
            ActivityController<StoreActivity> controller = Robolectric.buildActivity(StoreActivity.class).setup();
            StoreActivity store = controller.get();
            store.findViewById(R.id.b_store_promo).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment dialog = (DialogFragment) store.getSupportFragmentManager().findFragmentByTag("pcf");
            EditText code = (EditText) dialog.getDialog().findViewById(R.id.editTextPromoCode);
            Button send = (Button) dialog.getDialog().findViewById(R.id.b_dialog_ok);

            code.setText("ABCDE1234");
            assertFalse(send.isEnabled());
            code.setText("ABCDE12345");
            // A 9-character code keeps Send disabled and a 10-character one enables it.
            assertTrue(send.isEnabled());
            send.performClick();
            // The reply arrives off the main thread, so the looper is polled every 50 ms for up to
            // 200 rounds (about 10 s) until a toast shows.
            for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++)
            {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(store.getString(R.string.promo_invalid), ShadowToast.getTextOfLatestToast());
            // A refused code shows the invalid-code toast, closes the "pcf" dialog and grants
            // neither premium nor registration.
            assertNull(store.getSupportFragmentManager().findFragmentByTag("pcf"));
            assertFalse(AppComponents.getInstance().getSettings().isPremium());
            assertFalse(AppComponents.getInstance().getSettings().isRegistered());
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void theUnlockDialogShowsBothScores()
    {
        // 30 learned words of level 1 (k 1..4 of units 9, 10, 22, ...) give 30 flowers.
        int[] units = {9, 10, 22, 23, 29, 30, 40, 41};
        for (int n = 0; n < 30; ++n)
        {
            // Four word ids per unit: id = 1000 + unit × 10 + (n % 4) + 1. For example, n = 5
            // gives unit 10 and id 1102, and n = 29 gives unit 41 and id 1412. This makes 7 full
            // units plus 2 words, 30 in all.
            GameResult word = new GameResult(1000 + units[n / 4] * 10 + n % 4 + 1, units[n / 4]);
            for (GameType type : GameType.values())
            {
                // The word counts as learned only when every game type is marked correct.
                word.setAlphabet(type, GameResult.Alphabet.WSL_CORRECT);
            }
            AppComponents.getInstance().getDatabase().getSummary().put(word.getWordId(), word);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog for unlocking level 2 shows the user's 30 points against the 100 required,
        // and its progress bar shows the same numbers.
        main.openUnlockDialog(2);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DialogFragmentUnlock");
        assertEquals("30", ((TextView) dialog.getDialog().findViewById(R.id.tv_user_score)).getText().toString());
        assertEquals("100", ((TextView) dialog.getDialog().findViewById(R.id.tv_req_score)).getText().toString());
        ProgressBar bar = (ProgressBar) dialog.getDialog().findViewById(R.id.progressBar1);
        assertEquals(100, bar.getMax());
        assertEquals(30, bar.getProgress());
    }
}
