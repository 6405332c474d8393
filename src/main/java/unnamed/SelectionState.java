package unnamed;

/**
 * What the category browser has selected on each of its levels (the word id; 0 for none), kept in the
 * preferences so that the browser opens as the user left it.
 */
public class SelectionState
{
    private static String key(CourseData.GroupLevel level)
    {
        return "sel-" + level.name();
    }

    public int getSelectedId(CourseData.GroupLevel level)
    {
        return Prefs.get().getInt(key(level), 0);
    }

    public boolean isSelected(CourseData.GroupLevel level)
    {
        return getSelectedId(level) != 0;
    }

    public void setSelectedId(CourseData.GroupLevel level, int id)
    {
        Prefs.get().edit().putInt(key(level), id).apply();
    }
}
