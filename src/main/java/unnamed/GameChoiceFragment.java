/*
 * Runs one page of a two-choice quiz that shows a word image and optional native text. A button
 * click goes through onChoiceSelected to the controller's checkAnswer and then to animateChoice. A
 * wrong pick disables only that button. A correct pick disables both buttons and plays the result
 * animation, and 1250 ms later the page advances. The animating flag survives state saving, so a
 * pending advance cut off by view re-creation is replayed in onCreateView. reset and onDestroyView
 * cancel any posted callbacks.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.funeasylearn.base.ui.components.MaterialButton;
import com.funeasylearn.croatian.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GameChoiceFragment extends GameFragment<GameController>
{
	public ImageView wordImage = null;
	public TextView nativeText = null;
	public List<Button> choiceButtons;

	private AnimationCallback animListener;
	private Handler handler;
	/**
	 * True from the moment a delayed advance is scheduled until it runs, or until reset clears it.
	 * It is saved under "siCS" so that re-creation can finish the advance.
	 */
	private boolean animating;

	/**
	 * Called when the correct button's animation ends. It only drops the callback's reference to
	 * the animated view.
	 */
	private void clearAnimView(View animView)
	{
		animListener.setAnimView(null);
	}

	/**
	 * The controller judges the button first. A correct answer also deactivates this page in the
	 * controller, so the page stops taking input while the advance is pending.
	 */
	private void onChoiceSelected(Button butt)
	{
		boolean isCorrect = gameController.checkAnswer(this, butt);
		animateChoice(butt, isCorrect);

		if (isCorrect)
			gameController.setActive(this, false);
	}

	private void setChoicesEnabled(boolean enabled)
	{
		if (choiceButtons != null)
		{
			for (Button b : choiceButtons)
				AppUtils.setViewEnabled(b, enabled);
		}
	}

	/**
	 * Runs after the 1250 ms delay. The answer is checked again, and the page advances only if it
	 * still counts as correct. animating is cleared either way, so a later correct pick can
	 * schedule again.
	 */
	private void checkAnswer(Button butt)
	{
		if (gameController.checkAnswer(this, butt))
			advanceWord();
		
		animating = false;
	}

	/**
	 * Disabled buttons are ignored, which stops a repeat tap on a wrong or locked button from
	 * animating again.
	 */
	private void animateChoice(final Button butt, boolean correct)
	{
		if (butt.isEnabled())
		{
			MaterialButton mb = (MaterialButton) butt;

			int upperColor = correct ? R.color.choice_correct : R.color.choice_wrong;
			int finalDrawable = correct ? R.drawable.shape_button_correct : R.drawable.shape_button_wrong;

			if (correct)
			{
				animListener.setAnimView(butt);
				setChoicesEnabled(false);
				
				// Schedules only one delayed advance, even if the correct handler runs twice
				// before the delay ends.
				if (!animating)
				{
					Log.i("GameFragmentCW", "onAnimationEnd >> checking if " + butt.getText() + " is correct");
					animating = true;
					
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							checkAnswer(butt);
						}
					}, 1250);
				}
			}
			else
				AppUtils.setViewEnabled(butt, false);
			
			// Both cases animate for 1000 ms. Only a correct result passes the callback, because
			// only that case has an animated view to clear.
			mb.animateResult(upperColor, finalDrawable, 1000, correct ? animListener : null);
		}
	}
	
	/**
	 * Moves to the next page out of the controller's page count, then marks the game done once.
	 */
	private void advanceWord()
	{
		goToPage(this.getPageIndex() + 1, gameController.getPageCount());

		if (!game.isDone())
			game.markDone();
	}
	
	@Override
	public void reset()
	{
		super.reset();
		// Clearing the flag and the handler queue stops a stale delayed advance from firing on a
		// page that has been reset.
		animating = false;
		
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Sets the background and enabled state of a choice button.
	 * @param choiceButton Object of the choice button
	 * @param correct Boolean value
	 */
	public void setChoiceState(Button choiceButton, boolean correct)
	{
		int firstDrawable = correct ? R.drawable.shape_button_correct : R.drawable.shape_button_wrong;
		choiceButton.setBackgroundResource(firstDrawable);
		// A correct button stays enabled and a wrong one is locked, so with true the button keeps
		// taking taps.
		AppUtils.setViewEnabled(choiceButton, correct);
	}
	
	@Override
	public void onActivated()
	{
		super.onActivated();
		setChoicesEnabled(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// A true value here means an advance was pending when state was saved. onCreateView
		// replays it.
		if (savedInstanceState != null)
			animating = savedInstanceState.getBoolean("siCS");
		else
			animating = false;
		
		animListener = new AnimationCallback(this);
		handler = new Handler();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		// Without a game or a controller there is nothing to bind. The fragment reports the cause
		// and shows no view.
		if (game == null || gameController == null)
		{
			Analytics.trackException(new RuntimeException((game == null ? "leGame_" : "gameController_") + "is null"), false);			
			return null;
		}

		View view = inflater.inflate(R.layout.fragment_game_cw, container, false);
		view.setTag(this.getPageIndex());

		wordImage = (ImageView) view.findViewById(R.id.word_imageView);

		nativeText = (TextView) view.findViewById(R.id.nat_textView);
		AppUtils.styleTextView(nativeText);

		choiceButtons = new ArrayList<>(2);
		choiceButtons.add((Button) view.findViewById(R.id.buttonCW1));
		choiceButtons.add((Button) view.findViewById(R.id.buttonCW2));

		for (int i = 0; i < choiceButtons.size(); i++)
		{
			choiceButtons.get(i).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onChoiceSelected((Button) v);
				}
			});
		}
		setChoicesEnabled(true);

		// For the "hr" language code the native text is hidden and a spacer view takes its place.
		if (languageCode.equals("hr"))
		{
			nativeText.setVisibility(View.GONE);
			view.findViewById(R.id.view_space).setVisibility(View.VISIBLE);
		}

		gameController.bind(this);
		
		// Posting defers the replay until the current layout pass has finished. The flag is
		// cleared first, so the advance runs only once.
		new Handler().post(new Runnable()
		{

			@Override
			public void run()
			{
				if (animating)
				{
					animating = false;
					advanceWord();
				}
			}
		});
		
		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		if (animListener != null)
			animListener.clearRefs();

		// Listeners and animations are detached only when the fragment was fully set up. Otherwise
		// the views were never created.
		if (game != null && gameController != null && choiceButtons != null)
		{
			for (int i = 0; i < choiceButtons.size(); i++)
			{
				choiceButtons.get(i).setOnClickListener(null);
				choiceButtons.get(i).setAnimation(null);
			}
			
			if (handler != null)
				handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putBoolean("siCS", animating);
	}

	@Override
	public void transformPage(View view, float position)
	{
		super.transformPage(view, position);
	}

	/**
	 * Holds the fragment and the animated view through weak references, so a running animation
	 * does not keep a destroyed fragment alive. clearRefs cuts both links.
	 */
	static final class AnimationCallback implements Animation.AnimationListener
	{
		WeakReference<GameChoiceFragment> fragmentRef;
		WeakReference<View> animViewRef;

		public AnimationCallback(GameChoiceFragment fragment)
		{
			fragmentRef = new WeakReference<GameChoiceFragment>(fragment);
			animViewRef = new WeakReference<View>(null);
		}

		void clearRefs()
		{
			fragmentRef.clear();
			animViewRef = null;
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			if (fragmentRef.get() != null)
				fragmentRef.get().clearAnimView(animViewRef.get());
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{

		}

		@Override
		public void onAnimationStart(Animation animation)
		{

		}

		public void setAnimView(View animView)
		{
			animViewRef = new WeakReference<View>(animView);
		}
	}
}
