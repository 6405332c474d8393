/*
 * Builds the search list through a chain of callbacks. onCreate asks for the category headers; the
 * first onLoadingWordsFinished stores them and asks for every word; the second stores the words
 * and has their favourite marks loaded; onSaved then builds the adapter. Typing filters through
 * the adapter once it exists, and the adapter's state goes into the instance bundle. At most one
 * MediaPlayer plays a word's sound at a time; it is released before the next one and when the
 * activity is destroyed.
 */
package unnamed;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.widget.EditText;

import com.funeasylearn.base.ui.search.SearchWordsRecyclerView;
import com.funeasylearn.croatian.R;

import java.io.IOException;
import java.util.List;

/**
 * The search screen: every word of the course under its category headers, filtered by the query field.
 * Words above the levels the user may use show as locked rows; tapping one returns RESULT_OK with the
 * extra "unlockLevel", and MainActivity (which starts this for request 16) opens that level's unlock dialog.
 */
public class SearchActivity extends AppCompatActivity implements SearchAdapter.SearchListener,
        WordEntry.WordsListener, FavoriteManager.SaveListener, TutorialManager.TutorialListener
{
    /**
     * Kept from onCreate because the adapter that restores from it is built only later, in
     * onSaved.
     */
    private Bundle savedState;
    /**
     * Null until the first load ends; onLoadingWordsFinished uses that to tell the two loads
     * apart.
     */
    private List<WordEntry> categories;
    private List<WordEntry> words;
    /**
     * Null until onSaved, which is why the text watcher and onSaveInstanceState check it.
     */
    private SearchAdapter adapter;
    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        savedState = savedInstanceState;
        EditText query = (EditText) findViewById(R.id.et_search);
        SearchWordsRecyclerView list = (SearchWordsRecyclerView) findViewById(R.id.rv_search);
        list.setLayoutManager(new LinearLayoutManager(this));
        query.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Text typed before the adapter exists is not lost: onSaved filters by the field's
                // content when it builds the list.
                if (adapter != null)
                {
                    adapter.filter(s.toString());
                }
            }
        });

        // The tutorial finds these views by their tag under the layout_tutorial key; the
        // search-field step is queued before the list-item step.
        query.setTag(R.id.layout_tutorial, TutorialManager.ViewTag.VT_SEARCH_SEARCH);
        list.setTag(R.id.layout_tutorial, TutorialManager.ViewTag.VT_SEARCH_ITEM);
        TutorialManager tutorials = AppComponents.getInstance().getTutorialManager();
        tutorials.queueStep(this, TutorialManager.Screen.AT_SEARCH, TutorialManager.ViewTag.VT_SEARCH_SEARCH);
        tutorials.queueStep(this, TutorialManager.Screen.AT_SEARCH, TutorialManager.ViewTag.VT_SEARCH_ITEM);
        tutorials.showWhenLaidOut(this, TutorialManager.Screen.AT_SEARCH, this);

        // The category headers first, then every word; the list is built once both are in.
        WordEntry.WordUtils.loadNodesFromRoot(this, 0);
    }

    @Override
    public void onLoadingWordsFinished(List<WordEntry> res, SparseIntArray levels)
    {
        if (categories == null)
        {
            categories = res;
            WordEntry.WordUtils.loadWordsInCategory(this, 0);
        }
        else
        {
            words = res;
            // Passes this activity as the listener; the list itself is built in onSaved.
            AppComponents.getInstance().getDatabase().loadFavoriteStatus(this, words);
        }
    }

    /** The words' favourites are marked: the list is shown, filtered by what the field already holds. */
    @Override
    public void onSaved()
    {
        BillingManager billing = AppComponents.getInstance().getBillingManager();
        // With level 3 available every word is open. Otherwise the unlocked level is the limit, so
        // with level 2 unlocked the level-3 words show as locked.
        int limit = billing.isLevelAvailable(3) ? 3 : billing.getUnlockedLevel();
        adapter = new SearchAdapter(this, this, categories, words, limit);
        if (savedState != null)
        {
            // Restored before the adapter is attached to the list.
            adapter.restoreState(savedState);
        }
        SearchWordsRecyclerView list = (SearchWordsRecyclerView) findViewById(R.id.rv_search);
        list.setAdapter(adapter);
        adapter.refreshExpanded();
        adapter.filter(((EditText) findViewById(R.id.et_search)).getText().toString());
    }

    @Override
    public void onException(Exception ex)
    {
        // Load failures are only logged; nothing is shown to the user.
        ex.printStackTrace();
    }

    @Override
    public void onLoadingWordsProgress(int wProgress)
    {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (adapter != null)
        {
            // With no adapter yet nothing is saved, and a recreated screen starts without restored
            // state.
            adapter.saveState(outState);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (player != null)
        {
            player.release();
        }
    }

    @Override
    public void onFavoriteStatusChanged(WordEntry wordEntry)
    {
        AppComponents.getInstance().getDatabase().updateFavoriteStatus(null, wordEntry);
    }

    /** Opens the vocabulary game on the word's unit, with the word first. */
    @Override
    public void onStartVocabularyGame(WordEntry wordEntry, int categoryParentId)
    {
        // The game screen is named by its class name rather than a class reference. The extras
        // carry the game type's ordinal, the word's parent as the unit and the word's id.
        Intent intent = new Intent().setClassName(this, "com.funeasylearn.base.GameActivity");
        intent.putExtra("gameType", GameType.GAMETYPE_VOCABULARY.ordinal());
        intent.putExtra("unitId", wordEntry.parentId);
        intent.putExtra("wordId", wordEntry.id);
        startActivity(intent);
    }

    /** The sound button always plays; opening a row plays only while the sound is on. */
    @Override
    public void onPlayWordSound(WordEntry wordEntry, boolean userPlay)
    {
        if (!userPlay && !AppComponents.getInstance().getSettings().isSoundOn())
        {
            return;
        }
        try
        {
            // Level 1 sounds are bundled; those of levels 2 and 3 are in the downloaded packs.
            MediaSource sounds = wordEntry.level == 1
                    ? new RawResourceSource.RawResourceFactory(1).create(this, Constants.soundsFolder)
                    : new FilePackSource.FilePackFactory(wordEntry.level, 1).create(this, Constants.soundsFolder);
            // The descriptor points into a pack file; its offset and length make the player read
            // only this word's slice.
            FileSegment segment = sounds.openDescriptor(wordEntry.id);
            // Only one player is kept, so the previous one is released before a new one is made.
            if (player != null)
            {
                player.release();
            }
            player = new MediaPlayer();
            player.setDataSource(segment.getFileDescriptor(), segment.getOffset(), segment.getLength());
            // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
            segment.close();
            // prepare is synchronous, so start can follow directly.
            player.prepare();
            player.start();
        }
        catch (IOException e)
        {
            // A failure is only logged, and the word plays nothing.
            e.printStackTrace();
        }
    }

    @Override
    public void onLockedDiffSelected(int diffLevel)
    {
        // The caller gets the chosen level under "unlockLevel", and this screen closes.
        setResult(RESULT_OK, new Intent().putExtra("unlockLevel", diffLevel));
        finish();
    }

    @Override
    public void onTutorialFinished()
    {
    }

    @Override
    public void onTutorialVisibilityChanged(boolean visible)
    {
    }
}
