package unnamed;

/**
 * Figures of the course as loaded from its data.
 */
public class CourseInfo
{
    /** The number of words in the course. */
    public static int totalWords;
}
