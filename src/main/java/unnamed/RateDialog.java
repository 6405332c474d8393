/*
 * Shows a three-screen rating prompt as a dialog fragment and reports a RateResult to the host
 * activity, which must implement RateResultHandler. The first screen asks whether to rate.
 * Agreeing moves to the rate screen, the other button moves to the feedback screen, and either
 * button on those two screens ends the dialog after a short delay. Each button carries the ordinal
 * of the RateResult it stands for as its tag, which showState sets and onButtonClicked reads back.
 * The current screen is kept in promptState and saved under "ps", so a recreated dialog reopens on
 * the same screen.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.funeasylearn.croatian.R;

public class RateDialog extends DialogFragment{
    /**
     * Set in onAttach from the host activity; clicks on the last two screens and cancels report
     * their results here.
     */
    private RateResultHandler           resultHandler;
    private Button                      okButton;
    private Button                      cancelButton;
    private TextView                    promptText;
    private TextView                    rateText;
    private TextView                    feedbackText;
    private TextView                    titleText;
    /**
     * Created once in onCreate and shared by both buttons; it forwards clicks until onDestroyView
     * detaches it.
     */
    private RateButtonListener          clickListener;
    /**
     * Screen now showing; showState writes it, and onButtonClicked reads it to choose between
     * moving on and finishing.
     */
    private RatePromptState             promptState;
    //
    public enum RateResult{EP_OK,EP_NOT_NOW,EP_NEVER,EP_FEEDBACK,EP_CANCEL}
    /**
     * The ordinal is saved in the instance state and turned back into a value in onCreate, so
     * reordering these constants would reopen the wrong screen after recreation.
     */
    public enum RatePromptState{PS_PROMT,PS_RATE,PS_FEEDBACK}
    public interface  RateResultHandler {void onRateDialogResult(RateResult outcome);}
    //
    public static void show (FragmentActivity activity){
        // The dialog is shown only when no fragment tagged "RDFragment" exists, so repeated calls
        // while it is up add nothing.
        Fragment prevDialogFragment = activity.getSupportFragmentManager().findFragmentByTag("RDFragment");
        if (prevDialogFragment == null){
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            DialogFragment df = new RateDialog();
            try {
                // Showing after the activity saved its state throws IllegalStateException; the
                // activity then gets EP_CANCEL, so the caller still gets a result although nothing
                // appeared.
                df.show(transaction, "RDFragment");
            } catch (IllegalStateException e) {((RateResultHandler)activity).onRateDialogResult(RateResult.EP_CANCEL);}
        }
    }
    private void onButtonClicked(Button button) {
        // Maps the tag back by ordinal, so the enum order must match what showState stored; for
        // example EP_NOT_NOW is stored as 2 and read back as values()[2].
        final RateResult result = RateResult.values()[((Integer)button.getTag()).intValue()];
        switch(promptState){
            case PS_PROMT:
                // The first screen reports nothing. EP_OK goes to the rate screen, and the cancel
                // button, tagged EP_CANCEL on this screen, goes to the feedback screen.
                if(result == RateResult.EP_OK)      showState(RatePromptState.PS_RATE);
                else                                showState(RatePromptState.PS_FEEDBACK);
                break;
            default:                                // rate, feedback okCancel
                // On the rate and feedback screens, closing and reporting wait 500 ms. The result
                // is captured before the delay, and the Handler posts to the thread that handled
                // the click. The buttons are disabled so a second tap posts no second result.
                okButton.setEnabled(false);
                cancelButton.setEnabled(false);
                new Handler().postDelayed(new Runnable () {
                    @Override public void run() {RateDialog.this.dismiss();
                        resultHandler.onRateDialogResult(result);}}, 500);
                break;
        }
    }
    private void showState(RatePromptState promptState){
        // Stored first so that onSaveInstanceState and later clicks see the screen now showing.
        this.promptState = promptState;
        switch(promptState){
            case PS_PROMT:
                // The prompt message is a format string with one argument, filled with the app
                // name string.
                promptText.setText(String.format(getString(R.string.promt_rate_msg),getString(com.zendesk.sdk.R.string.app_name)));
                promptText.setVisibility(View.VISIBLE);
                rateText.setVisibility(View.INVISIBLE);
                feedbackText.setVisibility(View.INVISIBLE);
                titleText.setText(com.zendesk.sdk.R.string.app_name);
                okButton.setText(R.string.rate_yes);
                cancelButton.setText(R.string.rate_never);
                // The tags, rewritten on every screen change, let the same two buttons stand for
                // different results on each screen.
                okButton.setTag(Integer.valueOf(RateResult.EP_OK.ordinal()));
                cancelButton.setTag(Integer.valueOf(RateResult.EP_CANCEL.ordinal()));
                break;
            case PS_RATE:
                promptText.setVisibility(View.INVISIBLE);
                rateText.setVisibility(View.VISIBLE);
                feedbackText.setVisibility(View.INVISIBLE);
                titleText.setText(R.string.promt_rate_title);
                okButton.setText(R.string.rate_now);
                cancelButton.setText(R.string.rate_not_now);
                okButton.setTag(Integer.valueOf(RateResult.EP_OK.ordinal()));
                cancelButton.setTag(Integer.valueOf(RateResult.EP_NOT_NOW.ordinal()));
                break;
            case PS_FEEDBACK:
                promptText.setVisibility(View.INVISIBLE);
                rateText.setVisibility(View.INVISIBLE);
                feedbackText.setVisibility(View.VISIBLE);
                titleText.setText(R.string.promt_rate_title_feedback);
                okButton.setText(R.string.rate_now);
                cancelButton.setText(R.string.rate_not_now);
                okButton.setTag(Integer.valueOf(RateResult.EP_FEEDBACK.ordinal()));
                cancelButton.setTag(Integer.valueOf(RateResult.EP_CANCEL.ordinal()));
                break;
        }
    }
    public static void hide(FragmentActivity activity) {
        // Removes the dialog by tag without a back stack entry; no result reaches the handler on
        // this path, and nothing happens if no dialog is showing.
        Fragment prevDialogFragment = activity.getSupportFragmentManager()
                                           .findFragmentByTag("RDFragment");
        if(prevDialogFragment != null) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.remove(prevDialogFragment);
            transaction.commit();
        }
    }
    //
    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that lacks RateResultHandler fails here at attach time with a ClassCastException
        // that names the activity.
        try{resultHandler=(RateResultHandler)activity;}
        catch(ClassCastException e){throw new ClassCastException(activity.toString()+" must implement RateResultHandler");}
    }
    @Override public void onCancel (DialogInterface dialog) {
        // Unlike a button result, a cancel is reported at once, without the 500 ms delay.
        dismiss();
        resultHandler.onRateDialogResult(RateResult.EP_CANCEL);
    }
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppTheme_Dialog);
        clickListener = new RateButtonListener(this);
        // On recreation the saved ordinal picks the screen; a new dialog starts on the prompt
        // screen.
        if(savedInstanceState != null)  promptState = RatePromptState.values()[savedInstanceState.getInt("ps")];
        else                            promptState = RatePromptState.PS_PROMT;
    }
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.dialog_rate, container, false);
        okButton = view.findViewById(R.id.buttonOK);
        cancelButton = view.findViewById(R.id.buttonCancel);
        okButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        AppUtils.styleButton(okButton);
        AppUtils.styleButton(cancelButton);
        titleText = view.findViewById(R.id.TextView01);
        AppUtils.styleTextView(titleText);
        promptText = view.findViewById(R.id.tv_promt);
        AppUtils.styleTextView(promptText);
        rateText = view.findViewById(R.id.tv_rate);
        AppUtils.styleTextView(rateText);
        feedbackText = view.findViewById(R.id.tv_feedback);
        AppUtils.styleTextView(feedbackText);
        // Sets texts, visibility and tags for whichever screen promptState names, so a restored
        // dialog shows that screen's buttons with their own meanings.
        showState(promptState);
        return view;
    }
    @Override public void onDestroyView() {
        super.onDestroyView();
        // Detaching keeps clicks that arrive after the view is gone from reaching onButtonClicked,
        // which uses the button fields.
        if(clickListener != null)
            clickListener.detach();
    }
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to choose the starting screen.
        outState.putInt("ps", promptState.ordinal());
    }
    //
    static final class RateButtonListener implements View.OnClickListener {
        /**
         * Cleared by detach; onClick ignores clicks once it is null.
         */
        private RateDialog dialog;
        public RateButtonListener(RateDialog dialog){this.dialog = dialog;}
        void detach(){this.dialog = null;}
        @Override public void onClick(View view){if(dialog != null)     dialog.onButtonClicked((Button) view);}
    }
}
