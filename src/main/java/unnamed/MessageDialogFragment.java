/*
 * Shows a title and message with an OK button and an optional cancel button, and reports an
 * integer result to the host activity, which must implement MessageResultListener. show packs
 * type, title, message and the OK result into arguments. onCreate reads them back into fields, and
 * onCreateView builds the view from those fields. Cancel-button text, visibility and result are
 * set later through setCancelButton and survive recreation via onSaveInstanceState and onCreate.
 * OK and a back-press cancel both report retResult; the cancel button reports its own code, 0
 * unless set.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.funeasylearn.croatian.R;

public class MessageDialogFragment extends DialogFragment
{
    public interface MessageResultListener
    {
        public void onMessageDialogResult(int result);
    }

    public enum MessageType
    {
        MDT_MESSAGE,
        MDT_ERROR
    }

    private Button okButton;
    private Button cancelButton;
    private MessageType messageType;
    private String title;
    private String message;
    private TextView messageView;
    private TextView titleView;
    private View divider;
    private ImageView titleImage;
    private MessageResultListener resultListener;
    private MessageClickHandler clickHandler;
    private String cancelButtonText;
    private String okButtonText;
    private boolean cancelButtonShown;
    private int resultCode;
    private int cancelResultCode;

    /**
     * If a fragment tagged MDFragment exists, it is returned as is with its earlier arguments, and
     * the new type, title, message and result are not applied. The returned fragment lets the
     * caller add a cancel button through setCancelButton.
     */
    public static MessageDialogFragment show(final FragmentActivity activity, final MessageType mdType, final String dTitle, final String dMessage, final int retResult)
    {
        final FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        MessageDialogFragment df;
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("MDFragment");
        if (prev != null)
        {
            df = (MessageDialogFragment)prev;
        }
        else
        {
            ft.addToBackStack(null);
            df = new MessageDialogFragment();

            Bundle args = df.getArguments();
            if (args == null)
            {
                args = new Bundle();
            }
            // The enum is stored by ordinal and rebuilt with values() in onCreate, so the order of
            // MessageType constants must stay fixed.
            args.putInt("mdType", mdType.ordinal());
            args.putString("dTitle", dTitle);
            args.putString("dMessage", dMessage);
            args.putInt("retResult", retResult);
            df.setArguments(args);
            try
            {
                // Once state is saved, show throws IllegalStateException. The catch then hands
                // retResult straight to the activity, as if OK had been pressed, so the caller
                // still gets an answer.
                df.show(ft, "MDFragment");
            }
            catch (IllegalStateException ex)
            {
                ((MessageResultListener)activity).onMessageDialogResult(retResult);
            }
        }
        return df;
    }

    private void onButtonClicked(final Button button)
    {
        dismiss();
        // The button's tag carries the result: resultCode for OK and cancelResultCode for cancel,
        // both applied in onCreateView.
        resultListener.onMessageDialogResult((Integer) button.getTag());
    }

    /**
     * The text is stored so onCreateView and a recreated dialog can apply it. A null or empty text
     * leaves the layout's own label on the button.
     */
    public void setOkButtonText(final String text)
    {
        if (okButton != null)
        {
            okButton.setText(text);
        }
        okButtonText = text;
    }

    /**
     * The text, visibility and tag are stored either way, for onCreateView and a recreated
     * dialog; onCreateView retags the button from cancelResultCode.
     */
    public void setCancelButton(final String text, final int tag)
    {
        if (cancelButton != null)
        {
            cancelButton.setText(text);
            cancelButton.setTag(tag);
            cancelButton.setVisibility(View.VISIBLE);
        }
        cancelButtonShown = true;
        cancelButtonText = text;
        cancelResultCode = tag;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            resultListener = (MessageResultListener)context;
        }
        catch (ClassCastException ex)
        {
            throw new ClassCastException(context.toString() + " must implement MessageResultListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // A back press reports resultCode, the same value as OK, not cancelResultCode.
        resultListener.onMessageDialogResult(resultCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        title = args.getString("dTitle");
        message = args.getString("dMessage");
        resultCode = args.getInt("retResult");
        messageType = MessageType.values()[args.getInt("mdType")];

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppTheme_Dialog);
        clickHandler = new MessageClickHandler(this);
        // Restores the cancel-button and OK-text state. The si0 to si3 keys must match those
        // written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            cancelButtonShown = savedInstanceState.getBoolean("si1");
            cancelButtonText = savedInstanceState.getString("si2");
            okButtonText = savedInstanceState.getString("si3");
            cancelResultCode = savedInstanceState.getInt("si0");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.dialog_message, container, false);
        okButton = v.findViewById(R.id.b_dialog_ok);
        messageView = v.findViewById(R.id.textViewMessage);
        cancelButton = v.findViewById(R.id.b_dialog_cancel);
        titleView = v.findViewById(R.id.textViewTitle);
        titleImage = v.findViewById(R.id.imageViewTitle);
        divider = v.findViewById(R.id.view1);

        // An empty title hides the title text and divider and shows the title image instead. For
        // example, title "" with message "Saved" shows only the image above the message.
        if (title.isEmpty())
        {
            titleImage.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        else
        {
            titleView.setText(title);
            titleImage.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }

        messageView.setText(message);
        okButton.setOnClickListener(clickHandler);
        cancelButton.setOnClickListener(clickHandler);
        // Tags are reapplied on every view creation, so after recreation the buttons report the
        // restored codes.
        cancelButton.setTag(cancelResultCode);
        okButton.setTag(resultCode);

        if (cancelButtonShown)
        {
            cancelButton.setText(cancelButtonText);
            cancelButton.setVisibility(View.VISIBLE);
        }
        else
        {
            // Without a setCancelButton call, only OK is visible.
            cancelButton.setVisibility(View.GONE);
        }

        if (okButtonText != null && !okButtonText.isEmpty()) {
            okButton.setText(okButtonText);
        }

        AppUtils.styleButton(okButton);
        AppUtils.styleButton(cancelButton);
        AppUtils.styleTextView(titleView);
        AppUtils.styleTextView(messageView);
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
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("si1", cancelButtonShown);
        outState.putString("si2", cancelButtonText);
        outState.putInt("si0", cancelResultCode);
        outState.putString("si3", okButtonText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    //region ClickHandler
    static final class MessageClickHandler implements View.OnClickListener
    {

        private MessageDialogFragment owner;

        public MessageClickHandler(final MessageDialogFragment owner)
        {
            this.owner = owner;
        }

        void clearOwner()
        {
            owner = null;
        }

        @Override
        public void onClick(final View view)
        {
            // A click arriving after onDestroyView has cleared the owner is ignored.
            if (owner != null)
            {
                owner.onButtonClicked((Button)view);
            }
        }
    }
    //endregion
}
