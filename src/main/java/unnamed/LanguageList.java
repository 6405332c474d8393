/*
 * Reads the raw languages resource once, in the constructor, as UTF-8 JSON and turns each array
 * entry into a LanguageItem with its translated names. Any failure, such as a missing field, a bad
 * number key or a read error, is logged and leaves the list null. The list is never partly filled,
 * because items is assigned only after every entry has parsed.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.funeasylearn.croatian.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The languages the app offers, read from res/raw/languages.json.
 */
public class LanguageList
{
    private List<LanguageItem> items;

    public LanguageList(Context context)
    {
        try (InputStream in = context.getResources().openRawResource(R.raw.languages))
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
            {
                bytes.write(buffer, 0, n);
            }
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            List<LanguageItem> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject entry = array.getJSONObject(i);
                // The item's order is its entry's position in the array and its levelCount is
                // fixed at 3; an absent rtl or speech field reads as false.
                LanguageItem item = new LanguageItem(entry.getInt("id"), entry.getString("code"), entry.getString("name"), i, 3,
                        entry.optBoolean("rtl"), entry.getString("nativeName"), entry.getString("locale"), entry.optBoolean("speech"));
                JSONObject names = entry.getJSONObject("names");
                for (Iterator<String> keys = names.keys(); keys.hasNext(); )
                {
                    String key = keys.next();
                    // Each key of names must be a language id written in decimal; a non-numeric
                    // key throws and aborts the whole load.
                    item.putNameIn(Integer.parseInt(key), names.getString(key));
                }
                list.add(item);
            }
            items = list;
        }
        catch (Exception e)
        {
            Log.e("LanguageList", "languages not loaded", e);
        }
    }

    /** The offered languages, or null when they could not be loaded. */
    public List<LanguageItem> getItems()
    {
        return items;
    }
}
