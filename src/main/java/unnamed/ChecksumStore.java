package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The MD5 checksums of the downloaded media files, by file name, kept across restarts.
 */
public class ChecksumStore
{
    private final SharedPreferences preferences;

    public ChecksumStore(Context context)
    {
        preferences = context.getSharedPreferences("checksums", Context.MODE_PRIVATE);
    }

    /** The stored checksum, or null when there is none. */
    public String getMd5(String fileName)
    {
        String md5 = preferences.getString(fileName, null);
        return md5 == null || md5.isEmpty() ? null : md5;
    }

    /** Stores a checksum; "" clears it. */
    public void setMd5(String fileName, String md5)
    {
        preferences.edit().putString(fileName, md5).apply();
    }
}
