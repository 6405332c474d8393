/*
 * Shows a dialog that asks the user to press a Google +1 button and reports to the host activity,
 * which must implement PlusOneResultHandler, whether that button was pressed. The static show
 * method replaces any earlier dialog under the same fragment tag and commits a back-stack
 * transaction. Each button carries an integer view tag, and handleButtonClick turns that tag into
 * the boolean result after dismissing the dialog. Cancelling the dialog reports false, posted to
 * the next message-loop pass. The +1 button is wired up in onResume, while the cancel button uses
 * a separate listener class holding a back-reference that is cleared in onDestroyView.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.google.android.gms.plus.PlusOneButton;

public class PlusOneDialogFragment extends DialogFragment
{
    private PlusOneButton plusOneButton;
    private Button cancelButton;
    private PlusOneButtonClickListener clickListener;
    private PlusOneResultHandler resultHandler;

    //region Result Handler
    public interface PlusOneResultHandler
    {
        void onPlusOneButtonPressed(boolean pressed);
    }
    //endregion

    //region Static Show
    public static void show(FragmentActivity activity)
    {
        FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
        // The same "GPFragment" tag is used for the new dialog below, so any earlier copy is found
        // here and removed in the same transaction.
        Fragment lastFrag = activity.getSupportFragmentManager().findFragmentByTag("GPFragment");

        if (lastFrag != null)
        {
            trans.detach(lastFrag);
            trans.remove(lastFrag);
        }

        trans.addToBackStack(null);

        DialogFragment frag = new PlusOneDialogFragment();
        // If committing the show transaction throws IllegalStateException, nothing is shown and
        // the host gets no callback at all.
        try
        {
            frag.show(trans, "GPFragment");
        } catch (IllegalStateException ex)
        {
        }
    }

    //endregion

    //region Internal Methods
    private void handleButtonClick(View v)
    {
        dismiss();

        // The +1 button is tagged 0 and cancel is tagged 1, so only the +1 path reports true.
        int id = (Integer)v.getTag();
        if (resultHandler != null)
            resultHandler.onPlusOneButtonPressed(id == 0);
    }
    //endregion

    //region DialogFragment Overrides
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // A host that does not implement the interface fails here at attach time, with a
            // message naming the activity.
            resultHandler = (PlusOneResultHandler) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PlusOneResultHandler");
        }
    }


    /**
     * Called when the dialog is cancelled. The result is posted
     * to the next message loop iteration
     *
     * @param dialog The dialog reference that calls the method
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Posting defers the false result until after the cancel handling finishes, and the
        // handler is checked again when the runnable actually runs.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if(resultHandler != null)
                    resultHandler.onPlusOneButtonPressed(false);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppTheme_Dialog);
        clickListener = new PlusOneButtonClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_gplus, container, false);
        plusOneButton = view.findViewById(R.id.pob_gplus);
        // handleButtonClick reads this tag; 0 maps to a true result.
        plusOneButton.setTag(0);

        cancelButton = view.findViewById(R.id.b_dialog_cancel);
        cancelButton.setOnClickListener(clickListener);
        // Tag 1 makes handleButtonClick report false.
        cancelButton.setTag(1);

        TextView bodyView = view.findViewById(R.id.tv_df_vads_body3);
        bodyView.setText(String.format(getString(R.string.gplus_body), 5));
        AppUtils.styleTextView(bodyView);
        AppUtils.styleButton(cancelButton);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clearing the back-reference stops the listener from holding on to the fragment after its
        // view is gone.
        if (clickListener != null)
        {
            clickListener.detach();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume; a +1 click starts the supplied intent from the host activity
        // with request code 10, then dismisses the dialog and reports true.
        plusOneButton.initialize("https://play.google.com/store/apps/details?id=com.example.languageapp", new PlusOneButton.OnPlusOneClickListener() {
            @Override
            public void onPlusOneClick(Intent intent)
            {
                // Start the activity when the user clicks the button.
                getActivity().startActivityForResult(intent, 10);
                handleButtonClick(plusOneButton);
            }
        });
    }

    //endregion


    //region Click Handler Class
    /**
     * Handles all of the click events and invokes the parent method that
     * performs the proper features
     */
    static final class PlusOneButtonClickListener implements View.OnClickListener
    {
        private PlusOneDialogFragment dialog;

        public PlusOneButtonClickListener(PlusOneDialogFragment dialog){
            this.dialog = dialog;
        }

        void detach()
        {
            dialog = null;
        }

        @Override
        public void onClick(View v)
        {
            // Forwards every click to the fragment, so it only works while detach has not yet
            // cleared the reference.
            dialog.handleButtonClick(v);
        }
    }
    //endregion
}
