/*
 * Backs a searchable RecyclerView of words grouped under category header rows, where rows above a
 * level limit are shown as locked. rebuildItems flattens the word list into allItems, collapsing
 * runs of over-limit words into placeholders and inserting a header before each category's group.
 * visibleIndices then maps each adapter position to an index in allItems, and filter rewrites that
 * mapping as the query changes. WordViewHolder draws a row in one of four states, toggles
 * expansion on header clicks, and sends favorite, sound, vocabulary-game and locked-level actions
 * back through the adapter to a weakly held SearchListener. Expanded rows are tracked by word id
 * in expandedIds, which saveState and restoreState carry across a Bundle and refreshExpanded
 * reapplies to the rows on screen.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.funeasylearn.base.ui.search.SearchWordsRecyclerView;
import com.funeasylearn.croatian.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchAdapter extends RecyclerView.Adapter {
    private final int levelLimit;
    private final Context context;
    private final View.OnClickListener clickListener;
    /**
     * Flattened rows in display order: category headers, words within the level limit, and one
     * placeholder per over-limit run. filter never changes it, only visibleIndices.
     */
    private List<WordEntry> allItems;
    private List<WordEntry> categories;
    /**
     * Ids of words whose rows are expanded. updateExpanded changes it only once bound is true;
     * captureExpanded refills it and restoreState replaces it.
     */
    private Set<Integer> expandedIds;
    /**
     * The unflattened list passed to rebuildItems, kept so filter can search the words hidden
     * behind a placeholder.
     */
    private List<WordEntry> sourceItems;
    /**
     * Held weakly, so every callback first checks that the listener is still alive and silently
     * drops the call otherwise.
     */
    private WeakReference<SearchListener> listener;
    private String query;
    /**
     * Maps adapter position to allItems index; getItemCount, getItemId and bindHolder all read
     * through it.
     */
    private List<Integer> visibleIndices;
    /**
     * Maps the allItems index of each category header to that header's id; filled by rebuildItems
     * and read by positionOf.
     */
    private SparseIntArray idPositions;
    /**
     * Category headers kept by the last filter; it is the categories list itself when no query is
     * active.
     */
    private List<WordEntry> matchedItems;
    /**
     * Stays false until refreshExpanded first runs; until then expansion changes are not recorded.
     */
    private boolean bound;
    private SearchWordsRecyclerView recyclerView;
    /**
     * Last holder toggled through toggleItem, held weakly.
     */
    private WeakReference<WordViewHolder> selectedHolder;

    /**
     * categories, levelLimit and idPositions must be set before rebuildItems runs, because it
     * reads all three.
     */
    public SearchAdapter(Context context, SearchListener listener, List<WordEntry> categories, List<WordEntry> items, int levelLimit) {
        this.context = context;
        this.visibleIndices = new ArrayList();
        this.idPositions = new SparseIntArray();
        this.matchedItems = new ArrayList();
        this.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchAdapter.this.toggleItem(v);
            }
        };
        this.recyclerView = null;
        this.levelLimit = levelLimit;
        this.selectedHolder = new WeakReference<>(null);
        this.listener = new WeakReference<>(listener);
        setHasStableIds(true);
        this.categories = categories;
        rebuildItems(items);
        // query and expandedIds are set after rebuildItems, which reads neither of them;
        // restoreState may later replace expandedIds.
        this.query = "";
        this.bound = false;
        this.expandedIds = new HashSet();
    }

    /**
     * The shared clickListener toggles expansion. The holder is found again through the
     * WeakReference tag that its constructor puts on the header view.
     */
    private void attachClickListener(Context context, WordViewHolder holder) {
        holder.headerView.setOnClickListener(this.clickListener);
    }

    /**
     * position here is already an allItems index, translated by bindHolder. Expansion is restored
     * from expandedIds by word id, so it follows the word rather than the recycled holder.
     */
    private void bindItem(Context context, WordViewHolder holder, int position) {
        WordEntry item = this.allItems.get(position);
        boolean expand = this.expandedIds.contains(Integer.valueOf(item.id));
        // The holder's previous row is let go first, so the flag is not applied to that row.
        holder.item = null;
        holder.state = WordViewHolder.ViewState.VS_NORMAL;
        // setExpanded runs while item is still null, so the change is not written to expandedIds;
        // bind then sets the real item and recomputes the state.
        holder.setExpanded(expand, false);
        holder.bind(item, this.query);
    }

    /**
     * Flips the clicked row's expansion with animate true, which also plays the word's sound when
     * the row opens. A view whose tag holds no live holder is ignored.
     */
    private void toggleItem(View view) {
        WordViewHolder holder = WordViewHolder.fromView(view);
        if (holder != null) {
            holder.setExpanded(!holder.isExpanded(), true);
            this.selectedHolder = new WeakReference<>(holder);
        }
    }

    /**
     * Rebuilds allItems from items, inserts one category header before each parent's group and
     * resets visibleIndices to show everything. Items must be grouped by parentId in the same
     * order as categories.
     */
    private void rebuildItems(List<WordEntry> items) {
        this.sourceItems = items;
        this.allItems = new ArrayList(items.size());
        int i = 0;
        while (i < items.size()) {
            WordEntry item = items.get(i);
            // Example with levelLimit 1 and levels [1, 2, 2, 2, 1]: the result is [item0,
            // placeholder, item4], and the placeholder carries the run length 3.
            if (item.level <= this.levelLimit) {
                this.allItems.add(item);
                i++;
            } else {
                // Items above the limit are collapsed into one placeholder per run of the same level
                int currentLevel = item.level;
                int currentParentId = item.parentId;
                int rangeSize = 0;
                // A run ends when the level or the parent changes, so each category gets its own
                // placeholder with its parentId.
                while (i < items.size() && items.get(i).level == currentLevel && items.get(i).parentId == currentParentId) {
                    rangeSize++;
                    i++;
                }
                // The placeholder keeps the run's parentId and level. filter uses them to find the
                // words it stands for in sourceItems, and header insertion uses the parentId to
                // keep it under its category.
                this.allItems.add(new WordEntry(rangeSize, currentParentId, null, null, currentLevel, false, true));
            }
        }
        // Cleared because headers are inserted afresh on every rebuild.
        this.idPositions.clear();
        int position = 0;
        // Example: categories [A id 5, B id 7] and allItems [x(p5), y(p5), z(p7)] give [A, x, y, B,
        // z], with idPositions 0→5 and 3→7.
        for (int headerIndex = 0; headerIndex < this.categories.size(); headerIndex++) {
            WordEntry word = this.categories.get(headerIndex);
            this.allItems.add(position, word);
            this.idPositions.append(position, word.id);
            // The do-while always steps past the header just inserted, then skips rows with the
            // same parentId. A category with no rows gets its header directly before the next
            // header. Each insert shifts later rows by one, so position already indexes the
            // updated list.
            do {
                position++;
            } while (position < this.allItems.size() && this.allItems.get(position).parentId == word.id);
        }
        // Every row starts visible; filter narrows the list later.
        this.visibleIndices = new ArrayList();
        for (int index = 0; index < this.allItems.size(); index++) {
            this.visibleIndices.add(Integer.valueOf(index));
        }
    }

    /**
     * Works only for category headers, since idPositions holds only header ids. It finds the
     * header's allItems index and returns its adapter position, or -1 when the id is unknown or
     * the header is filtered out. Example: header id 7 at allItems index 3 with visibleIndices [0,
     * 3, 4] gives 1.
     */
    public int positionOf(WordEntry entry) {
        int index = this.idPositions.indexOfValue(entry.id);
        if (index < 0) {
            return -1;
        }
        int i = this.idPositions.keyAt(index);
        return i >= 0 ? this.visibleIndices.indexOf(Integer.valueOf(i)) : -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    /**
     * Every row uses the same layout, whether header, word or placeholder, and viewType is not
     * used; bind decides how the row looks.
     */
    public WordViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_sw_item, parent, false);
        WordViewHolder holder = new WordViewHolder(v, this);
        attachClickListener(this.context, holder);
        return holder;
    }

    /**
     * Returns the field itself, which after a search holds only the category headers that have
     * matches.
     */
    public List<WordEntry> getMatchedItems() {
        return this.matchedItems;
    }

    void notifyLockedDiffSelected(int diffLevel) {
        if (this.listener != null && this.listener.get() != null) {
            this.listener.get().onLockedDiffSelected(diffLevel);
        }
    }

    /**
     * Only expansion is saved, under the key siEW that restoreState reads; the query is not saved.
     */
    public void saveState(Bundle state) {
        state.putIntegerArrayList("siEW", new ArrayList<>(this.expandedIds));
    }

    /**
     * userPlay is true from the sound button and false when an animated expansion opens the row.
     */
    void playWordSound(WordEntry word, boolean userPlay) {
        if (this.listener != null && this.listener.get() != null) {
            this.listener.get().onPlayWordSound(word, userPlay);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((WordViewHolder) holder, position);
    }

    /**
     * Example: with visibleIndices [0, 3, 4], position 2 binds allItems[4].
     */
    public void bindHolder(WordViewHolder holder, int position) {
        bindItem(this.context, holder, this.visibleIndices.get(position).intValue());
    }

    @Override
    public long getItemId(int index) {
        int allIndex = this.visibleIndices.get(index).intValue();
        WordEntry item = this.allItems.get(allIndex);
        // Stable id combines the parent id and the item id
        int parentId = item.parentId * 100000;
        return parentId + item.id;
    }

    /**
     * One row view that renders a category header, a word or a locked placeholder, using its
     * adapter for callbacks and for the Context.
     */
    public static final class WordViewHolder extends RecyclerView.ViewHolder {
        final SearchAdapter adapter;
        final View headerView;
        final ImageButton vocabButton;
        final ImageView nativeImage;
        final ImageButton favButton;
        final View favoriteView;
        public WordEntry item;
        /**
         * Whether the buttons row is shown. state mirrors it for word rows, but bind overrides
         * state with VS_CATEGORY or VS_LOCKED.
         */
        boolean expanded;
        /**
         * Read once when the holder is created; when true, bind hides the translation on word
         * rows.
         */
        final boolean croatianUi;
        final TextView nativeText;
        final ImageButton soundButton;
        final View buttonsLayout;
        final ImageView transImage;
        final TextView translationText;
        final TextView phonemeText;
        ViewState state;
        final View itemView;

        public WordViewHolder(View itemView, SearchAdapter adapter) {
            super(itemView);
            this.croatianUi = adapter.isCroatian();
            this.item = null;
            this.state = ViewState.VS_NORMAL;
            this.adapter = adapter;
            this.itemView = itemView;
            this.nativeText = (TextView) itemView.findViewById(R.id.tv_word_native);
            this.translationText = (TextView) itemView.findViewById(R.id.tv_word_trans);
            this.favoriteView = itemView.findViewById(R.id.view_click_favorite);
            this.headerView = itemView.findViewById(R.id.view_click_header);
            final View view = itemView.findViewById(R.id.sw_item_root);
            // Each touch on the header goes to the row root first, so the whole row reacts, and is
            // then handled by the header itself, whose result decides whether the event is
            // consumed.
            this.headerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    view.onTouchEvent(event);
                    return v.onTouchEvent(event);
                }
            });
            this.phonemeText = (TextView) itemView.findViewById(R.id.tv_word_phoneme);
            this.vocabButton = (ImageButton) itemView.findViewById(R.id.ib_vocab);
            this.favButton = (ImageButton) itemView.findViewById(R.id.ib_fav);
            this.soundButton = (ImageButton) itemView.findViewById(R.id.ib_sound);
            this.buttonsLayout = itemView.findViewById(R.id.layout_buttons);
            this.nativeImage = (ImageView) itemView.findViewById(R.id.iv_img_native);
            this.transImage = (ImageView) itemView.findViewById(R.id.iv_img_trans);
            // Runs with item null, so it only hides the buttons row and records nothing.
            setExpanded(false, false);
            // The tag lets fromView, and through it the shared click listener, find this holder
            // from the header view without holding it strongly.
            this.headerView.setTag(new WeakReference(this));
            bindButtons();
        }

        /**
         * Returns null when the tag is missing, is not a WeakReference, or its holder has been
         * collected.
         */
        public static WordViewHolder fromView(View view) {
            WeakReference<WordViewHolder> weakRef;
            Object obj = view.getTag();
            if (obj != null && (obj instanceof WeakReference) && (weakRef = (WeakReference) obj) != null) {
                return weakRef.get();
            }
            return null;
        }

        /**
         * Only levels 1 to 3 have a label; any other level leaves resId at 0 before the lookup.
         */
        private String getDifficultyLabel(int diffLevel) {
            int resId = 0;
            switch (diffLevel) {
                case 1:
                    resId = R.string.udiff_beginner;
                    break;

                case 2:
                    resId = R.string.udiff_inter;
                    break;

                case 3:
                    resId = R.string.udiff_advanced;
                    break;
            }
            return this.adapter.getContext().getString(resId);
        }

        /**
         * Colors every non-overlapping occurrence of searchText in text with the highlight color,
         * on top of a base text color. An empty searchText gives no highlight, only the base
         * color. Example: text abcab and search ab give matches at 0 and 3, each colored over 2
         * characters.
         */
        private void highlightText(TextView tv, String text, String searchText, boolean isNativeSide, boolean fullyVisibleItem) {
            if (text != null) {
                String textLowerDiac = AppUtils.removeDiacritics(text);
                String searchLowerDiac = AppUtils.removeDiacritics(searchText);
                List<Integer> startPositions = new ArrayList<>();
                // The diacritic-stripped copies are matched only when stripping kept the length,
                // so match offsets still line up with the original text; otherwise the lowercased
                // originals are matched. The native side lowercases with the current locale and
                // the translation side with Croatian rules.
                String textForMatch = textLowerDiac.length() == text.length() ? isNativeSide ? AppUtils.toLowerCaseForLocale(textLowerDiac) : AppUtils.toLowerCaseHr(textLowerDiac) : isNativeSide ? AppUtils.toLowerCaseForLocale(text) : AppUtils.toLowerCaseHr(text);
                String searchForMatch = textLowerDiac.length() == text.length() ? isNativeSide ? AppUtils.toLowerCaseForLocale(searchLowerDiac) : AppUtils.toLowerCaseHr(searchLowerDiac) : isNativeSide ? AppUtils.toLowerCaseForLocale(searchText) : AppUtils.toLowerCaseHr(searchText);
                int len = searchForMatch.length();
                if (searchText != null && !searchText.isEmpty()) {
                    int i = 0;
                    int ix;
                    // The search resumes after the end of each match, so aaa searched for aa marks
                    // only position 0.
                    do {
                        ix = textForMatch.indexOf(searchForMatch, i);
                        if (ix >= 0) {
                            i = ix + len;
                            startPositions.add(Integer.valueOf(ix));
                        }
                    } while (ix >= 0);
                }
                // Rows that are not fully visible, which bind uses for locked rows, get the
                // inactive color on both sides; otherwise native and translation text get
                // different colors.
                int defaultColor = AppUtils.getColorCompat(this.adapter.getContext(), fullyVisibleItem ? isNativeSide ? R.color.textColorSearchNative : R.color.textColorDark : R.color.textColorSearchInactive);
                tv.setTextColor(defaultColor);
                Spannable spannable = new SpannableString(text);
                int highlightColor = AppUtils.getColorCompat(this.adapter.getContext(), R.color.search_filter_color);
                for (int i = 0; i < startPositions.size(); i++) {
                    spannable.setSpan(new ForegroundColorSpan(highlightColor), startPositions.get(i).intValue(), startPositions.get(i).intValue() + len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                tv.setText(spannable);
            }
        }

        /**
         * Returns 0 for any level outside 1 to 3.
         */
        private int difficultyIcon(int diffLevel) {
            if (diffLevel == 1) {
                return R.drawable.search_beg;
            }
            if (diffLevel == 2) {
                return R.drawable.search_int;
            }
            if (diffLevel == 3) {
                return R.drawable.search_adv;
            }
            return 0;
        }

        /**
         * The listeners read item at click time, so they follow whatever the holder is bound to,
         * and clicks while item is null do nothing. The favorite button and the favorite area
         * share one listener.
         */
        private void bindButtons() {
            this.vocabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (WordViewHolder.this.item != null) {
                        WordViewHolder.this.adapter.startVocabularyGame(WordViewHolder.this.item);
                    }
                }
            });
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WordViewHolder.this.onHeaderClicked();
                }
            };
            this.favButton.setOnClickListener(listener);
            this.favoriteView.setOnClickListener(listener);
            this.soundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (WordViewHolder.this.item != null) {
                        WordViewHolder.this.adapter.playWordSound(WordViewHolder.this.item, true);
                    }
                }
            });
        }

        /**
         * Reached from the favorite button and the favorite area. A locked row reports its level
         * to the listener instead. Category headers ignore the click. A word row flips its
         * favorite flag, reports the change and redraws its icons.
         */
        private void onHeaderClicked() {
            if (this.item != null) {
                if (this.state == ViewState.VS_LOCKED) {
                    this.adapter.notifyLockedDiffSelected(this.item.level);
                } else if (this.state != ViewState.VS_CATEGORY) {
                    boolean newVal = !this.item.getSelected();
                    this.item.setSelected(newVal);
                    this.adapter.notifyFavoriteChanged(this.item);
                    updateFavIcons();
                }
            }
        }

        /**
         * Skipped for locked and category rows, so their lock image or hidden image is not
         * overwritten.
         */
        private void updateFavIcons() {
            if (this.state != ViewState.VS_LOCKED && this.state != ViewState.VS_CATEGORY) {
                boolean selected = this.item.getSelected();
                this.nativeImage.setImageResource(selected ? R.drawable.ic_fav_on : R.drawable.ic_fav_off);
                this.favButton.setImageResource(selected ? R.drawable.selector_search_fav_on : R.drawable.selector_search_fav_off);
            }
        }

        /**
         * leaf false marks a category header, shown as a full-width centered band with no images
         * or translation.
         */
        public void bind(WordEntry item, String query) {
            this.item = item;
            // The state is chosen in steps: expansion first, then a category header overrides it,
            // then a locked row overrides both.
            this.state = this.expanded ? ViewState.VS_EXPANDED : ViewState.VS_NORMAL;
            if (item != null) {
                if (!item.leaf) {
                    this.translationText.setVisibility(View.GONE);
                    this.nativeText.setBackgroundResource(R.color.search_subcat_bk);
                    this.nativeText.setGravity(Gravity.CENTER);
                    this.nativeText.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    this.nativeImage.setVisibility(View.GONE);
                    this.transImage.setVisibility(View.GONE);
                    this.state = ViewState.VS_CATEGORY;
                } else {
                    this.nativeText.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    this.nativeImage.setVisibility(View.VISIBLE);
                    this.transImage.setVisibility(View.VISIBLE);
                    this.translationText.setVisibility(View.VISIBLE);
                    this.nativeText.setGravity(Gravity.CENTER_VERTICAL);
                    this.nativeText.setBackgroundResource(R.color.search_word_native_bk);
                    // The favorite icon is reset only while the buttons are hidden.
                    if (this.buttonsLayout.getVisibility() == View.GONE) {
                        setExpanded(this.expanded, false);
                        this.nativeImage.setImageResource(item.getSelected() ? R.drawable.ic_fav_on : R.drawable.ic_fav_off);
                    }
                }
                // A locked row shows its difficulty label and a word count formatted from item.id
                // instead of the word, with no highlight and the inactive color.
                if (!this.adapter.isWithinLimit(item)) {
                    this.state = ViewState.VS_LOCKED;
                    String wordCount = String.format(AppUtils.getCurrentLocale(), this.adapter.getContext().getString(R.string.search_locked_word_count), Integer.toString(item.id));
                    highlightText(this.nativeText, getDifficultyLabel(item.level), "", true, false);
                    highlightText(this.translationText, wordCount, "", false, false);
                    this.nativeImage.setImageResource(R.drawable.ic_lock);
                } else {
                    // Category headers are drawn without highlighting even when a query is active.
                    String usedQuery = this.state == ViewState.VS_CATEGORY ? "" : query;
                    highlightText(this.nativeText, item.reading, usedQuery, true, true);
                    if (this.croatianUi && item.leaf) {
                        // INVISIBLE keeps the translation's space in the layout, unlike GONE.
                        this.translationText.setVisibility(View.INVISIBLE);
                    } else {
                        highlightText(this.translationText, item.word, usedQuery, false, true);
                        this.translationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.adapter.getContext().getResources().getDimension(R.dimen.search_text_size_trans));
                    }
                }
                this.transImage.setImageResource(difficultyIcon(this.item.level));
                this.phonemeText.setVisibility(View.GONE);
                // Runs last, so for word rows the favorite icons follow the item's flag; for
                // locked and category rows it does nothing.
                updateFavIcons();
            }
        }

        /**
         * Acts only when there is no item or the item is a word row, so category headers never
         * expand. A locked row asked to expand reports its level and stays collapsed. Otherwise
         * the state, the flag and the buttons row follow expand, and the adapter records the
         * change. An animated opening, which comes from a click, also plays the word's sound with
         * userPlay false.
         */
        public void setExpanded(boolean expand, boolean animate) {
            if (this.item == null || this.item.leaf) {
                if (this.state == ViewState.VS_LOCKED && expand) {
                    this.adapter.notifyLockedDiffSelected(this.item.level);
                    return;
                }
                this.state = expand ? ViewState.VS_EXPANDED : ViewState.VS_NORMAL;
                this.expanded = expand;
                this.phonemeText.setVisibility(View.GONE);
                this.buttonsLayout.setVisibility(expand ? View.VISIBLE : View.GONE);
                if (this.item != null) {
                    this.adapter.updateExpanded(this.item, expand);
                    if (this.expanded && animate) {
                        this.adapter.playWordSound(this.item, false);
                    }
                }
            }
        }

        public boolean isExpanded() {
            return this.expanded;
        }

        enum ViewState {
            VS_NORMAL,
            VS_LOCKED,
            VS_EXPANDED,
            VS_CATEGORY
        }
    }

    /**
     * The listener receives the parentId of the selected word's category, which is looked up in
     * categories.
     */
    void startVocabularyGame(WordEntry selectedItem) {
        if (this.listener != null && this.listener.get() != null) {
            WordEntry category = WordEntry.WordUtils.findById(this.categories, selectedItem.parentId);
            this.listener.get().onStartVocabularyGame(selectedItem, category.parentId);
        }
    }

    Context getContext() {
        return this.context;
    }

    /**
     * True when the current app language code is hr; each holder reads it once when it is created.
     */
    boolean isCroatian() {
        return AppComponents.getInstance().getCurrentLanguage().getCode().equals("hr");
    }

    @Override
    public int getItemCount() {
        return this.visibleIndices.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The cast requires a SearchWordsRecyclerView. collapseAll, captureExpanded and
        // refreshExpanded read this field, so they need the adapter to be attached.
        this.recyclerView = (SearchWordsRecyclerView) recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    /**
     * Ignored until bound is true, so rows bound before refreshExpanded first runs do not change
     * the saved set.
     */
    void updateExpanded(WordEntry word, boolean expanded) {
        if (this.bound) {
            if (expanded) {
                this.expandedIds.add(Integer.valueOf(word.id));
            } else {
                this.expandedIds.remove(Integer.valueOf(word.id));
            }
        }
    }

    void notifyFavoriteChanged(WordEntry word) {
        if (this.listener != null && this.listener.get() != null) {
            this.listener.get().onFavoriteStatusChanged(word);
        }
    }

    /**
     * Only the rows on screen are collapsed, so ids of off-screen rows stay in expandedIds. Each
     * row goes through setExpanded, which removes its id once bound is true.
     */
    public void collapseAll() {
        for (int i = 0; i < this.recyclerView.getChildCount(); i++) {
            if (this.recyclerView.getChildAt(i) != null) {
                RecyclerView.ViewHolder vh = this.recyclerView.getChildViewHolder(this.recyclerView.getChildAt(i));
                if (vh != null) {
                    WordViewHolder wordViewHolder = (WordViewHolder) vh;
                    if (wordViewHolder.item != null && wordViewHolder.isExpanded()) {
                        wordViewHolder.setExpanded(false, false);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds expandedIds from the rows on screen only, so expanded rows that are scrolled off
     * are dropped.
     */
    public void captureExpanded() {
        this.expandedIds.clear();
        for (int i = 0; i < this.recyclerView.getChildCount(); i++) {
            if (this.recyclerView.getChildAt(i) != null) {
                RecyclerView.ViewHolder vh = this.recyclerView.getChildViewHolder(this.recyclerView.getChildAt(i));
                if (vh != null) {
                    WordViewHolder wordViewHolder = (WordViewHolder) vh;
                    if (wordViewHolder.item != null && wordViewHolder.isExpanded()) {
                        this.expandedIds.add(Integer.valueOf(wordViewHolder.item.id));
                    }
                }
            }
        }
    }

    /**
     * Turns on recording of expansion changes, then rebinds each visible row whose word id is in
     * expandedIds, so that bindItem reopens it. After restoreState this is what makes the rows on
     * screen show the restored set.
     */
    public void refreshExpanded() {
        this.bound = true;
        for (int i = 0; i < this.recyclerView.getChildCount(); i++) {
            if (this.recyclerView.getChildAt(i) != null) {
                RecyclerView.ViewHolder vh = this.recyclerView.getChildViewHolder(this.recyclerView.getChildAt(i));
                if (vh != null) {
                    WordViewHolder wordViewHolder = (WordViewHolder) vh;
                    if (wordViewHolder.item != null && this.expandedIds.contains(Integer.valueOf(wordViewHolder.item.id))) {
                        notifyItemChanged(this.recyclerView.getChildAdapterPosition(this.recyclerView.getChildAt(i)));
                    }
                }
            }
        }
    }

    /**
     * A missing key gives an empty set. No row is redrawn here.
     */
    public void restoreState(Bundle state) {
        List<Integer> selected = state.getIntegerArrayList("siEW");
        if (selected != null) {
            this.expandedIds = new HashSet(selected);
        } else {
            this.expandedIds = new HashSet();
        }
    }

    boolean isWithinLimit(WordEntry word) {
        return word.level <= this.levelLimit;
    }

    /**
     * Queries shorter than two characters show every row. They notify only if a search was active
     * before, which is detected by matchedItems no longer being the categories list itself. Longer
     * queries keep each word row whose Croatian-lowercased word or locale-lowercased reading
     * contains the query; unlike highlightText, no diacritics are stripped here.
     */
    public void filter(String query) {
        if (query == null || query.length() < 2) {
            boolean changed = this.matchedItems != this.categories;
            this.matchedItems = this.categories;
            this.visibleIndices = new ArrayList(this.allItems.size());
            for (int i = 0; i < this.allItems.size(); i++) {
                this.visibleIndices.add(Integer.valueOf(i));
            }
            this.query = "";
            if (changed) {
                notifyDataSetChanged();
                return;
            }
            return;
        }
        this.matchedItems = new ArrayList();
        this.query = query;
        String queryHr = AppUtils.toLowerCaseHr(query);
        String queryLocale = AppUtils.toLowerCaseForLocale(query);
        this.visibleIndices = new ArrayList();
        // True while the last kept row is a header that has no match after it yet.
        boolean isLastCategory = false;
        // Example: rows [A, x, B, y] with only y matching give visible indices [2, 3]. A is added,
        // then removed when B arrives with no match in between.
        for (int i = 0; i < this.allItems.size(); i++) {
            WordEntry word = this.allItems.get(i);
            if (!word.leaf) {
                // A category header without matches after it is dropped again
                if (isLastCategory) {
                    this.visibleIndices.remove(this.visibleIndices.size() - 1);
                    this.matchedItems.remove(this.matchedItems.size() - 1);
                }
                this.visibleIndices.add(Integer.valueOf(i));
                this.matchedItems.add(word);
                isLastCategory = true;
            } else if (word.level > this.levelLimit) {
                for (int j = 0; j < this.sourceItems.size(); j++) {
                    WordEntry innerWord = this.sourceItems.get(j);
                    if (innerWord.level == word.level && innerWord.parentId == word.parentId) {
                        String wordHr = AppUtils.toLowerCaseHr(innerWord.word);
                        String readingLocale = AppUtils.toLowerCaseForLocale(innerWord.reading);
                        if (wordHr.contains(queryHr) || readingLocale.contains(queryLocale)) {
                            this.visibleIndices.add(Integer.valueOf(i));
                            isLastCategory = false;
                            break;
                        }
                    }
                }
            } else {
                // Word rows missing a word or a reading are never shown during a search.
                if (word.word == null || word.reading == null) {
                    continue;
                }
                String wordHr = AppUtils.toLowerCaseHr(word.word);
                String readingLocale = AppUtils.toLowerCaseForLocale(word.reading);
                if (wordHr.contains(queryHr) || readingLocale.contains(queryLocale)) {
                    this.visibleIndices.add(Integer.valueOf(i));
                    isLastCategory = false;
                }
            }
        }
        // A trailing header is dropped the same way when the list ends with no match under it.
        if (isLastCategory) {
            this.visibleIndices.remove(this.visibleIndices.size() - 1);
            this.matchedItems.remove(this.matchedItems.size() - 1);
        }
        notifyDataSetChanged();
    }

    /**
     * onLockedDiffSelected receives the locked row's level, and onStartVocabularyGame receives the
     * parentId of the word's category header.
     */
    public interface SearchListener {
        void onFavoriteStatusChanged(WordEntry wordEntry);

        void onStartVocabularyGame(WordEntry wordEntry, int categoryParentId);

        void onPlayWordSound(WordEntry wordEntry, boolean userPlay);

        void onLockedDiffSelected(int diffLevel);
    }
}
