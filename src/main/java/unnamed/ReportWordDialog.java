/*
 * Lets the user report a problem with one word entry and sends the report to a server in the
 * background. show packs the media id, word, phoneme and translation into the arguments, and
 * onCreate reads them back and builds the spinner labels, two of which include the word and the
 * translation. Choosing a report type in the spinner sets up the text input and the send button.
 * Typing re-enables sending for the three text types, and pressing send dismisses the dialog and
 * hands a ReportWordData to ReportWordTask. The task makes a GET request and reports true or false
 * to the host activity through ReportWordResultHandler; cancelling reports false directly.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.funeasylearn.croatian.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class ReportWordDialog extends DialogFragment {
    //----------------------------------------------------------------------------------------------
    private int                     mediaId;
    /**
     * Word and translation appear in spinner labels and input hints, and one of them is sent as
     * the reported database value, depending on the type.
     */
    private String                  word;
    /**
     * onCreate has already wrapped it in square brackets, so hints and the phoneme report use it
     * as it is.
     */
    private String                  phoneme;
    private String                  translation;
    /**
     * Set in onAttach from the host activity; a cancel reports false here, and a sent report
     * passes this handler to the task.
     */
    private ReportWordResultHandler resultHandler;
    private ReportButtonListener    buttonListener;
    private ReportSpinnerListener   spinnerListener;
    // widgets
    private Button                  sendButton,cancelButton;
    private Spinner                 errorSpinner;
    private TextView                inputLabel;
    private EditText                userInput,commentInput;
    /**
     * Built once in onCreate; the index order matches the RW_ constants and reportTypeLabelIds.
     */
    private String[]                spinnerItems;
    private View                    userInputLayout;

    //----------------------------------------------------------------------------------------------
                   public interface ReportWordResultHandler{void onReportWordDialogResult(boolean result);}
    //----------------------------------------------------------------------------------------------
    static class ReportWordData {
        /**
         * Holds one report; each field becomes one query parameter of the request URL.
         */
        final int    mediaId;
        final String langCode,errorCode,dbWord,data,comment,uid;
        ReportWordData(int mediaId, String langCode, String errorCode, String dbWord,
                       String data, String comment) {
            this.mediaId   = mediaId;
            this.langCode  = langCode;
            this.errorCode = errorCode;
            this.dbWord    = dbWord;    // word, translation or translation with phoneme
            this.data      = data;      // user data from his input
            this.comment   = comment;
            // The user id is read from settings when the data object is built, not when the
            // request is sent.
            this.uid       = AppComponents.getInstance().getSettings().getUserId();
        }
    }
    //----------------------------------------------------------------------------------------------
    static class ReportWordTask extends BackgroundTask<ReportWordData, Void, Boolean> {
        /**
         * Held weakly so a pending request does not keep the handler alive; if it has been
         * collected, the result is dropped.
         */
        final WeakReference<ReportWordResultHandler> resultHandlerRef;
        public ReportWordTask(ReportWordResultHandler resultHandler) {
            this.resultHandlerRef = new WeakReference<>(resultHandler);
        }
        /**
         * Fills the seven "?" placeholders in order, skipping the first "?", which separates path
         * from query. Each search starts just past the last replacement. The inserted values
         * contain no literal "?" because the integer has none and Uri.encode escapes it, so each
         * search finds the next placeholder. For example, mediaId 57 turns "media_id=?" into
         * "media_id=57".
         */
        private static String buildReportUrl(ReportWordData reportWordData) {
            StringBuilder urlBuilder = new StringBuilder("http://reports.example/report/report.php?" +
                    "media_id=?&lang_code=?&error_code=?&db_word=?&data=?&comment=?&uid=?&submit=submit");
            int queryParamIndex = urlBuilder.indexOf("?");
            queryParamIndex = urlBuilder.indexOf("?", queryParamIndex + 1);
            urlBuilder.replace(queryParamIndex, queryParamIndex + 1, Integer.toString(reportWordData.mediaId));
            queryParamIndex = urlBuilder.indexOf("?", queryParamIndex + 1);
            urlBuilder.replace(queryParamIndex, queryParamIndex + 1, Uri.encode(reportWordData.langCode));
            queryParamIndex = urlBuilder.indexOf("?", queryParamIndex + 1);
            urlBuilder.replace(queryParamIndex, queryParamIndex + 1, Uri.encode(reportWordData.errorCode));
            queryParamIndex = urlBuilder.indexOf("?", queryParamIndex + 1);
            urlBuilder.replace(queryParamIndex, queryParamIndex + 1, Uri.encode(reportWordData.dbWord));
            queryParamIndex = urlBuilder.indexOf("?", queryParamIndex + 1);
            urlBuilder.replace(queryParamIndex, queryParamIndex + 1, Uri.encode(reportWordData.data));
            queryParamIndex = urlBuilder.indexOf("?", queryParamIndex + 1);
            urlBuilder.replace(queryParamIndex, queryParamIndex + 1, Uri.encode(reportWordData.comment));
            queryParamIndex = urlBuilder.indexOf("?", queryParamIndex + 1);
            urlBuilder.replace(queryParamIndex, queryParamIndex + 1, Uri.encode(reportWordData.uid));
            return urlBuilder.toString();
        }
        /**
         * Only the first element of params is sent.
         */
        @Override public Boolean doInBackground(ReportWordData... params) {
            boolean result = true;
            HttpURLConnection urlConn = null;
            try {
                String uri             = buildReportUrl(params[0]);
                URL url                = new URL(uri);
                urlConn                = (HttpURLConnection)url.openConnection();
                urlConn.setRequestMethod("GET");
                urlConn.connect();
                int respCode           = urlConn.getResponseCode();
                // Only HTTP 202 Accepted counts as success; any other code, including 200, yields
                // false.
                switch(respCode) {
                    case HttpURLConnection.HTTP_ACCEPTED: // response from server: all is OK.
                        break;
                    default:
                        result = false;
                }
            } catch (IOException e) { throw new RuntimeException (e); }
            finally { if(urlConn != null) urlConn.disconnect(); }
            return result;
        }
        @Override public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The result is delivered only while the handler is still reachable.
            if(resultHandlerRef.get() != null)
                resultHandlerRef.get().onReportWordDialogResult(result);
        }
        @Override public void onFailed(Exception exception) {
            super.onFailed(exception);
            // The failure path reports false, the same as a response other than 202.
            if(resultHandlerRef.get() != null)
                resultHandlerRef.get().onReportWordDialogResult(false);
        }
    }
    //----------------------------------------------------------------------------------------------
    private static final int[] reportTypeLabelIds = {
            R.string.rw_dialog_rb_word,
            R.string.rw_dialog_rb_translation,
            R.string.rw_dialog_rb_image,
            R.string.rw_dialog_rb_phoneme,
            R.string.rw_dialog_rb_sound };


    //----------------------------------------------------------------------------------------------
    @Override                       public void onAttach(Activity activity)
        {super.onAttach(activity);
         // A host that lacks ReportWordResultHandler fails at attach time with a
         // ClassCastException that names the activity.
         try{resultHandler=(ReportWordResultHandler)activity;}
         catch(ClassCastException e){throw new ClassCastException(activity.toString()+" must implement ReportWordResultHandler");}}
    @Override                       public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The keys match those written by show, which always sets an arguments bundle before
        // showing.
        mediaId     = args.getInt("dfrw_ba0");
        word        = args.getString("dfrw_ba1");
        // Because of string concatenation, a missing phoneme argument becomes "[null]".
        phoneme     = "["+args.getString("dfrw_ba2")+"]";
        translation = args.getString("dfrw_ba3");
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppTheme_Dialog);
        buttonListener = new ReportButtonListener(this);
        spinnerListener = new ReportSpinnerListener(this);
        // prepare spinner items and add words into the first two elements of array
        spinnerItems = new String[reportTypeLabelIds.length];
        for(int i=0; i<reportTypeLabelIds.length; i++)
            spinnerItems[i] = getResources().getString(reportTypeLabelIds[i]);
        // The word and the translation are added in parentheses to the first two labels; for
        // example, label L with word W becomes "L (W)".
        spinnerItems[0] += " " + "("+word+")";
        spinnerItems[1] += " " + "("+translation+")";
    }
    /**
     * A cancel reports false straight to the handler and sends no request.
     */
    @Override public void onCancel(DialogInterface dialog) {resultHandler.onReportWordDialogResult(false);}
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Touches outside the dialog do not cancel it, so it closes through its buttons or the
        // back key.
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.dialog_report_word, container, false);
        sendButton    = view.findViewById(R.id.b_dialog_ok);
        cancelButton  = view.findViewById(R.id.b_dialog_cancel);
        inputLabel    = view.findViewById(R.id.textViewUserInput);
        userInputLayout = view.findViewById(R.id.llUserInput);
        errorSpinner  = view.findViewById(R.id.spinnerRW);
        sendButton.setText(R.string.rw_dialog_button_send);
        // onButtonClicked switches on these tags: 1 sends the report and 2 only closes the dialog.
        sendButton.setTag(Integer.valueOf(1));
        cancelButton.setTag(Integer.valueOf(2));
        sendButton.setOnClickListener(buttonListener);
        cancelButton.setOnClickListener(buttonListener);
        commentInput = view.findViewById(R.id.editTextUserComment);
        userInput    = view.findViewById(R.id.editTextUserInput);
        // The adapter lists spinnerItems in array order, so spinner positions match the RW_
        // constants.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),R.layout.spinner_item,spinnerItems);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        errorSpinner.setOnItemSelectedListener(spinnerListener);
        errorSpinner.setAdapter(adapter);
        errorSpinner.setSelection(RW_WORD);
        // Send starts disabled because the default type, word, needs input; updateInputForType
        // sets the button again whenever a type is selected.
        sendButton.setEnabled(false);
        // Each change in the input box checks again whether the current type allows sending.
        userInput.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable s) {}
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count)
                {onInputChanged(s.toString());}
        });
        return view;
    }
    @Override                       public void onDestroyView() {
        super.onDestroyView();
        // Detaching keeps late clicks and selections from reaching the dialog after its views are
        // gone.
        if(buttonListener != null)  buttonListener.detach();
        if(spinnerListener!= null)  spinnerListener.detach();
    }
    @Override                       public void onStart(){super.onStart();
    }
    //----------------------------------------------------------------------------------------------
    static final class ReportButtonListener implements View.OnClickListener {
        /**
         * Cleared by detach; clicks are ignored afterwards.
         */
        private ReportWordDialog dialog;
        public ReportButtonListener(ReportWordDialog dialog){this.dialog=dialog;}
        void detach(){dialog=null;}
        @Override public void onClick(View view){if(dialog != null) dialog.onButtonClicked((Button)view);}
    }
    static final class ReportSpinnerListener implements AdapterView.OnItemSelectedListener {
        private ReportWordDialog dialog;
        public ReportSpinnerListener(ReportWordDialog dialog){this.dialog=dialog;}
        void detach(){dialog=null;}
        @Override  public void onItemSelected(AdapterView<?> parent,View view,int position,long id){
            if(dialog != null) dialog.updateInputForType(position);
        }
        @Override  public void onNothingSelected(AdapterView<?> parent){/*do nothing*/}
    }
    //----------------------------------------------------------------------------------------------
    private static final int RW_WORD          = 0;
    /**
     * Spinner positions; they must stay in line with reportTypeLabelIds and the spinnerItems
     * order.
     */
    private static final int RW_TRANSLATION   = 1;
    private static final int RW_IMAGE         = 2;
    private static final int RW_PHONEME       = 3;
    private static final int RW_MP3_FILE      = 4;
    //----------------------------------------------------------------------------------------------
    private void updateInputForType(int inputType){
        // The input is cleared on every type change, so text typed for one type is not carried
        // over to another.
        userInput.setText("");
        // Image and sound reports need no input, so send is enabled for them; the three text types
        // start disabled until onInputChanged sees text.
        boolean enableSendButton = true;
        switch(inputType){
             case RW_WORD:
                 inputLabel.setText(getString(R.string.rw_dialog_input_word));
                 userInput.setHint("("+word+")");
                 userInputLayout.setVisibility(View.VISIBLE);
                 enableSendButton = false;
                 break;
            case RW_PHONEME:
                inputLabel.setText(getString(R.string.rw_dialog_input_phoneme));
                userInput.setHint(phoneme);
                userInputLayout.setVisibility(View.VISIBLE);
                enableSendButton = false;
                break;
            case RW_TRANSLATION:
                inputLabel.setText(getString(R.string.rw_dialog_input_word));
                userInput.setHint("("+translation+")");
                userInputLayout.setVisibility(View.VISIBLE);
                enableSendButton = false;
                break;
            case RW_IMAGE:
                 userInputLayout.setVisibility(View.GONE);
                 break;
            case RW_MP3_FILE:
                 userInputLayout.setVisibility(View.GONE);
                 break;
            default:
                 Log.e("MDFragment","reportWord >> invalid spinner position");
                 break;
        }
        sendButton.setEnabled(enableSendButton);
    }
    private void onInputChanged(String inputString){
        // Uses the current spinner position; for image and sound, the button state that
        // updateInputForType set is left as it is.
        switch (errorSpinner.getSelectedItemPosition()){
            case RW_WORD:
            case RW_PHONEME:
            case RW_TRANSLATION:
                // Any non-empty input enables send, even whitespace alone; for example, " " has
                // length 1.
                sendButton.setEnabled( !( inputString.length()==0) );
                break;
            default: /*do nothing*/ break;
        }
    }

    /**
     * The handler, not the dialog, is passed, so the outcome can still be reported after the
     * dialog is dismissed.
     */
    private void submitReport(ReportWordData wordData) {
        new ReportWordTask(resultHandler).execute(wordData);
    }

    /**
     * Unlike the other dialogs, an existing "MDFragment" dialog is replaced rather than kept.
     * isTranslationSwapped decides which value goes into each key. Not swapped: "dfrw_ba2" =
     * phoneme and "dfrw_ba3" = translation. Swapped: the two are exchanged.
     */
    public static void show (FragmentActivity activity, int mediaId,String word, String translation, String phoneme){
         // The transaction starts before the old dialog is looked up, so removing it and showing
         // the new one are committed together.
         FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
         Fragment prevDialogFragment = activity.getSupportFragmentManager().findFragmentByTag("MDFragment");
         if(prevDialogFragment != null){
             transaction.detach(prevDialogFragment);
             transaction.remove(prevDialogFragment);
         }
         transaction.addToBackStack(null);
         DialogFragment df = new ReportWordDialog();
         // A newly constructed fragment has no arguments, so a new Bundle is normally created
         // here.
         Bundle args = df.getArguments();
         if(args == null) args = new Bundle();
         boolean swapped = AppComponents.getInstance().getSettings().isTranslationSwapped();
         args.putInt   ("dfrw_ba0",mediaId);
         args.putString("dfrw_ba1",word);
         args.putString("dfrw_ba3" , swapped?phoneme:translation);
         args.putString("dfrw_ba2" , !swapped?phoneme:translation);
         df.setArguments(args);
         // If showing throws IllegalStateException, the host gets false at once, as if the report
         // had failed.
         try {df.show(transaction, "MDFragment");} catch (IllegalStateException e)
            {((ReportWordResultHandler)activity).onReportWordDialogResult(false);}
    }
    private void sendReport() {
        // Builds one ReportWordData from the selected type and the inputs; only the word report
        // uses the language code from settings, and the other four send a fixed code literal.
        final String langCode = AppComponents.getInstance().getSettings().getLanguageCode();
        String commentStr = commentInput.getText().toString();
        String dataStr    = userInput.getText().toString();
        String dbWord;
        switch(errorSpinner.getSelectedItemPosition()){
            case RW_WORD:
               dbWord = word;
               submitReport(new ReportWordData(mediaId,langCode, "wrong_word", dbWord, dataStr, commentStr));
               break;
            case RW_PHONEME:
                // The phoneme report joins the translation and the bracketed phoneme; for example,
                // translation T and phoneme P give "T[P]".
                dbWord = translation + phoneme;
                submitReport(new ReportWordData(mediaId,"hr","wrong_phoneme", dbWord, dataStr, commentStr));
                break;
            case RW_TRANSLATION:
                dbWord = translation;
                submitReport(new ReportWordData(mediaId,"hr","wrong_translation", dbWord, dataStr, commentStr));
                break;
            case RW_IMAGE:
                dbWord = translation;
                // Image and sound reports drop any typed text and send an empty data value.
                dataStr= "";
                submitReport(new ReportWordData(mediaId,"hr","wrong_image", dbWord, dataStr, commentStr));
                break;
            case RW_MP3_FILE:
                dbWord = translation;
                dataStr= "";
                submitReport(new ReportWordData(mediaId,"hr","wrong_sound", dbWord, dataStr, commentStr));
                break;
            default:
                Log.e("MDFragment","reportWord >> invalid spinner position");
                break;
        }
        // Disabled after sending so this view cannot send the same report twice.
        sendButton.setEnabled(false);
    }
   private void onButtonClicked(Button button) {
        int btnTag = ((Integer)button.getTag()).intValue();
        // The dialog is dismissed before sendReport runs; the report task delivers its outcome
        // through the handler, not through this dialog.
        dismiss();
        switch(btnTag){
            case 1:  sendReport();break;
            case 2:  break;
        }
    }
}
