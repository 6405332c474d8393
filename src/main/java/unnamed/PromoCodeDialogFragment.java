/*
 * Collects a promo code, checks it against a remote server on a background task, and reports a
 * PromoCodeResult to the host activity, which must implement PromoCodeResultListener. OK stays
 * disabled until the input holds exactly 10 characters; pressing it disables OK again and starts a
 * PromoCodeTask. The task tests network and host reachability, sends a GET, maps the HTTP status
 * to a result, and calls dismissWithResult on the dialog it holds weakly. The cancel button and a
 * back press both report PCR_CANCELED. The keyboard opens on resume and on focus, and hides on
 * clicks, cancel and focus loss.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.funeasylearn.croatian.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;

public class PromoCodeDialogFragment extends DialogFragment
{
    public interface PromoCodeResultListener
    {
        void onPromoCodeDialogResult(PromoCodeResult result);
    }

    /**
     * Order matters: checkPromoCode maps HTTP status 512 plus the ordinal to each value, so 512 is
     * PCR_CANCELED and 516 is PCR_NO_INTERNET.
     */
    public enum PromoCodeResult
    {
        PCR_CANCELED,
        PCR_INVALID,
        PCR_UNLOCK_LEVELS,
        PCR_PREMIUM,
        PCR_NO_INTERNET
    }

    private Button okButton;
    private Button cancelButton;
    private EditText promoCodeInput;
    private PromoCodeResultListener resultListener;
    private PromoCodeClickHandler clickHandler;

    /**
     * Uses both the activity and this fragment's view, so it must run while the view exists.
     */
    private void hideKeyboard()
    {
        final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Returns without showing anything if a fragment tagged pcf is already present. An
     * IllegalStateException from show, thrown once state is saved, is swallowed.
     */
    public static void show(final FragmentActivity activity)
    {
        final FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("pcf");
        if (prev != null)
        {
            return;
        }
        ft.addToBackStack(null);

        final PromoCodeDialogFragment df = new PromoCodeDialogFragment();

        try
        {
            df.show(ft, "pcf");
        }
        catch (IllegalStateException ex)
        {
        }
    }

    private void showKeyboard(final View view)
    {
        view.requestFocus();
        final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks the input method to stay open until it is closed explicitly.
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    private void onButtonClicked(final Button button)
    {
        hideKeyboard();
        // Tag 1 is OK and submits the code; tag 2 is cancel, which dismisses and reports
        // PCR_CANCELED at once.
        int tag = (Integer) button.getTag();
        switch (tag)
        {
            case 1:
                submitPromoCode();
                break;

            case 2:
                this.dismiss();
                resultListener.onPromoCodeDialogResult(PromoCodeResult.PCR_CANCELED);
                break;

        }
    }

    private void validateInput(final String code)
    {
        // Only the length is checked: "ABCDE12345" enables OK, while nine or eleven characters
        // disable it.
        boolean enable = code.length() == 10;
        okButton.setEnabled(enable);
    }

    private void submitPromoCode()
    {
        String promo = promoCodeInput.getText().toString();
        // Disabling OK before the task starts keeps a second press from launching a second check.
        okButton.setEnabled(false);
        PromoCodeTask task = new PromoCodeTask(resultListener, this);
        // The code travels as the first element of the params array that checkPromoCode reads.
        task.execute(new String[]{promo});
    }

    /**
     * The task calls this when the check finishes. The dialog closes before the listener hears the
     * result.
     */
    void dismissWithResult(final PromoCodeResult result)
    {
        this.dismiss();
        resultListener.onPromoCodeDialogResult(result);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            resultListener = (PromoCodeResultListener)context;
        }
        catch (ClassCastException ex)
        {
            throw new ClassCastException(context.toString() + " must implement IRWResultHandler");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        hideKeyboard();
        resultListener.onPromoCodeDialogResult(PromoCodeResult.PCR_CANCELED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getArguments();
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppTheme_Dialog);
        clickHandler = new PromoCodeClickHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.getDialog().setCanceledOnTouchOutside(false);

        final View v = inflater.inflate(R.layout.dialog_promo_code, container, false);

        okButton = (Button)v.findViewById(R.id.b_dialog_ok);
        cancelButton = (Button)v.findViewById(R.id.b_dialog_cancel);
        promoCodeInput = (EditText)v.findViewById(R.id.editTextPromoCode);

        okButton.setText(R.string.rw_dialog_button_send);
        okButton.setTag(1);
        cancelButton.setTag(2);

        okButton.setOnClickListener(clickHandler);
        cancelButton.setOnClickListener(clickHandler);
        okButton.setEnabled(false);

        promoCodeInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
            {
                // Revalidates on every edit, so OK tracks the current length.
                validateInput(s.toString());
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
            {

            }

            @Override
            public void afterTextChanged(final Editable s)
            {

            }
        });

        promoCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus)
            {
                if (hasFocus)
                {
                    showKeyboard(promoCodeInput);
                }
                else
                {
                    hideKeyboard();
                }
            }
        });
        return v;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if (clickHandler != null)
        {
            clickHandler.clearOwner();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Posting to the input's queue defers the keyboard request to a later pass of the UI loop,
        // after onResume returns.
        promoCodeInput.post(new Runnable()
        {
            @Override
            public void run()
            {
                showKeyboard(promoCodeInput);
            }
        });
    }


    @Override
    public void onStart()
    {
        super.onStart();
    }

    //region PromoCodeTask
    static class PromoCodeTask extends BackgroundTask
    {
        /**
         * Weak references let the dialog and listener be collected while the check runs. A cleared
         * dialog reference means the result is dropped.
         */
        final WeakReference<PromoCodeResultListener> listenerRef;
        final WeakReference<PromoCodeDialogFragment> dialogRef;

        public PromoCodeTask(final PromoCodeResultListener listener, final PromoCodeDialogFragment dialog)
        {
            listenerRef = new WeakReference<>(listener);
            dialogRef = new WeakReference<>(dialog);
        }

        /**
         * Returns true only when a network is available, the host name resolves, and the address
         * answers on port 443.
         */
        private boolean isHostReachable(final Context context, final String host)
        {
            if (NetworkUtils.isNetworkAvailable(context))
            {
                final InetAddress addr = NetworkUtils.resolveHost(host);
                if (addr != null && NetworkUtils.isReachable(addr, 443))
                {
                    return true;
                }
            }

            return false;
        }

        public PromoCodeResult checkPromoCode(final String... params)
        {
            final String promo = params[0];
            // Stays PCR_CANCELED when the status code falls outside the mapped range, for example
            // a plain 200 or 404.
            PromoCodeResult result = PromoCodeResult.PCR_CANCELED;
            HttpURLConnection connection = null;
            try
            {
                final String url = "https://www.promo-check.example/download/promocode/check_promo_code.php?pc=" + URLEncoder.encode(promo, "UTF-8");
                if (isHostReachable(dialogRef.get().getContext(), "www.promo-check.example"))
                {
                    connection = (HttpURLConnection)new URL(url).openConnection();
                    connection.setRequestMethod("GET");
                    connection.connect();
                    final int code = connection.getResponseCode();
                    // Response codes from 512 upward map onto the PromoCodeResult values
                    int offset = 512;
                    // With five values, the accepted codes are 512 to 516. For example, 514 minus
                    // 512 gives index 2, which is PCR_UNLOCK_LEVELS.
                    if (code >= offset && code < offset + PromoCodeResult.values().length)
                    {
                        result = PromoCodeResult.values()[code - offset];
                    }
                }
                else
                {
                    result = PromoCodeResult.PCR_NO_INTERNET;
                }
            }
            catch (IOException ex)
            {
                // Network failures are rethrown unchecked instead of being turned into a result.
                throw new RuntimeException(ex);
            }
            finally
            {
                if (connection != null)
                {
                    connection.disconnect();
                }
            }
            return result;
        }

        public void deliverResult(final PromoCodeResult result)
        {
            super.onPostExecute(result);

            // The result is delivered only if the dialog has not been collected.
            if (dialogRef.get() != null)
            {
                dialogRef.get().dismissWithResult(result);
            }
        }

        @Override
        public void onError(final Exception ex)
        {
            super.onError(ex);
            // A failed check closes the dialog and reports PCR_CANCELED, the same as a user
            // cancel.
            if (dialogRef.get() != null)
            {
                dialogRef.get().dismissWithResult(PromoCodeResult.PCR_CANCELED);
            }
        }

        @Override
        public void onPostExecute(final Object result)
        {
            deliverResult((PromoCodeResult)result);
        }

        @Override
        public Object doInBackground(final Object... objects)
        {
            return checkPromoCode((String[])objects);
        }
    }
    //endregion

    //region ClickHandler
    static final class PromoCodeClickHandler implements View.OnClickListener
    {
        private PromoCodeDialogFragment owner;

        public PromoCodeClickHandler(final PromoCodeDialogFragment fragment)
        {
            owner = fragment;
        }

        void clearOwner()
        {
            owner = null;
        }

        @Override
        public void onClick(final View view)
        {
            if (owner != null)
            {
                owner.onButtonClicked((Button)view);
            }
        }
    }
    //endregion
}
