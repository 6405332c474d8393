package unnamed;

public class Constants {

    public static final int[][] soundDataSizes = {{0, 42, 42}, {15, 42, 42}, {21, 42, 42}};

    public static final int[][] soundPatchSizes = {{0, 42, 42}, {0, 42, 42}, {0, 42, 42}};

    /**
     * Shared zero-length array, so callers can reuse it instead of allocating a new one.
     */
    public static final String[] EMPTY_STRINGS = new String[0];

    /** Folder names of the media packs; also the ids under which RawResourceSource serves its packs. */
    public static final String imagesFolder = "images";

    public static final String soundsFolder = "sounds";

    /** Sizes of the image data and patch files, laid out like soundDataSizes (rows: versions 1 to 3). */
    public static final int[][] imageDataSizes = {{0, 42, 42}, {18, 42, 42}, {24, 42, 42}};

    public static final int[][] imagePatchSizes = {{0, 42, 42}, {0, 42, 42}, {0, 42, 42}};

    /** The media kinds a game loads. */
    public enum Channel {
        SOUND,
        IMAGE
    }

    /** Where a purchase was started from: sent to the store as the extra "pSource". */
    public enum PurchaseType {
        DIALOG,
        NATIVE_AD,
        VOCAB_OUR_AD
    }

}
