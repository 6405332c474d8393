/*
 * Feeds a RecyclerView with a looping strip of word items: getItemCount reports Integer.MAX_VALUE
 * / 2 rows, each adapter position is wrapped onto the real list with a modulo, and loopOffset
 * marks a position near the middle that maps to list index 0. Each bound row shows the word text,
 * an image supplied through the listener, and either a progress bar (IS_L1, IS_L2) or a rating
 * icon (IS_L3). currentPosition, the selectable flag and a weak reference to the holder showing
 * that position are kept in step by bindItem, onItemClick, selectPosition and setSelectable.
 * Selection changes are reported to the listener through onSelectionChanged, and saveState and
 * restoreState carry the position and flag across recreation.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.funeasylearn.base.ui.components.AutoScaleTextView;
import com.funeasylearn.base.ui.components.ISImageView;
import com.funeasylearn.croatian.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter {

    /**
     * Maps an IS_L3 rating and the user's difficulty to a drawable. The table holds three
     * difficulty rows (beg, int, adv) of four icons each, for ratings 0 to 3.
     */
    static final class RatingIcons {
        private static final int ratingIcons[] = {
                R.drawable.rating_beg_0, R.drawable.rating_beg_1, R.drawable.rating_beg_2, R.drawable.rating_beg_3,
                R.drawable.rating_int_0, R.drawable.rating_int_1, R.drawable.rating_int_2, R.drawable.rating_int_3,
                R.drawable.rating_adv_0, R.drawable.rating_adv_1, R.drawable.rating_adv_2, R.drawable.rating_adv_3};

        static int ratingIconFor(int rating, int group, int userLevel) {
            // With group 3, as bindItem passes it, the index is difficulty index * 4 + rating.
            // Difficulty index 1 with rating 2 gives 6, which is rating_int_2. The difficulty
            // index must stay within 0..2 and the rating within 0..3 to stay inside the 12
            // entries.
            int index = DifficultyUtils.getDifficultyIndex(userLevel) * (group + 1) + rating;
            return ratingIcons[index];
        }

        static Drawable progressDrawable(Context ctx) {
            return AppUtils.getDrawableCompat(ctx.getResources(), R.drawable.ll_pb_isitem);
        }
    }

    /**
     * Direction passed with onSelectionChanged: CD_FROM_END when the new position is after the old
     * one, CD_FROM_START when it is before, and CD_UNCHANGED when there was no earlier selection
     * or no animation is wanted.
     */
    public static enum ChangeDirection {
        CD_FROM_START,
        CD_FROM_END,
        CD_UNCHANGED
    }

    /**
     * Row view holder that tags its root view with a weak reference to itself, so click handlers
     * can find it from the view, and dims the word text while a long press is held.
     */
    public final static class ItemHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnTouchListener {

        final View root;
        final ItemAdapter adapter;

        final AutoScaleTextView wordText;
        final ImageView ratingImage;
        final ProgressBar ratingBar;
        final ISImageView itemImage;
        final View itemRoot;
        /**
         * Touch slop in pixels, used as the margin when deciding whether a moving finger has left
         * the row.
         */
        final float touchSlop;

        public ItemHolder(View itemView, ItemAdapter adapter) {
            super(itemView);

            this.adapter = adapter;

            root = itemView;
            wordText = (AutoScaleTextView) itemView.findViewById(R.id.textView_is_item);
            ratingImage = (ImageView) itemView.findViewById(R.id.imageView_is_rating);
            ratingBar = (ProgressBar) itemView.findViewById(R.id.progressBar_is_rating);
            itemImage = (ISImageView) itemView.findViewById(R.id.imageView_is_item);
            itemRoot = itemView.findViewById(R.id.is_item_root);
            // Both listeners return false, so touches and long clicks are not consumed.
            itemRoot.setOnTouchListener(this);
            itemRoot.setOnLongClickListener(this);

            // Must run before any click so that fromView can resolve this holder.
            // setChecked(false) also creates the ll_iv tag that isChecked unboxes.
            tagRoot();
            setChecked(false);

            touchSlop = ViewConfiguration.get(itemView.getContext()).getScaledTouchSlop();
        }

        /**
         * Returns null for views that were never tagged or whose holder has been collected.
         */
        public static ItemHolder fromView(View v) {
            WeakReference ref = (WeakReference) v.getTag(R.id.is_item_root);
            return ref != null ? (ItemHolder) ref.get() : null;
        }

        @SuppressLint("NewApi")
        private void highlight() {
            // View.setAlpha exists only from API 11, so older devices skip the dimming.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                wordText.setAlpha(0.5f);
            }
        }

        @SuppressLint("NewApi")
        private void unhighlight() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                wordText.setAlpha(1.0f);
            }
        }

        private void tagRoot() {
            itemRoot.setTag(R.id.is_item_root, new WeakReference<ItemHolder>(this));
        }

        public void reset() {
            ratingImage.setImageBitmap(null);
            itemImage.setImageBitmap(null);
            itemImage.clearImage();
        }

        /**
         * The item id is stored on the image view so that hasItemId can tell whether the image
         * already shows this item.
         */
        public void setItemId(int id) {
            itemImage.setTag(R.id.imageView_is_item, id);
        }

        public void setChecked(boolean checked) {
            setCheckedWithAnimation(checked, true);
        }

        /**
         * The checked state lives in a tag on itemRoot. The image animates only when animation is
         * allowed and its drawable's checked state actually differs, so repeated calls with the
         * same value do not replay the animation.
         */
        public void setCheckedWithAnimation(boolean checked, boolean canAnimate) {
            itemRoot.setTag(R.id.ll_iv, checked);
            boolean animate = canAnimate && (itemImage.getDrawableChecked() != checked);
            itemImage.setChecked(checked, animate);
        }

        public boolean isChecked() {
            return (Boolean) itemRoot.getTag(R.id.ll_iv);
        }

        /**
         * Returns false for a holder whose image has never been given an id, because its tag is
         * still null.
         */
        public boolean hasItemId(int id) {
            Integer iid = (Integer) itemImage.getTag(R.id.imageView_is_item);
            return iid != null && iid.equals(id);
        }

        @Override
        public boolean onLongClick(View view) {
            highlight();

            return false;
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            // Full opacity comes back on release, on cancel, or on a move that takes the finger
            // beyond touchSlop outside the view.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_CANCEL:
                    unhighlight();
                    break;
                case MotionEvent.ACTION_UP:
                    unhighlight();
                    break;
                case MotionEvent.ACTION_MOVE: {
                    if (!AppUtils.isPointInView(v, event.getX(), event.getY(), touchSlop)) {
                        unhighlight();
                    }
                    break;
                }
                default:
                    break;
            }
            return false;
        }
    }

    public interface Listener {
        void onSelectionChanged(int index, WordEntry item, boolean enabled, ChangeDirection dir);

        void onImageBound(ISImageView view, int itemId);
    }

    /**
     * Held weakly, so the adapter does not keep the listener alive. Every call site checks get()
     * for null first.
     */
    private final WeakReference<Listener> listenerRef;
    private final Context context;
    private final View.OnClickListener clickListener;

    private int userLevel;

    private final CourseData.GroupLevel mode;

    private List<WordEntry> items;
    /**
     * Size of the real list, as opposed to getItemCount, which is the virtual row count.
     */
    private int itemCount;

    /**
     * Adapter position (not list index) of the current item, or -1 while nothing has been
     * selected.
     */
    private int currentPosition;
    /**
     * Position near the middle of the virtual range that maps to list index 0. Positions reported
     * to the listener are made relative to it.
     */
    private int loopOffset;

    private String keyPrefix = "isra_";

    /**
     * Whether the current item shows as checked. setSelectable and forceSelectable force it to
     * true in IS_L1.
     */
    private boolean selectable;
    private WeakReference<ItemHolder> selectedHolder;

    /**
     * Per-position replacements that getItem consults only while hasPending is set.
     */
    private final SparseArray<WordEntry> overrideItems;
    private boolean hasPending;

    /**
     * A list waiting for applyPendingItems, plus a position that bindItem shows as checked in the
     * meantime.
     */
    private List<WordEntry> pendingItems;
    private int pendingIndex;

    public ItemAdapter(Context context, Listener listener, CourseData.GroupLevel mode) {
        this.context = context;
        this.mode = mode;
        this.listenerRef = new WeakReference<>(listener);
        this.items = new ArrayList<>();
        this.itemCount = 0;
        this.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(v);
            }
        };

        // keyPrefix becomes "isra_-" followed by the mode's name.
        keyPrefix = keyPrefix + "-" + mode;
        currentPosition = -1;
        selectedHolder = null;
        // Only IS_L1 starts with selection enabled.
        selectable = (mode == CourseData.GroupLevel.IS_L1);
        loopOffset = 0;

        overrideItems = new SparseArray<>();
        hasPending = false;
        pendingItems = null;
        pendingIndex = -1;
    }

    @SuppressLint("NewApi")
    private void setupRatingView(Context context, ItemHolder holder) {
        holder.itemRoot.setOnClickListener(clickListener);

        AppUtils.styleTextView(holder.wordText);

        switch (mode) {
            case IS_L1: {
                holder.ratingBar.setVisibility(View.VISIBLE);
                holder.ratingImage.setVisibility(View.GONE);
                holder.ratingBar.setProgressDrawable(RatingIcons.progressDrawable(context));
                // setAllCaps needs API 14.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    holder.wordText.setAllCaps(true);
                }
                break;
            }
            case IS_L2: {
                holder.ratingBar.setVisibility(View.VISIBLE);
                holder.ratingImage.setVisibility(View.GONE);
                holder.ratingBar.setProgressDrawable(RatingIcons.progressDrawable(context));
                break;
            }
            case IS_L3: {
                holder.ratingBar.setVisibility(View.GONE);
                holder.ratingImage.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Binds the checked state first, then the text, the image and the mode's indicator.
     * Comparisons against stored tags keep a rebind of the same item from redoing unchanged work.
     */
    private void bindItem(final Context context, final ItemHolder holder, int position) {
        final ProgressStats stats = AppComponents.getInstance().getProgressStats();

        // For the current position, the holder is remembered (only when selectable) and its check
        // is made to match selectable. Any other position is unchecked without animation, which
        // clears recycled holders.
        boolean selected = (position == currentPosition);
        if (selected) {
            if (selectable) {
                selectedHolder = new WeakReference<>(holder);
            }
            if (selectable != holder.isChecked()) {
                holder.setCheckedWithAnimation(selectable, false);
            }
        } else {
            holder.setCheckedWithAnimation(false, false);
        }

        // The pending index overrides the result above and is shown as checked.
        if (hasPending && position == pendingIndex) {
            holder.setCheckedWithAnimation(true, false);
        }

        WordEntry item = getItem(position);

        holder.wordText.setTag(item.id);

        String text = item.reading;

        // The text is set and rescaled only when it differs, so a plain rebind does not rescale.
        if (!text.equals(holder.wordText.getText())) {
            holder.wordText.setText(text);
            holder.wordText.rescaleText();
        }

        // The listener loads the image only when this holder last showed a different id.
        if (!holder.hasItemId(item.id)) {
            if (listenerRef.get() != null) listenerRef.get().onImageBound(holder.itemImage, item.id);
            holder.setItemId(item.id);
        }

        switch (mode) {
            case IS_L1: {
                double progress = stats.getProgressL1(item.id, userLevel);
                setProgressAnimated(holder.ratingBar, progress);
                break;
            }
            case IS_L2: {
                double progress = stats.getProgressL2(item.id, userLevel);
                setProgressAnimated(holder.ratingBar, progress);
                break;
            }
            case IS_L3: {
                // item.id is used as an index into GameType.values(), so in IS_L3 it must be a
                // valid ordinal. parentId is passed to getGameScore as the second argument.
                double score = stats.getGameScore(GameType.values()[item.id], item.parentId, userLevel);
                int rating = 0;
                // Scores are scaled so that 1000 gives 3: a score of 500 gives round(1.5) = 2, and
                // 100 gives round(0.3) = 0, which is raised to 1. Any score within 0.001 of zero
                // gives rating 0.
                if (Math.abs(score) > 0.001) {
                    rating = (int) Math.round(score * 3.0 / 1000.0);
                    rating = Math.max(1, rating);
                }
                int iconId = RatingIcons.ratingIconFor(rating, 3, userLevel);
                // The icon id cached in the tag avoids setting the same resource again.
                Integer oldIconId = (Integer) holder.ratingImage.getTag();
                if (oldIconId == null || oldIconId != iconId) {
                    holder.ratingImage.setTag(iconId);
                    holder.ratingImage.setImageResource(iconId);
                }
                break;
            }
        }

        // Items whose own id or parent id is extended show neither indicator.
        boolean isextended = WordEntry.WordUtils.isExtendedId(item.id) || WordEntry.WordUtils.isExtendedId(item.parentId);
        updateIndicators(holder.ratingImage, holder.ratingBar, isextended);
    }

    /**
     * v is itemRoot, which carries the holder tag. A tap on another row enables selection and
     * moves there. A tap on the current row toggles selection from the holder's checked state in
     * IS_L2 and IS_L3, and leaves it on in IS_L1.
     */
    private void onItemClick(View v) {
        ItemHolder holder = ItemHolder.fromView(v);
        if (holder != null) {
            int position = holder.getAdapterPosition();
            if (position != currentPosition) {
                selectable = true;
                selectPosition(position, holder, true);
            } else {
                selectedHolder = new WeakReference<>(holder);
                if (mode != CourseData.GroupLevel.IS_L1) {
                    setSelectable(!holder.isChecked());
                } else {
                    selectable = true;
                    setSelectable(true);
                }
            }
        }
    }

    /**
     * IS_L3 shows the image and the other modes show the bar, unless the item is extended, in
     * which case both are hidden.
     */
    private void updateIndicators(ImageView iv, ProgressBar pb, boolean isExtended) {
        if (!isExtended && mode == CourseData.GroupLevel.IS_L3) {
            iv.setVisibility(View.VISIBLE);
        } else {
            iv.setVisibility(View.GONE);
        }

        if (!isExtended && mode != CourseData.GroupLevel.IS_L3) {
            pb.setVisibility(View.VISIBLE);
        } else {
            pb.setVisibility(View.GONE);
        }
    }

    /**
     * progress is scaled by 100 and truncated, so 0.426 becomes 42. Nothing changes if the bar
     * already shows that value.
     */
    private static void setProgressAnimated(ProgressBar pb, double progress) {
        int value = (int) (100 * progress);
        if (pb.getProgress() != value) {
            int max = pb.getMax();
            // Setting max to 0 clamps progress to 0, so the bar is emptied before the old max and
            // the new value are restored and a redraw is requested.
            pb.setMax(0);
            pb.setProgress(0);
            pb.setMax(max);
            pb.setProgress(value);
            pb.requestLayout();
            pb.invalidate();
        }
    }

    /**
     * A null list is ignored. An empty list sets itemCount to 0 but skips updateLoopOffset, whose
     * division by itemCount needs a non-empty list.
     */
    private void setItemsInternal(List<WordEntry> list, boolean notify) {
        if (list != null) {
            this.items = list;
            this.itemCount = this.items.size();

            if (list.size() > 0) {
                updateLoopOffset();
            }
            if (notify) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Keeps negative positions inside 0..itemCount-1 as well: -1 with 10 items gives 9. Requires
     * itemCount > 0.
     */
    private int wrapIndex(int position) {
        int index = position % itemCount;
        while (index < 0) { index += itemCount; }
        return index;
    }

    /**
     * Rounds the middle of the virtual range down to a multiple of itemCount. With 10 items:
     * 1073741823 / 2 = 536870911, / 10 = 53687091, * 10 = 536870910, which wraps to index 0.
     */
    private void updateLoopOffset() {
        loopOffset = (getItemCount() / 2 / itemCount) * itemCount;
    }

    public ItemHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_is_item_rv, parent, false);

        ItemHolder holder = new ItemHolder(v, this);

        setupRatingView(context, holder);
        return holder;
    }

    @Override
    public int getItemCount() {
        // 1073741823 virtual rows.
        return Integer.MAX_VALUE / 2; // infinite scroll
    }

    /**
     * Writes the value into each item's parentId, which IS_L3 binding passes to getGameScore.
     * Nothing is notified, so visible rows change only when they are rebound.
     */
    public void setAllRatings(int star) {
        for (WordEntry item : items) {
            item.parentId = star;
        }
    }

    public void rebindHolder(int position, ItemHolder holder) {
        // Negative positions, such as RecyclerView.NO_POSITION, and null holders are ignored.
        if (position >= 0 && holder != null) {
            bindItem(context, holder, position);
        }
    }

    public void bindViewHolder(ItemHolder holder, int position) {
        bindItem(context, holder, position);
    }

    public void updateItems(List<WordEntry> items) {
        setItemsInternal(items, true);
    }

    /**
     * If the index is already current, only the remembered holder is refreshed. Otherwise the old
     * holder is unchecked without animation, the new position is recorded and checked when
     * selectable, and the listener is told. Moving from 105 to 107 reports CD_FROM_END, and a
     * first selection from -1 reports CD_UNCHANGED.
     */
    public void selectPosition(int index, ItemHolder holder, boolean canAnimate) {
        if (currentPosition == index) {
            if (selectedHolder == null || selectedHolder.get() != holder) {
                selectedHolder = new WeakReference<>(holder);
            }
        } else {
            ChangeDirection dir = ChangeDirection.CD_UNCHANGED;
            if (currentPosition >= 0) {
                dir = (index - currentPosition) > 0 ? ChangeDirection.CD_FROM_END : ChangeDirection.CD_FROM_START;
            }

            if (selectedHolder != null && selectedHolder.get() != null) {
                selectedHolder.get().setCheckedWithAnimation(false, false);
            }

            currentPosition = index;
            selectedHolder = new WeakReference<>(holder);

            if (selectable && holder != null) {
                holder.setCheckedWithAnimation(true, canAnimate);
            }

            if (listenerRef.get() != null) {
                // The listener receives currentPosition - loopOffset, which is not wrapped by
                // itemCount.
                listenerRef.get().onSelectionChanged(currentPosition - loopOffset, getItem(currentPosition), selectable, canAnimate ? dir : ChangeDirection.CD_UNCHANGED);
            }
        }
    }

    public void saveState(Bundle state) {
        state.putInt("isra_is1", currentPosition);
        state.putBoolean("isra_is2", selectable);
    }

    public void restoreState(Bundle state) {
        // Without saved values, the position falls back to -1 and selectable to false.
        currentPosition = state.getInt("isra_is1", -1);
        selectable = state.getBoolean("isra_is2");
    }

    /**
     * IS_L1 forces true. Only an actual change updates the remembered holder (with animation) and,
     * when a position is current, notifies the listener with CD_UNCHANGED.
     */
    public void setSelectable(boolean selectable) {
        if (mode == CourseData.GroupLevel.IS_L1) {
            selectable = true;
        }

        if (this.selectable != selectable) {
            this.selectable = selectable;

            if (selectedHolder != null && selectedHolder.get() != null) {
                selectedHolder.get().setChecked(selectable);
            }

            if (listenerRef.get() != null && currentPosition >= 0) {
                listenerRef.get().onSelectionChanged(currentPosition - loopOffset, getItem(currentPosition), selectable, ChangeDirection.CD_UNCHANGED);
            }
        }
    }

    public boolean hasPendingItems() {
        return hasPending;
    }


    /**
     * Turns a list index into the adapter position next to loopOffset, and is ignored when not
     * selectable. Dropping the holder reference lets the next bindItem at that position capture
     * it.
     */
    public void selectIndex(int index) {
        int actualIndex = loopOffset + index;
        if (selectable) {
            currentPosition = actualIndex;
            selectedHolder = null; // invalidate
        }
    }

    /**
     * Clears a leftover checked image on a holder that does not show the current position. The
     * current holder is left as it is.
     */
    public void deselectHolder(int index, ItemHolder holder) {
        if (index != currentPosition && holder != null) {
            ISImageView iv = holder.itemImage;
            if(iv.getDrawableChecked()) {
                iv.resetChecked(true, false);
            }
        }
    }

    /**
     * Overrides are keyed by adapter position, not by list index.
     */
    public WordEntry getItem(int position) {
        if (hasPending) {
            WordEntry overrideItem = overrideItems.get(position);
            if (overrideItem != null) {
                return overrideItem;
            }
        }
        return items.get(wrapIndex(position));
    }

    /**
     * hasPending is cleared even when no list is waiting. Returns true only when a list was
     * applied, which also triggers a full data-set change.
     */
    public boolean applyPendingItems() {
        boolean applied = false;
        if (hasPending) {
            hasPending = false;
            if (pendingItems != null) {
                updateItems(pendingItems);
                pendingItems = null;
                pendingIndex = -1;
                applied = true;
            }
        }
        return applied;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public CourseData.GroupLevel getMode() {
        return mode;
    }

    public void setUserLevel(int userLevel) {
        this.userLevel = userLevel;
    }

    public int getSize() {
        return itemCount;
    }

    /**
     * Unlike setSelectable, this neither updates holders nor notifies the listener.
     */
    public void forceSelectable(boolean forceSelectable) {
        this.selectable = forceSelectable;
        if (mode == CourseData.GroupLevel.IS_L1) {
            this.selectable = true;
        }
    }

    public int getLoopOffset() {
        return loopOffset;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindViewHolder((ItemHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }
}
