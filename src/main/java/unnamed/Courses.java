package unnamed;

/**
 * The app's course, loaded on first use.
 */
public class Courses
{
    private CourseData currentCourse;

    public synchronized CourseData getCurrentCourse()
    {
        if (currentCourse == null)
        {
            currentCourse = new CourseData();
        }
        return currentCourse;
    }
}
