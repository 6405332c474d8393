/*
 * Runs one page of a four-card quiz. Croatian mode shows images on the cards and hides their text,
 * and other modes do the reverse. A card click goes through the weakly held ClickHandler to
 * onChoiceClicked, which asks the controller to judge the choice and starts ripple feedback on
 * that card. Only a correct choice asks for a finish notice. That notice starts the delayed
 * scheduleCheck chain, which moves to the next page only while this page is active and the
 * controller allows it. The busy flag blocks a second advance until reset or a refusal clears it.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.funeasylearn.base.ui.components.ARCardView;
import com.funeasylearn.base.ui.components.RippleCardView;
import com.funeasylearn.base.ui.components.RippleImageView;
import com.funeasylearn.croatian.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GameImageFragment extends GameFragment <WordGameController> implements RippleAnswerFeedback.FeedbackFinishedListener 
{
	public TextView guessWordText;	
	
	public List<View> cardViews;
	public List<ImageView> imageViews;
	public List<TextView> textViews;
	
	private List<RippleAnswerFeedback> choiceHolders;
	
	/**
	 * Set once in onCreate from whether the language code is "hr". It decides which view each card
	 * shows and how feedback is drawn.
	 */
	private boolean isCroatian;
	/**
	 * Set while an advance is in progress. It is cleared by reset, by a refused advance, or by
	 * reaching the check while this page is not active.
	 */
	private boolean busy;
	private ClickHandler clickHandler;
	
	/**
	 * Matches by view id, not by identity. Returns the first list entry whose id equals the given
	 * view's id, or null when none does.
	 */
	private static View findMatchingView(View taggedView, List<? extends View> viewList)
	{
		for (int i = 0; i < viewList.size(); i++)
			if (taggedView.getId() == viewList.get(i).getId())
				return viewList.get(i);
		
		return null;
	}
	
	private static RippleAnswerFeedback findChoiceHolder(View taggedView, List<RippleAnswerFeedback> choiceHolders)
	{
		for (int i = 0; i < choiceHolders.size(); i++)
			if (taggedView.getId() == choiceHolders.get(i).getImageId())
				return choiceHolders.get(i);
		
		return null;
	}
	
	/**
	 * Finds the image and text views whose id equals the clicked view's id and passes both to the
	 * controller. A correct answer hides the text and locks all four cards. A wrong one locks only
	 * the clicked card.
	 */
	private void onChoiceClicked(View clickedView)
	{
		ImageView iv = ((ImageView)findMatchingView(clickedView, imageViews));
		TextView tv = ((TextView)findMatchingView(clickedView, textViews));
		
		boolean isCorrect = gameController.checkAnswer(this, tv, iv);
			
		if (isCorrect)
		{
			tv.setVisibility(View.INVISIBLE);	
			
			for (View cv : cardViews)
				AppUtils.setViewEnabled(cv, false);
		}
		else
			AppUtils.setViewEnabled(clickedView, false);
			
		RippleAnswerFeedback holder = findChoiceHolder(clickedView, choiceHolders);
		// Only a correct answer asks to be told when the ripple ends, so only it leads on to an
		// advance.
		holder.setNotifyOnEnd(isCorrect);
		holder.startRippleFeedback(isCorrect);
	}
	
	/**
	 * The guess word fades with the page's swipe position, using the alpha that computeAlpha gives
	 * for that offset.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setGuessAlpha(float positionOffset)
	{
		if (guessWordText != null)
		{			
			guessWordText.setAlpha(computeAlpha(positionOffset));
		}
	}
	
	private void handleClick(View clickedView)
	{
		onChoiceClicked(clickedView);
	}
	
	@Override
	public void onFeedbackFinished()
	{
		scheduleCheck();
	}
	
	/**
	 * Waits 250 ms, then posts the advance as one more message, so it runs after work already
	 * queued.
	 */
	private void scheduleCheck()
	{
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// If a check is already in progress, this run clears busy instead of starting a
				// second advance.
				if (!busy)
				{
					busy = true;
					
					new Handler().post(new Runnable()
					{
						@Override
						public void run()
						{
							// If the user has swiped away in the meantime, the advance is dropped
							// and busy is freed for later.
							if (isActivePage())
								advanceWord();
							else
								busy = false;
						}
					});
				}
				else
					busy = false;
			}
		}, 250);
	}
	
	/**
	 * The controller's canAdvance decides the move. A refusal frees busy so that a later feedback
	 * can try again.
	 */
	private void advanceWord()
	{
		if (gameController.canAdvance(this))
		{
			goToPage(this.getPageIndex() + 1, gameController.getPageCount());
			
			if (!game.isDone())
				game.markDone();
		}
		else
			busy = false;
	}
	
	@Override
	public void reset()
	{
		busy = false;
	
		if (cardViews != null)
		{
			for (View cardView : cardViews)
			{
				if (cardView != null)
					AppUtils.setViewEnabled(cardView, true);
			}
		}
		
		super.reset();
	}
	
	/**
	 * Shows a result on the card whose id matches the text view and locks that card.
	 */
	public void setChoiceResult(TextView textView, boolean correct)
	{
		RippleAnswerFeedback holder = findChoiceHolder(textView, choiceHolders);
		View cardView = findMatchingView(textView, cardViews);		
		
		holder.showAnswerFeedback(correct, isCroatian);
		AppUtils.setViewEnabled(cardView, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		busy = false;
		
		isCroatian = languageCode.equals("hr");
		clickHandler = new ClickHandler(this);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{		
		if (game == null|| gameController == null)
		{	
			Analytics.trackException(new RuntimeException((game == null ? "leGame_ " : "gameController_ ") + "is null"), false);			
			return null;
		}
		
		busy = false;
		
		View view = inflater.inflate(R.layout.fragment_game_fi, container, false);
		view.setTag(this.getPageIndex());

		guessWordText = (TextView) view.findViewById(R.id.guess_word_textView);
			
		cardViews = new ArrayList<>(4);

		cardViews.add(view.findViewById(R.id.cv_fi_1));
		cardViews.add(view.findViewById(R.id.cv_fi_2));
		cardViews.add(view.findViewById(R.id.cv_fi_3));
		cardViews.add(view.findViewById(R.id.cv_fi_4));
		
		imageViews = new ArrayList<>(4);
		textViews = new ArrayList<>(4);
		choiceHolders = new ArrayList<>(4);
		
		// Builds the three per-card lists in the same order as cardViews, so each index refers to
		// the same card in all four lists.
		for (int i = 0; i < 4; i++)
		{
			RippleCardView cardView = (RippleCardView) cardViews.get(i);
			ImageView imageView = (ImageView) cardView.findViewById(R.id.iv_fi);
			TextView textView = (TextView) cardView.findViewById(R.id.tv_fi);
			
			cardView.setOnClickListener(clickHandler);
			cardView.setARLayoutMode(ARCardView.LayoutMode.ARL_IMAGE);
			
			AppUtils.styleTextView(textView);
			
			imageView.setVisibility(isCroatian ? View.VISIBLE : View.INVISIBLE);
			textView.setVisibility(isCroatian ? View.INVISIBLE : View.VISIBLE);
			
			imageViews.add(imageView);
			textViews.add(textView);
			choiceHolders.add(new RippleAnswerFeedback(this, cardView, ((RippleImageView)imageView), isCroatian));
			
			AppUtils.setViewEnabled(cardView, true);
		}
		
		AppUtils.clearTextView(guessWordText);
		
		// The id of the guess text view is restored from "trID", because saving and restoring keep
		// it under that key.
		if (savedInstanceState != null)
			guessWordText.setId(savedInstanceState.getInt("trID"));

		//passing word info to choices after layout is ready
		gameController.bind(this, savedInstanceState == null);
			
		return view;
	}
	
	@Override
	public void onDestroyView()
	{
		clickHandler.clearRef();
		
		if (imageViews != null)
		{
			for (ImageView iv : imageViews)
				((RippleImageView)iv).release();
			
			imageViews = null;
		}

		cardViews = null;
		
		System.gc();
		
		super.onDestroyView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The id is saved only when the page was fully built, which matches what onCreateView
		// restores.
		if (game != null && gameController != null && guessWordText != null)
			outState.putInt("trID", guessWordText.getId());
	}
	
	@Override
	public void transformPage(View view, float position)
	{
		super.transformPage(view, position);

		// View.setAlpha needs API level 11 (Honeycomb), so older devices keep full opacity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setGuessAlpha(position);
	}
	
	/**
	 * Forwards clicks through a weak reference. After clearRef, clicks on leftover views do
	 * nothing.
	 */
	static final class ClickHandler implements View.OnClickListener
	{
		private final WeakReference<GameImageFragment> fragmentRef;

		public ClickHandler(GameImageFragment fragmentObj)
		{
			fragmentRef = new WeakReference<GameImageFragment>(fragmentObj);
		}

		public void clearRef()
		{
			fragmentRef.clear();
		}

		@Override
		public void onClick(final View v)
		{
			if (fragmentRef != null && fragmentRef.get() != null)
				fragmentRef.get().handleClick(v);
		}
	}
}
