package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.funeasylearn.croatian.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The views of a write-word page: the picture, the word with its gaps (title), the translation
 * (subtitle) and the ten letter buttons.
 */
public final class WordViewHolder
{
    private static final int[] BUTTON_IDS = { R.id.b_ww_1, R.id.b_ww_2, R.id.b_ww_3, R.id.b_ww_4, R.id.b_ww_5,
            R.id.b_ww_6, R.id.b_ww_7, R.id.b_ww_8, R.id.b_ww_9, R.id.b_ww_10 };

    final ImageView imageView;
    final TextView title;
    final TextView subtitle;
    final List<Button> buttons = new ArrayList<>(BUTTON_IDS.length);
    private final int position;

    WordViewHolder(View root, int position)
    {
        imageView = (ImageView) root.findViewById(R.id.iv_ww);
        title = (TextView) root.findViewById(R.id.tv_ww_title);
        subtitle = (TextView) root.findViewById(R.id.tv_ww_subtitle);
        for (int id : BUTTON_IDS)
        {
            buttons.add((Button) root.findViewById(id));
        }
        this.position = position;
    }

    /** The page of the game. */
    public int getPosition()
    {
        return position;
    }

    /** A hidden button keeps its place in the rows. */
    public void setButtonVisible(Button button, boolean visible)
    {
        button.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
