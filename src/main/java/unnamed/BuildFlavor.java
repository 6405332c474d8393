package unnamed;

/**
 * The store this build is made for.
 */
public class BuildFlavor
{
    public enum Platform
    {
        P_GOOGLE,
        P_AMAZON
    }

    public static final Platform flavor = Platform.P_GOOGLE;

    /** Web pages of the publisher's apps, one per Platform, in Platform order. */
    public static final String[] storeUrls = {
            "https://play.google.com/store/search?q=pub:Example+Publisher",
            "http://www.amazon.com/gp/mas/dl/android?p=com.example.english&showAll=1"
    };
}
