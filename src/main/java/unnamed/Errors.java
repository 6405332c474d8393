package unnamed;

/**
 * Error descriptions for the crash reports.
 */
public class Errors
{
    public static class ExceptionDescriber
    {
        /** The thread, the exception and the place it was thrown from. */
        public String getDescription(String threadName, Throwable e)
        {
            StringBuilder description = new StringBuilder();
            description.append(threadName).append(": ").append(e);
            StackTraceElement[] trace = e.getStackTrace();
            if (trace.length > 0)
            {
                description.append(" at ").append(trace[0]);
            }
            return description.toString();
        }
    }
}
