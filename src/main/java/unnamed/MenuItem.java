package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the drawer menu. An entry with children is a submenu. The drawer keeps one more entry as its cursor:
 * open(item) points the cursor at item, so that the cursor's parent is the menu on show and its children are that
 * menu's rows.
 */
public class MenuItem
{
    public enum ItemType
    {
        IT_DEFAULT,
        IT_BACK,
        /** A row with an on/off switch. */
        IT_SWITCH
    }

    public enum ItemAction
    {
        /** The drawer stays open. */
        INM_STAY,
        /** The drawer closes. */
        INM_CLOSE,
        /** The drawer goes back to the menu above. */
        INM_RETURN
    }

    public final int id;
    public final String title;
    public final int iconRes;
    public final ItemType type;
    public ItemAction action = ItemAction.INM_CLOSE;
    /** The row starts a new group: the drawer draws a line above it. */
    boolean startsGroup;

    private MenuItem parent;
    private List<MenuItem> children = new ArrayList<>();
    private boolean groupClosed;

    public MenuItem(int id, String title, int iconRes)
    {
        this(id, title, iconRes, ItemType.IT_DEFAULT);
    }

    private MenuItem(int id, String title, int iconRes, ItemType type)
    {
        this.id = id;
        this.title = title;
        this.iconRes = iconRes;
        this.type = type;
    }

    public void setAction(ItemAction action)
    {
        this.action = action;
    }

    public MenuItem addChild(int id, String title, int iconRes, ItemType type, Object extra)
    {
        MenuItem child = new MenuItem(id, title, iconRes, type);
        child.parent = this;
        child.startsGroup = groupClosed;
        groupClosed = false;
        children.add(child);
        return child;
    }

    /**
     * Closes the group of children added so far: the next child starts a new group.
     */
    public void build()
    {
        groupClosed = !children.isEmpty();
    }

    public MenuItem getParent()
    {
        return parent;
    }

    List<MenuItem> getChildren()
    {
        return children;
    }

    /** This item or the first item below it with the id, or null. */
    public MenuItem findItem(int id)
    {
        if (this.id == id)
        {
            return this;
        }
        for (MenuItem child : children)
        {
            MenuItem found = child.findItem(id);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /** The child with the id, or null. */
    public MenuItem findChild(int id)
    {
        for (MenuItem child : children)
        {
            if (child.id == id)
            {
                return child;
            }
        }
        return null;
    }

    /** For the drawer's cursor: shows the menu item. */
    public void open(MenuItem item)
    {
        parent = item;
        children = item.children;
    }
}
