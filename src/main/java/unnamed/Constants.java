package unnamed;

public class Constants {

    public static final int[][] levelTable = {{0, 42, 42}, {15, 42, 42}, {21, 42, 42}};

    public static final int[][] defaultTable = {{0, 42, 42}, {0, 42, 42}, {0, 42, 42}};

    /**
     * Shared zero-length array, so callers can reuse it instead of allocating a new one.
     */
    public static final String[] EMPTY_STRINGS = new String[0];

}
