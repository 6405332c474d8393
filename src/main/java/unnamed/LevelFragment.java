package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.funeasylearn.base.ui.components.ISImageView;
import com.funeasylearn.croatian.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;

/**
 * One column of the category browser: the top categories (IS_L1), the units of the selected category (IS_L2) or the
 * games of the selected unit (IS_L3), as an endless list. What is selected is kept in the selection state, so a new
 * column starts with the selection the user left.
 */
public class LevelFragment extends Fragment implements ItemAdapter.Listener
{
    public interface LevelFragmentListener
    {
        void onWordHighlighted(CourseData.GroupLevel groupLevel, WordEntry wordEntry);

        void onWordSelected(CourseData.GroupLevel type, WordEntry word, boolean deselected,
                ItemAdapter.ChangeDirection navigation, boolean isListSuper);

        void onLevelFragmentCreated(LevelFragment fragment, CourseData.GroupLevel tag);
    }

    private final Random random = new Random();

    private CourseData.GroupLevel type;
    private int level;
    private int parentId;
    private List<WordEntry> items;
    private ItemAdapter adapter;
    private RecyclerView list;
    /** The selected position relative to the adapter's loop offset, as the adapter reports it. */
    private int selectedIndex;
    private MediaSource images;
    private LevelFragmentListener listener;

    public static LevelFragment newInstance(int wordId, int level, CourseData.GroupLevel type, boolean animate)
    {
        LevelFragment fragment = new LevelFragment();
        Bundle args = new Bundle();
        args.putInt("wordID", wordId);
        args.putInt("level", level);
        args.putInt("type", type.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        listener = (LevelFragmentListener) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        type = CourseData.GroupLevel.values()[getArguments().getInt("type")];
        level = getArguments().getInt("level");
        adapter = new ItemAdapter(getActivity(), this, type);
        adapter.setUserLevel(AppComponents.getInstance().getSettings().getLevel());

        int wordId = getArguments().getInt("wordID");
        SelectionState selection = AppComponents.getInstance().getSelectionState();
        loadItems(firstParent(type), wordId != 0 ? wordId : selection.getSelectedId(type));
        listener.onLevelFragmentCreated(this, type);
    }

    /**
     * The list a new column shows: the top categories, the units of the selected category (the first one while
     * none is selected) or the games of the selected unit (of the category's while no unit is selected).
     */
    private int firstParent(CourseData.GroupLevel groupLevel)
    {
        SelectionState selection = AppComponents.getInstance().getSelectionState();
        switch (groupLevel)
        {
            case IS_L2:
                int categoryId = selection.getSelectedId(CourseData.GroupLevel.IS_L1);
                return categoryId != 0 ? categoryId : lookup().getWords(0, 1, false).get(0).id;
            case IS_L3:
                int unitId = selection.getSelectedId(CourseData.GroupLevel.IS_L2);
                return unitId != 0 ? unitId : firstParent(CourseData.GroupLevel.IS_L2);
            default:
                return 0;
        }
    }

    private static CourseData.CategoryLookup lookup()
    {
        return AppComponents.getInstance().getCourses().getCurrentCourse().getCategoryLookup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        list.scrollToPosition(adapter.getLoopOffset() + selectedIndex);
        return list;
    }

    /**
     * Shows the items below parentId. The item with keepId stays selected if the new list has it; otherwise the
     * column starts at its first item with nothing selected (the top categories always have a selection).
     */
    private void loadItems(int parentId, int keepId)
    {
        this.parentId = parentId;
        items = lookup().getWords(parentId, level, true);
        adapter.updateItems(items);

        WordEntry kept = WordEntry.WordUtils.findById(items, keepId);
        selectedIndex = kept != null ? items.indexOf(kept) : 0;
        adapter.forceSelectable(true);
        adapter.selectIndex(selectedIndex);
        adapter.forceSelectable(kept != null);
        AppComponents.getInstance().getSelectionState().setSelectedId(type, hasSelection() ? getSelectedWord().id : 0);

        if (list != null)
        {
            if (list.getAdapter() == null)
            {
                list.setAdapter(adapter);
            }
            list.scrollToPosition(adapter.getLoopOffset() + selectedIndex);
        }
    }

    private void selectPosition(int position, boolean animate)
    {
        if (position == adapter.getLoopOffset() + selectedIndex)
        {
            // The same item: only its selection is switched on (the adapter reports that).
            adapter.setSelectable(true);
        }
        else
        {
            ItemAdapter.ItemHolder holder = list != null
                    ? (ItemAdapter.ItemHolder) list.findViewHolderForAdapterPosition(position) : null;
            adapter.forceSelectable(true);
            adapter.selectPosition(position, holder, animate);
        }
        if (list != null)
        {
            if (animate)
            {
                list.smoothScrollToPosition(position);
            }
            else
            {
                list.scrollToPosition(position);
            }
        }
    }

    public WordEntry getSelectedWord()
    {
        return hasSelection() ? adapter.getItem(adapter.getLoopOffset() + selectedIndex) : null;
    }

    public boolean hasSelection()
    {
        return adapter.isSelectable();
    }

    public void selectWord(int id, boolean animate)
    {
        WordEntry word = WordEntry.WordUtils.findById(items, id);
        if (word != null)
        {
            selectPosition(adapter.getLoopOffset() + items.indexOf(word), animate);
        }
    }

    public void selectRandom(boolean animate)
    {
        selectPosition(adapter.getLoopOffset() + random.nextInt(items.size()), animate);
    }

    public void loadChildren(int parentId, ItemAdapter.ChangeDirection direction, boolean isListSuper)
    {
        if (parentId != this.parentId)
        {
            WordEntry selected = getSelectedWord();
            loadItems(parentId, selected != null ? selected.id : 0);
        }
    }

    /** Reads the items again (their texts follow the user's language), keeping the selection. */
    public void reload()
    {
        WordEntry selected = getSelectedWord();
        loadItems(parentId, selected != null ? selected.id : 0);
    }

    /** Binds the items again, so that their ratings are brought up to date. */
    public void refresh()
    {
        adapter.notifyDataSetChanged();
    }

    /** Brings the selected item into view; true if the column has a selection. */
    public boolean reselect()
    {
        if (list != null)
        {
            list.scrollToPosition(adapter.getLoopOffset() + selectedIndex);
        }
        return hasSelection();
    }

    public void setUserLevel(int userLevel)
    {
        if (adapter != null)
        {
            adapter.setUserLevel(userLevel);
        }
    }

    /** Lets go of the list's views and pictures; reload shows the items again. */
    public void release()
    {
        if (list != null)
        {
            list.setAdapter(null);
        }
    }

    @Override
    public void onSelectionChanged(int index, WordEntry item, boolean enabled, ItemAdapter.ChangeDirection dir)
    {
        selectedIndex = index;
        AppComponents.getInstance().getSelectionState().setSelectedId(type, enabled ? item.id : 0);
        listener.onWordSelected(type, item, !enabled, dir, false);
    }

    @Override
    public void onImageBound(ISImageView view, int itemId)
    {
        try
        {
            if (images == null)
            {
                images = new RawResourceSource.RawResourceFactory(1).create(getActivity(), Constants.imagesFolder);
            }
            InputStream in = images.openStream(itemId);
            if (in != null)
            {
                try
                {
                    view.setImageBitmap(BitmapFactory.decodeStream(in));
                }
                finally
                {
                    in.close();
                }
            }
            else if (WordEntry.WordUtils.isExtendedId(itemId))
            {
                // The favourites and the review list have no picture in the pack: a plain one of the star's colour
                // or the wrong answer's.
                view.setImageResource(itemId >= UserDatabase.FAVORITES_SOURCE ? R.drawable.ic_fav_on
                        : R.drawable.shape_button_wrong);
            }
        }
        catch (IOException e)
        {
            // The item keeps its text without a picture.
            Analytics.trackException(e, false);
        }
    }
}
