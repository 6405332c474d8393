/*
 * Shows a dialog listing languages, each row with a flag, a name and that language's name written
 * in the currently chosen language, and returns the choice to the host activity. onCreate copies
 * and sorts the cached list, picks the starting id from the argument code, the device language or
 * saved state, and appends an Other entry. onCreateView binds the list through LanguageAdapter and
 * wires OK and Cancel. Row taps go through selectItem and onLanguageSelected. OK stores the code
 * and hands it to the listener; Cancel, cancelling or an empty selection hand it null.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.funeasylearn.croatian.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LanguageDialogFragment extends DialogFragment implements LanguageItem.LanguageLookup.LanguageSelectionListener {

    /**
     * Language code to flag drawable. Most keys are two-letter codes, some carry a region suffix,
     * and "n/a" matches the code of the Other entry.
     */
    private static final Map<String, Integer> flagResources;

    static {
        flagResources = new HashMap<>();
        flagResources.put("af", R.drawable.flag_af);
        flagResources.put("sq", R.drawable.flag_sq);
        flagResources.put("ar", R.drawable.flag_ar);
        flagResources.put("az", R.drawable.flag_az);
        flagResources.put("eu", R.drawable.flag_eu);
        flagResources.put("bn", R.drawable.flag_bn);
        flagResources.put("be", R.drawable.flag_be);
        flagResources.put("bg", R.drawable.flag_bg);
        flagResources.put("ca", R.drawable.flag_ca);
        flagResources.put("zh", R.drawable.flag_zh);
        flagResources.put("tw", R.drawable.flag_tw);
        flagResources.put("hr", R.drawable.flag_hr);
        flagResources.put("cs", R.drawable.flag_cs);
        flagResources.put("da", R.drawable.flag_da);
        flagResources.put("nl", R.drawable.flag_nl);
        flagResources.put("en", R.drawable.flag_en);
        flagResources.put("eo", R.drawable.flag_eo);
        flagResources.put("et", R.drawable.flag_et);
        flagResources.put("tl", R.drawable.flag_tl);
        flagResources.put("fi", R.drawable.flag_fi);
        flagResources.put("fr", R.drawable.flag_fr);
        flagResources.put("gl", R.drawable.flag_gl);
        flagResources.put("ka", R.drawable.flag_ka);
        flagResources.put("de", R.drawable.flag_de);
        flagResources.put("el", R.drawable.flag_el);
        flagResources.put("gu", R.drawable.flag_gu);
        flagResources.put("ht", R.drawable.flag_ht);
        flagResources.put("iw", R.drawable.flag_iw);
        flagResources.put("hi", R.drawable.flag_hi);
        flagResources.put("hu", R.drawable.flag_hu);
        flagResources.put("is", R.drawable.flag_is);
        flagResources.put("in", R.drawable.flag_in);
        flagResources.put("ga", R.drawable.flag_ga);
        flagResources.put("it", R.drawable.flag_it);
        flagResources.put("ja", R.drawable.flag_ja);
        flagResources.put("kn", R.drawable.flag_kn);
        flagResources.put("ko", R.drawable.flag_ko);
        flagResources.put("la", R.drawable.flag_la);
        flagResources.put("lv", R.drawable.flag_lv);
        flagResources.put("lt", R.drawable.flag_lt);
        flagResources.put("mk", R.drawable.flag_mk);
        flagResources.put("ms", R.drawable.flag_ms);
        flagResources.put("mt", R.drawable.flag_mt);
        flagResources.put("no", R.drawable.flag_no);
        flagResources.put("fa", R.drawable.flag_fa);
        flagResources.put("pl", R.drawable.flag_pl);
        flagResources.put("pt", R.drawable.flag_pt);
        flagResources.put("ro", R.drawable.flag_ro);
        flagResources.put("ru", R.drawable.flag_ru);
        flagResources.put("sr", R.drawable.flag_sr);
        flagResources.put("sk", R.drawable.flag_sk);
        flagResources.put("sl", R.drawable.flag_sl);
        flagResources.put("es", R.drawable.flag_es);
        flagResources.put("sw", R.drawable.flag_sw);
        flagResources.put("sv", R.drawable.flag_sv);
        flagResources.put("ta", R.drawable.flag_ta);
        flagResources.put("te", R.drawable.flag_te);
        flagResources.put("th", R.drawable.flag_th);
        flagResources.put("tr", R.drawable.flag_tr);
        flagResources.put("uk", R.drawable.flag_uk);
        flagResources.put("ur", R.drawable.flag_ur);
        flagResources.put("vi", R.drawable.flag_vi);
        flagResources.put("cy", R.drawable.flag_cy);
        flagResources.put("yi", R.drawable.flag_yi);
        flagResources.put("br", R.drawable.flag_br);
        flagResources.put("am", R.drawable.flag_am);
        flagResources.put("bs", R.drawable.flag_bs);
        flagResources.put("ku", R.drawable.flag_ku);
        flagResources.put("mn", R.drawable.flag_mn);
        flagResources.put("ig", R.drawable.flag_ig);
        flagResources.put("kk", R.drawable.flag_kk);
        flagResources.put("ne", R.drawable.flag_ne);
        flagResources.put("my", R.drawable.flag_my);
        flagResources.put("jv", R.drawable.flag_jv);
        flagResources.put("km", R.drawable.flag_km);
        flagResources.put("es-rUS", R.drawable.flag_es_rus);
        flagResources.put("es-rMX", R.drawable.flag_es_rmx);
        flagResources.put("yo", R.drawable.flag_yo);
        flagResources.put("zu", R.drawable.flag_zu);
        flagResources.put("en-rUS", R.drawable.flag_en_rus);
        flagResources.put("n/a", R.drawable.flag_other);
    }

    /**
     * The host activity, set in onAttach and held weakly. Every callback checks both the reference
     * and its target before calling.
     */
    private WeakReference<LanguageDialogListener> listenerRef;
    /**
     * Sorted copy of the cached list with the Other entry at the end. It stays null when the cache
     * was empty, and onCreateView checks for that.
     */
    private List<LanguageItem> languages;
    /**
     * Holds an item id, not a list position, and -1 means nothing is chosen. It is saved under
     * "lIDX" across recreation.
     */
    private int selectedLangId;
    private ListView languageList;
    private LanguageAdapter adapter;
    private Button okButton;
    private Button cancelButton;
    private boolean noCancel;

    /**
     * Does nothing when a fragment tagged "SLFragment" already exists, so repeated calls create at
     * most one dialog. A new fragment has no arguments yet, so a Bundle is made for the code and
     * the flag.
     */
    public static void showLanguageDialog(FragmentActivity activity, String langCode, boolean noCancel) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag("SLFragment") == null) {
            LanguageDialogFragment langDialog = new LanguageDialogFragment();
            Bundle args = langDialog.getArguments();
            if (args == null) {
                args = new Bundle();
                langDialog.setArguments(args);
            }
            args.putString("aLang", langCode);
            args.putBoolean("noCancel", noCancel);
            // Shown at once, so that the tag check of a call right after this one finds it.
            langDialog.showNow(activity.getSupportFragmentManager(), "SLFragment");
        }
    }

    /**
     * Tag 1 marks OK and tag 2 marks Cancel, as set in onCreateView. The dialog is dismissed first
     * in every case, and the listener is told afterward.
     */
    private void onButtonClicked(View button) {
        int role = (int) button.getTag();
        dismiss();
        if (role == 1) {
            LanguageItem selected = adapter.getSelectedLanguage();
            // OK with nothing chosen is reported as null, the same as Cancel.
            if (selected == null) {
                if (listenerRef != null) {
                    if (listenerRef.get() != null) {
                        listenerRef.get().onLangSelected(null);
                    }
                }
            } else {
                AppComponents.getInstance().getBillingManager().onLanguageChanged();
                String codeSelected = selected.code;
                // The chosen item's own code is stored, even for the Other entry, while the
                // listener gets the returned code.
                Prefs.putString("upref-language", codeSelected);
                String langReturned;
                // The "Other" entry falls back to Croatian
                if (selected.id == 99999) {
                    langReturned = "hr";
                } else {
                    langReturned = codeSelected;
                }
                if (listenerRef != null) {
                    if (listenerRef.get() != null) {
                        listenerRef.get().onLangSelected(langReturned);
                        return;
                    }
                }
            }
        } else if (listenerRef != null) {
            if (listenerRef.get() != null) {
                listenerRef.get().onLangSelected(null);
            }
        }
    }

    /**
     * Only scrolls the list to the device language's row. It selects nothing, so the OK button
     * stays disabled.
     */
    private void selectDeviceLanguage() {
        // The platform language is converted through AppUtils.toLanguageCode, and a null result
        // skips the scroll.
        String deviceLang = AppUtils.toLanguageCode(Locale.getDefault().getLanguage());
        if (deviceLang != null) {
            int idx = LanguageItem.LanguageLookup.indexOfCode(languages, deviceLang);
            languageList.setSelection(idx);
            languageList.setSelected(false);
        }
    }

    /**
     * Reached from a row tap with the item that selectItem returned, so null from an out-of-range
     * position changes nothing. The code goes to onLangActive before confirmation, then OK is
     * enabled and the native-name column of every bound row is redrawn.
     */
    public void onLanguageSelected(LanguageItem language) {
        if (language != null) {
            selectedLangId = language.id;
            if (listenerRef != null) {
                if (listenerRef.get() != null) {
                    listenerRef.get().onLangActive(language.code);
                }
            }
            okButton.setEnabled(true);
            adapter.updateHolders(language);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            listenerRef = new WeakReference<>((LanguageDialogListener) activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement LanguageDialogListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dismiss();
        if (listenerRef != null) {
            if (listenerRef.get() != null) {
                listenerRef.get().onLangSelected(null);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // A null list from the shared cache is reported through onLangError, and the dialog closes
        // without building state, so languages stays null.
        List<LanguageItem> cachedLangs = AppComponents.getInstance().getLanguages().getItems();
        if (cachedLangs == null) {
            if (listenerRef != null) {
                if (listenerRef.get() != null) {
                    listenerRef.get().onLangError();
                }
            }
            dismissAllowingStateLoss();
        } else {
            this.languages = new ArrayList<>(cachedLangs);
            // Sorts by code, for example "de" before "en". A null item compares equal to anything.
            Collections.sort(languages, new Comparator<LanguageItem>() {
                @Override
                public int compare(LanguageItem lhsLang, LanguageItem rhsLang) {
                    if (lhsLang != null) {
                        if (rhsLang != null) {
                            return lhsLang.code.compareTo(rhsLang.code);
                        }
                    }
                    return 0;
                }
            });
            Bundle args = getArguments();
            String selectedLang = args.getString("aLang");
            this.noCancel = args.getBoolean("noCancel");
            setCancelable(!noCancel);
            // On first creation the argument code is tried, then the device language, and -1
            // remains when neither is listed. Example: aLang "xx" gives -1, and a device language
            // found at index 5 gives that item's id. On recreation the saved id is used instead.
            if (state == null) {
                int idx = LanguageItem.LanguageLookup.indexOfCode(languages, selectedLang);
                if (idx >= 0) {
                    selectedLangId = languages.get(idx).id;
                } else {
                    selectedLangId = -1;
                }
                if (selectedLangId < 0) {
                    String deviceLang = AppUtils.toLanguageCode(Locale.getDefault().getLanguage());
                    if (deviceLang != null) {
                        idx = LanguageItem.LanguageLookup.indexOfCode(languages, deviceLang);
                        if (idx >= 0) {
                            selectedLangId = languages.get(idx).id;
                        }
                    }
                }
            } else {
                selectedLangId = state.getInt("lIDX");
            }
            // Append the "Other" entry once
            if (languages.get(languages.size() - 1).id != 99999) {
                languages.add(new LanguageItem(99999, "n/a", "Other", 0, 3, false, "n/a", "n/a", false));
            }
            // setStyle takes effect only before the dialog is created, which is why it sits in
            // onCreate.
            setStyle(STYLE_NO_TITLE, R.style.Theme_AppTheme_Dialog);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("lIDX", selectedLangId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_lang, container, false);
        // Repeats the null check because onCreate may have dismissed without filling the list. The
        // inflated view is still returned in that case.
        if (languages == null) {
            if (listenerRef != null) {
                if (listenerRef.get() != null) {
                    listenerRef.get().onLangError();
                }
            }
            dismissAllowingStateLoss();
        } else {
            languageList = rootView.findViewById(R.id.langLV);
            adapter = new LanguageAdapter(getActivity(), languages, selectedLangId, this);
            languageList.setAdapter(adapter);
            okButton = rootView.findViewById(R.id.b_dialog_ok);
            cancelButton = rootView.findViewById(R.id.b_dialog_cancel);
            // These tags are the roles that onButtonClicked reads.
            okButton.setTag(1);
            cancelButton.setTag(2);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    onButtonClicked(button);
                }
            };
            okButton.setOnClickListener(clickListener);
            cancelButton.setOnClickListener(clickListener);
            if (noCancel) {
                cancelButton.setVisibility(View.GONE);
            }
            // With noCancel set, the Cancel button is hidden and neither outside touches nor back
            // dismiss the dialog.
            getDialog().setCanceledOnTouchOutside(!noCancel);
            // With nothing chosen, OK stays disabled until a row is tapped, and the list only
            // scrolls to the device language.
            if (selectedLangId < 0) {
                okButton.setEnabled(false);
                selectDeviceLanguage();
            } else {
                // Posted so the scroll runs on a later pass of the main thread's queue, after
                // onCreateView has returned. The position is found by id in the sorted list.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        int idx = LanguageItem.LanguageLookup.indexOfId(languages, selectedLangId);
                        if (idx >= 0) {
                            languageList.setSelection(idx);
                        }
                    }
                });
            }
            AppUtils.styleButton(okButton);
            AppUtils.styleButton(cancelButton);
            AppUtils.styleTextView(rootView.findViewById(R.id.textViewTitle));
            languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (adapter != null) {
                        LanguageItem selected = adapter.selectItem(position);
                        if (selected != null) {
                            // The id is stored here as well as in the adapter, so OK and
                            // onSaveInstanceState see the tap.
                            selectedLangId = selected.id;
                        }
                        onLanguageSelected(selected);
                    }
                }
            });
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Drops the adapter and the click listener before the view goes, releasing the adapter's
        // holders of the old rows.
        if (languageList != null) {
            languageList.setAdapter(null);
            languageList.setOnItemClickListener(null);
        }
        adapter = null;
        super.onDestroyView();
    }

    public interface LanguageDialogListener {
        void onLangActive(String code);

        void onLangSelected(String code);

        void onLangError();
    }

    /**
     * Tracks the chosen id, a holder for each list position (null where no row is bound), and
     * activeHolder, the row whose check mark is on.
     */
    public static class LanguageAdapter extends BaseAdapter {

        private final List<LanguageItem> languages;
        private final Context context;
        private int selectedId;
        private LanguageItemHolder activeHolder;
        private WeakReference<LanguageItem.LanguageLookup.LanguageSelectionListener> listenerRef;
        /**
         * Same length as the list, pre-filled with nulls so set(position) works for any position.
         */
        private List<LanguageItemHolder> holders;

        public LanguageAdapter(Context context, List<LanguageItem> languages, int selectedId, LanguageItem.LanguageLookup.LanguageSelectionListener listener) {
            this.languages = languages;
            this.context = context;
            this.selectedId = selectedId;
            activeHolder = null;
            listenerRef = new WeakReference<>(listener);
            holders = new ArrayList<>(languages.size());
            for (int i = 0; i < languages.size(); i++) {
                holders.add(null);
            }
        }

        private void updateHolders(LanguageItem language) {
            for (LanguageItemHolder holder : holders) {
                if (holder != null) {
                    holder.bindNativeName(language);
                }
            }
        }

        /**
         * Null when selectedId is negative, otherwise the item found by id.
         */
        public LanguageItem getSelectedLanguage() {
            LanguageItem selected = null;
            if (selectedId >= 0) {
                int idx = LanguageItem.LanguageLookup.indexOfId(languages, selectedId);
                selected = languages.get(idx);
            }
            return selected;
        }

        /**
         * Returns null and changes nothing for a position outside the list. Otherwise it moves the
         * check mark from the old active row to the new one and redraws every bound row's native
         * name.
         */
        public LanguageItem selectItem(int position) {
            LanguageItem selected = null;
            if ((position >= 0) && (position < languages.size())) {
                selected = languages.get(position);
                if (selected != null) {
                    selectedId = selected.id;
                    if (activeHolder != null) {
                        activeHolder.setSelectedState(false);
                    }
                    activeHolder = holders.get(position);
                    if (activeHolder != null) {
                        activeHolder.setSelectedState(true);
                    }
                    updateHolders(selected);
                }
            }
            return selected;
        }

        @Override
        public int getCount() {
            int res;
            if (languages == null) {
                res = 0;
            } else {
                res = languages.size();
            }
            return res;
        }

        @Override
        public Object getItem(int position) {
            Object res;
            // Positions past the end give null.
            if (position < languages.size()) {
                res = languages.get(position);
            } else {
                res = null;
            }
            return res;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View reuse, ViewGroup parent) {
            View rootView;
            if (reuse != null) {
                rootView = reuse;
                if ((activeHolder != null) &&
                        (activeHolder.getRootView() == reuse) &&
                        (activeHolder.getLanguage() != null) &&
                        (activeHolder.getLanguage().id != languages.get(position).id)) {
                    activeHolder = null;
                }
                for (int i = 0; i < holders.size(); i++) {
                    if ((holders.get(i) != null) && (holders.get(i).getRootView() == reuse)) {
                        holders.set(i, null);
                    }
                }
            } else {
                rootView = ((LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).
                        inflate(R.layout.adapter_language_item, parent, false);
            }
            LanguageItemHolder holder = new LanguageItemHolder(rootView);
            holder.bindLanguage(languages.get(position));
            holders.set(position, holder);
            // The native name is drawn only once something is chosen.
            if (selectedId >= 0) {
                holder.bindNativeName(LanguageItem.LanguageLookup.findById(languages, selectedId));
            }
            // The check mark follows the id, so a row scrolled back into view shows it again.
            if (languages.get(position).id == selectedId) {
                holder.setSelectedState(true);
                activeHolder = holder;
            } else {
                holder.setSelectedState(false);
            }
            return rootView;
        }

        /**
         * Looks up a row's views once and keeps the item it shows.
         */
        static class LanguageItemHolder {

            private final View rootView;
            private final ImageView flagView;
            private final TextView nameView;
            private final TextView nativeNameView;
            private final CheckedTextView checkView;
            private LanguageItem language;
            /**
             * The language passed in the last bindNativeName call.
             */
            private LanguageItem currentLanguage;

            public LanguageItemHolder(View rootView) {
                this.rootView = rootView;
                flagView = rootView.findViewById(R.id.iv_flag);
                nameView = rootView.findViewById(R.id.tv_lang_name);
                nativeNameView = rootView.findViewById(R.id.tv_lang_name_native);
                checkView = rootView.findViewById(R.id.ct_lang);
                checkView.setChecked(false);
                AppUtils.styleTextView(nameView);
                AppUtils.styleTextView(nativeNameView);
            }

            public View getRootView() {
                return rootView;
            }

            public void bindLanguage(LanguageItem language) {
                this.language = language;
                // A null item blanks the flag and the name.
                if (language == null) {
                    flagView.setImageDrawable(null);
                    nameView.setText("");
                } else {
                    Integer resId = flagResources.get(language.code);
                    // The flag is set only when the code has a mapping. Unmapped codes clear the
                    // image view, which a reused row would otherwise keep.
                    if (resId != null) {
                        if (resId >= 0) {
                            flagView.setImageResource(resId);
                        }
                    } else {
                        flagView.setImageDrawable(null);
                    }
                    nameView.setText(language.name);
                }
            }

            public void setSelectedState(boolean selected) {
                checkView.setChecked(selected);
            }

            public LanguageItem getLanguage() {
                return language;
            }

            /** Shows this item's name as written in the given language. */
            public void bindNativeName(LanguageItem language) {
                this.currentLanguage = language;
                // When either language is missing, the native-name text is left as it was.
                if ((language != null) && (this.language != null)) {
                    nativeNameView.setText(this.language.getNameIn(language.id));
                }
            }
        }
    }
}
