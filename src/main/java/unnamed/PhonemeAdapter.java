/*
 * Shows a word's phonemes in an expandable list, one group per phoneme the catalog knows. The
 * constructor splits the word's phoneme string on '|', looks up each symbol and keeps only the
 * hits, in order. The group row shows one form of the phoneme with a play button, and the single
 * child row shows the other form; shown() picks each form from the transcription setting, which is
 * read once at construction. release() drops the listener and empties the list.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.funeasylearn.croatian.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The phonemes of one word, one group each: the group row shows the phoneme as the user chose
 * (letters or transcription, UserSettings.isPhonemeTranscription) with its play button, which
 * carries the phoneme's sound id as tag; the group's one child row shows the other form.
 */
public class PhonemeAdapter extends BaseExpandableListAdapter
{
    private final Context context;
    /**
     * Kept in the note's order; a symbol that occurs twice in the note is added twice, so two
     * positions can share one id.
     */
    private final List<PhonemeCatalog.PhonemeGroup> groups = new ArrayList<PhonemeCatalog.PhonemeGroup>();
    private View.OnClickListener playListener;
    /**
     * Read once here, so a change of the setting shows only in an adapter built after it.
     */
    private final boolean transcription;

    /**
     * @param state the game's phonemes (null: none known, the list stays empty)
     * @param note  the word's phonemes, separated by '|'
     */
    public PhonemeAdapter(Context context, PhonemeData.GameState state, String note, View.OnClickListener playListener)
    {
        this.context = context;
        this.playListener = playListener;
        transcription = AppComponents.getInstance().getSettings().isPhonemeTranscription();
        if (state != null && state.getCatalog() != null && note != null)
        {
            // The bar is escaped because split takes a regex, and a bare '|' would match the empty
            // string between every character; "k|u|ć|a" gives four symbols, and any the catalog
            // doesn't know are dropped.
            for (String symbol : note.split("\\|"))
            {
                PhonemeCatalog.PhonemeGroup group = state.getCatalog().find(symbol);
                if (group != null)
                {
                    groups.add(group);
                }
            }
        }
    }

    private String shown(PhonemeCatalog.PhonemeGroup group, boolean main)
    {
        // Group rows pass true and child rows pass false. With transcription on, the group shows
        // "/ipa/" and the child shows the symbol; with it off, the other way round.
        return main == transcription ? "/" + group.ipa + "/" : group.symbol;
    }

    @Override
    public int getGroupCount()
    {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // The child is the same phoneme in its other form, so it returns the group itself.
        return groups.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groups.get(groupPosition).id;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return groups.get(groupPosition).id;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.adapter_phoneme_group, parent, false);
        PhonemeCatalog.PhonemeGroup group = groups.get(groupPosition);
        ((TextView) row.findViewById(R.id.tv_phoneme)).setText(shown(group, true));
        ImageButton play = (ImageButton) row.findViewById(R.id.ib_sound);
        // Tag and listener are set on every bind, so a recycled row never keeps the previous
        // phoneme's sound id; the click handler gets the id as the view's tag.
        play.setTag(group.id);
        play.setOnClickListener(playListener);
        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        TextView row = (TextView) (convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.adapter_phoneme_item, parent, false));
        row.setText(shown(groups.get(groupPosition), false));
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return false;
    }

    /** Lets go of the click listener. */
    public void release()
    {
        playListener = null;
        groups.clear();
        // Tells the list the data is gone, so it redraws with zero groups.
        notifyDataSetChanged();
    }
}
