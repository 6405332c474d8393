package com.funeasylearn.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.funeasylearn.base.ui.components.UserViewPager;
import com.funeasylearn.croatian.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppComponents;
import unnamed.AppUtils;
import unnamed.DialogResults;
import unnamed.GameFactory;
import unnamed.GameFragment;
import unnamed.GamePageController;
import unnamed.GameType;
import unnamed.GameVocabFragment;
import unnamed.MessageDialogFragment;
import unnamed.PhonemeDialogFragment;
import unnamed.RateDialog;
import unnamed.ReportWordDialog;
import unnamed.TutorialManager;
import unnamed.WordEntry;

/**
 * The game screen: one game of one unit. The starter puts the game type (extra "gameType", a
 * GameType ordinal), the unit ("unitId") and the word to begin with ("wordId", 0 for none) in the
 * intent. The game's pages lie in the screen's pager; at the end the run's counts are shown, with
 * the choice to play again or go back.
 */
public class GameActivity extends AppCompatActivity
        implements GamePageController.GameEventListener, GamePageController.LoadingCallback,
        MessageDialogFragment.MessageResultListener, RateDialog.RateResultHandler,
        ReportWordDialog.ReportWordResultHandler, TutorialManager.TutorialListener,
        PhonemeDialogFragment.PhonemeDialogListener
{
    public static final String EXTRA_GAME_TYPE = "gameType";
    public static final String EXTRA_UNIT_ID = "unitId";
    public static final String EXTRA_WORD_ID = "wordId";

    /** Request code of the speech recognizer (GameVocabFragment starts it). */
    private static final int REQUEST_SPEECH = 18;
    /** Pictures kept in memory while the game runs. */
    private static final int PICTURE_CACHE = 8;
    /** Answer of the message shown when the game could not be loaded or has no words: the screen closes. */
    private static final int RESULT_CLOSE = 1;

    private GamePageController<?> controller;
    private UserViewPager pager;
    private ProgressBar progressBar;
    private ProgressBar loadingBar;
    private View loadingLayout;
    private View resultsLayout;
    private TextView resultsText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A recreated screen starts the game anew: the pages of the former game are not restored.
        super.onCreate(null);
        setContentView(R.layout.activity_game);
        pager = (UserViewPager) findViewById(R.id.vp_game);
        progressBar = (ProgressBar) findViewById(R.id.pb_game);
        loadingBar = (ProgressBar) findViewById(R.id.pb_game_loading);
        loadingLayout = findViewById(R.id.l_game_loading);
        resultsLayout = findViewById(R.id.l_game_results);
        resultsText = (TextView) findViewById(R.id.tv_game_results);
        View.OnClickListener clicks = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onButtonClicked(v);
            }
        };
        findViewById(R.id.ib_game_back).setOnClickListener(clicks);
        findViewById(R.id.b_game_report).setOnClickListener(clicks);
        findViewById(R.id.b_game_restart).setOnClickListener(clicks);
        findViewById(R.id.b_game_done).setOnClickListener(clicks);

        Intent intent = getIntent();
        GameType type = GameType.values()[intent.getIntExtra(EXTRA_GAME_TYPE, 0)];
        int wordId = intent.getIntExtra(EXTRA_WORD_ID, 0);
        controller = GameFactory.create(this, type, intent.getIntExtra(EXTRA_UNIT_ID, 0));
        if (controller == null)
        {
            showLoadError();
            return;
        }
        controller.addListener(this);
        // The words of the user's level and the levels below it.
        List<Integer> levels = new ArrayList<>();
        for (int level = 1; level <= AppComponents.getInstance().getSettings().getLevel(); level++)
        {
            levels.add(level);
        }
        controller.setSelectedLevels(levels);
        controller.setStartWordId(wordId != 0 ? wordId : -1);
        Point screen = AppUtils.getScreenSize(this);
        if (controller.startGame(this, PICTURE_CACHE, Math.max(screen.x, screen.y)))
        {
            AppComponents.getInstance().setCurrentGame(controller.getGame());
        }
        else
        {
            showLoadError();
        }
    }

    private void onButtonClicked(View v)
    {
        switch (v.getId())
        {
            case R.id.ib_game_back:
            case R.id.b_game_done:
                finish();
                break;
            case R.id.b_game_restart:
                resultsLayout.setVisibility(View.GONE);
                progressBar.setProgress(0);
                controller.restartGame();
                break;
            case R.id.b_game_report:
                WordEntry word = getCurrentWord();
                if (word != null)
                {
                    ReportWordDialog.show(this, word.id, word.word, word.reading, word.note);
                }
                break;
        }
    }

    /** The word on screen; null before the game has loaded and on a page without a word (an ad). */
    private WordEntry getCurrentWord()
    {
        if (controller == null || controller.getGame() == null || loadingLayout.getVisibility() == View.VISIBLE)
        {
            return null;
        }
        try
        {
            return controller.getGame().getCurrentItem();
        }
        catch (IndexOutOfBoundsException e)
        {
            return null;
        }
    }

    private void showLoadError()
    {
        MessageDialogFragment.show(this, MessageDialogFragment.MessageType.MDT_ERROR, getString(R.string.error_title),
                getString(R.string.game_load_error), RESULT_CLOSE);
    }

    /**
     * Called by the vocabulary page when speech or the phonemes open or close while autoplay runs:
     * the next autoplay step is counted from now.
     */
    public void refreshState()
    {
        if (controller != null && controller.isAutoPlaying())
        {
            controller.restartAutoPlay();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SPEECH && controller != null)
        {
            GameFragment<?> page = controller.getFragment(pager.getCurrentItem());
            if (page instanceof GameVocabFragment)
            {
                ArrayList<String> results = data == null ? null : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (resultCode == Activity.RESULT_OK && results != null)
                {
                    ((GameVocabFragment) page).onSpeechResults(results);
                }
                else
                {
                    ((GameVocabFragment) page).onSpeechState(false);
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (controller != null)
        {
            controller.resume();
        }
        AppComponents.getInstance().getAdManager().resumeGameBanner();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (controller != null)
        {
            controller.pause();
        }
        AppComponents.getInstance().getSoundPlayer().stop();
        AppComponents.getInstance().getAdManager().pauseGameBanner();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        AppComponents.getInstance().getAdManager().hideBanner(R.id.l_game_banner, this);
        if (controller != null)
        {
            controller.removeListener(this);
            controller.stopAutoPlay();
            if (controller.getGame() != null)
            {
                if (AppComponents.getInstance().getCurrentGame() == controller.getGame())
                {
                    AppComponents.getInstance().setCurrentGame(null);
                }
                controller.getGame().release();
            }
        }
    }

    // region Loading

    @Override
    public void onLoadingDataProgress(int progress, int total)
    {
        loadingBar.setMax(total);
        loadingBar.setProgress(progress);
    }

    @Override
    public void onLoadingDataFinished()
    {
        loadingLayout.setVisibility(View.GONE);
        // A list of the user's words (favourites, review) may hold none of the user's levels.
        if (controller.getTotalCount() == 0)
        {
            MessageDialogFragment.show(this, MessageDialogFragment.MessageType.MDT_MESSAGE, getString(R.string.app_name),
                    getString(R.string.game_no_words), RESULT_CLOSE);
            return;
        }
        controller.attachPager(pager, getSupportFragmentManager());
    }

    @Override
    public void onLoadingDataException(Exception exc)
    {
        showLoadError();
    }

    // endregion

    // region Game events

    @Override
    public void onGameProgress(int page, int pageCount)
    {
        progressBar.setMax(pageCount);
        progressBar.setProgress(page + 1);
    }

    @Override
    public void onBeforeGameOver()
    {
        controller.stopAutoPlay();
    }

    /** The run is saved (by the game); its counts are shown, then the rate prompt. */
    @Override
    public void onGameOver()
    {
        GamePageController.GameStats stats = controller.getStats();
        resultsText.setText(getString(R.string.game_result_words, stats.getSolvedCount(), stats.getTotalCount())
                + "\n" + getString(R.string.game_result_mistakes, stats.getMistakes())
                + "\n" + getString(R.string.game_result_streak, stats.getMaxStreak()));
        progressBar.setProgress(progressBar.getMax());
        resultsLayout.setVisibility(View.VISIBLE);
        // The game banner (none for a premium or ad-free user) goes under the results.
        AppComponents.getInstance().getAdManager().showGameBanner(R.id.l_game_banner, this);
        RateDialog.show(this);
    }

    @Override
    public void onShowDialogMessage(MessageDialogFragment.MessageType messageType, String title, String message)
    {
        MessageDialogFragment.show(this, messageType, title, message, 0);
    }

    // endregion

    // region Dialogs

    @Override
    public void onMessageDialogResult(int result)
    {
        if (result == RESULT_CLOSE)
        {
            finish();
        }
    }

    @Override
    public void onRateDialogResult(RateDialog.RateResult outcome)
    {
        DialogResults.onRateResult(this, outcome);
    }

    @Override
    public void onReportWordDialogResult(boolean result)
    {
        DialogResults.onReportWordResult(this, result);
    }

    @Override
    public void onPhonemeDialogClosed()
    {
        // The dialog has stored the choice itself; the phoneme panel reads it when it opens.
    }

    // endregion

    // region Tutorial (the game pages' steps)

    @Override
    public void onTutorialFinished()
    {
    }

    @Override
    public void onTutorialVisibilityChanged(boolean visible)
    {
    }

    // endregion
}
