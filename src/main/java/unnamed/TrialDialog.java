/*
 * Offers a trial purchase in a dialog and tells the host activity, which must implement
 * TrialResultHandler, whether the offer was accepted or renounced. show stores the product id in
 * the arguments and onCreate reads it back; onCreateView uses it only to fetch promotion text,
 * which goes into the second body line and is rendered as HTML. The buy button is tagged 1 and the
 * cancel button 0. A click dismisses the dialog and maps the tag to accepted or renounced, while
 * cancelling or failing to show counts as renounced.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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

public class TrialDialog extends DialogFragment{
    /**
     * Set from the attaching context; results of a shown dialog are reported here.
     */
    private TrialResultHandler  resultHandler;
    private View.OnClickListener clickListener;
    /**
     * Used only to look up the promotion text in onCreateView.
     */
    private int                 productId;
    //----------------------------------------------------------------------------------------------
    public  interface TrialResultHandler{
                         void onTrialDialogOfferAccepted();
                         void onTrialDialogOfferRenounced();
    }
    //----------------------------------------------------------------------------------------------
    public static void show (FragmentActivity activity, int productId) {
        // When a "TDFragment" dialog already exists, nothing is shown and the transaction begun
        // here is never committed, so repeated calls keep the first dialog.
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        Fragment prevDialogFragment = activity.getSupportFragmentManager().findFragmentByTag("TDFragment");
        if (prevDialogFragment == null) {
            transaction.addToBackStack(null);
            DialogFragment df = new TrialDialog();
            Bundle args = df.getArguments();
            args = args == null ? new Bundle() : args;
            args.putInt("ba0",productId);
            df.setArguments(args);
            // Showing after the state is saved throws IllegalStateException; the host is then told
            // that the offer was renounced.
            try {df.show(transaction, "TDFragment");} catch (IllegalStateException e) {
                ((TrialResultHandler) activity).onTrialDialogOfferRenounced();
            }
        }
    }
    private void onButtonClicked(Button button) {
        dismiss();
        // Tag 1 accepts and 0 renounces; any other value reports nothing.
        switch((Integer)button.getTag()){
            case 0: resultHandler.onTrialDialogOfferRenounced(); break;
            case 1: resultHandler.onTrialDialogOfferAccepted(); break;
            default: break;
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks TrialResultHandler fails at attach time with a ClassCastException.
        try {resultHandler=(TrialResultHandler)context;}
        catch(ClassCastException e){throw new ClassCastException(context.toString()+" must implement IMDResultHandler");}
    }
    /**
     * Cancelling the dialog counts as renouncing the offer.
     */
    @Override public void onCancel(DialogInterface dialog) {resultHandler.onTrialDialogOfferRenounced();}
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The key matches the one written by show, which always sets an arguments bundle.
        productId = args.getInt("ba0");
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppTheme_Dialog);
    }
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Touches outside the dialog do not cancel it, so it closes through its buttons or the
        // back key.
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.dialog_like,container,false);
        Button buyButton = (Button) view.findViewById(R.id.b_dialog_like);
        // The tag values are what onButtonClicked switches on, so changing them changes which
        // callback fires.
        buyButton.setTag(Integer.valueOf(1));
        Button cancelButton = (Button)view.findViewById(R.id.b_dialog_cancel);
        cancelButton.setTag(Integer.valueOf(0));
        clickListener = new View.OnClickListener(){@Override
                                          public void onClick(View v) {TrialDialog.this.onButtonClicked((Button) v);}};
        buyButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        ((TextView)view.findViewById(R.id.tv_body1)).setText(R.string.trial_like_body1);
        ((TextView)view.findViewById(R.id.tv_body2)).setText(AppUtils.fromHtmlCompat(
                getString(R.string.trial_like_body2,
                BillingManager.Promotions.getPromoText(getContext(),productId))));
        ((TextView)view.findViewById(R.id.textViewTitle)).setText(R.string.trial_like_title);
        buyButton.setText(R.string.trial_buy_button);
        cancelButton.setText(R.string.trial_cancel_button);
        return view;
    }
    @Override public void onDestroyView() {super.onDestroyView();}
}
