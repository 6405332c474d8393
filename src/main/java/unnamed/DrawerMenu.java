package unnamed;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.funeasylearn.croatian.R;

/**
 * The drawer's menu: a tree of MenuItems (built by buildItems below the root, id 0) shown one menu at a time in a
 * ListView. A row with children opens its submenu, a back row (INM_RETURN) goes up, and any other row goes to the
 * listener by its id; then the drawer closes (INM_CLOSE) or stays open.
 */
public abstract class DrawerMenu implements DrawerLayout.DrawerListener
{
    public interface Listener
    {
        void onMenuItemSelected(int itemId);
    }

    private final Context context;
    private final Listener listener;
    private final RowAdapter adapter = new RowAdapter();
    private DrawerLayout drawerLayout;
    private ListView listView;

    protected MenuItem rootItem;
    /** The cursor: its parent is the menu on show, its children that menu's rows. */
    protected MenuItem currentItem;

    public DrawerMenu(Context context, Listener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    protected abstract void buildItems(MenuItem root);

    public String getString(int resId)
    {
        return context.getString(resId);
    }

    public Context getContext()
    {
        return context;
    }

    /** Builds the items again (their titles follow the settings) and shows the root menu. */
    public void build()
    {
        rootItem = new MenuItem(0, null, 0);
        buildItems(rootItem);
        currentItem = new MenuItem(-1, null, 0)
        {
            @Override
            public void open(MenuItem item)
            {
                super.open(item);
                adapter.notifyDataSetChanged();
                onItemShown(item);
            }
        };
        currentItem.open(rootItem);
    }

    protected MenuItem getItem(int id)
    {
        return rootItem != null ? rootItem.findItem(id) : null;
    }

    public void bindFollowLayout(DrawerLayout drawerLayout)
    {
        this.drawerLayout = drawerLayout;
        drawerLayout.addDrawerListener(this);
    }

    public void bindListView(final ListView lv)
    {
        listView = lv;
        if (rootItem == null)
        {
            build();
        }
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                int index = position - lv.getHeaderViewsCount();
                if (index >= 0)
                {
                    MenuItem item = currentItem.getChildren().get(index);
                    DrawerMenu.this.onItemClick(item, view);
                    onItemChanged(index, item);
                }
            }
        });
        lv.post(new Runnable()
        {
            @Override
            public void run()
            {
                onListReady(lv);
            }
        });
    }

    /** After a row's click was handled. */
    protected void onItemChanged(int position, MenuItem item)
    {
    }

    /** After the list shows the rows of a new menu. */
    protected void onItemShown(MenuItem parent)
    {
    }

    /** Once the list has its rows. */
    public void onListReady(ListView lv)
    {
    }

    protected void onItemClick(MenuItem item, View view)
    {
        if (item.action == MenuItem.ItemAction.INM_RETURN)
        {
            currentItem.open(currentItem.getParent().getParent());
        }
        else if (!item.getChildren().isEmpty())
        {
            currentItem.open(item);
        }
        else
        {
            listener.onMenuItemSelected(item.id);
            if (item.action == MenuItem.ItemAction.INM_CLOSE && drawerLayout != null)
            {
                drawerLayout.closeDrawers();
            }
            else
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** The row of the item with the id: its icon and title, with a switch for IT_SWITCH. */
    public View getItemView(int itemId, View convertView, ViewGroup parent, MenuItem.ItemType type)
    {
        View v = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.nd_item, parent, false);
        MenuItem item = getItem(itemId);
        ((ImageView) v.findViewById(R.id.iv_item)).setImageResource(item.iconRes);
        TextView title = (TextView) v.findViewById(R.id.tv_item);
        title.setText(item.title);
        title.setTextColor(AppUtils.getColorCompat(context, R.color.textColorDark));
        v.findViewById(R.id.iv_next_item).setVisibility(View.GONE);
        v.findViewById(R.id.switch_item).setVisibility(type == MenuItem.ItemType.IT_SWITCH ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.v_divider).setVisibility(item.startsGroup ? View.VISIBLE : View.GONE);
        return v;
    }

    public void onRecycle()
    {
        if (listView != null)
        {
            listView.setOnItemClickListener(null);
            listView.setAdapter(null);
        }
        if (drawerLayout != null)
        {
            drawerLayout.removeDrawerListener(this);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset)
    {
    }

    @Override
    public void onDrawerOpened(View drawerView)
    {
        // The rows show the settings as they are now.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDrawerClosed(View drawerView)
    {
        // The next opening starts at the root menu, with titles that follow the settings.
        build();
    }

    @Override
    public void onDrawerStateChanged(int newState)
    {
    }

    private class RowAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return currentItem != null ? currentItem.getChildren().size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return currentItem.getChildren().get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return currentItem.getChildren().get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            MenuItem item = currentItem.getChildren().get(position);
            return getItemView(item.id, convertView, parent, item.type);
        }
    }
}
