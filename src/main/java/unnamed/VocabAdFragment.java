/*
 * Shows an in-pager ad page that promotes the higher vocabulary levels. It states how many words
 * are locked above the current level and opens the store on a purchase tap. Each clickable view
 * carries an integer tag (0 back, 1 next, 2 autoplay, 4 purchase), and one weakly held
 * ClickHandler sends every tag to handleClick. The title and body are filled in once, when the
 * view is created, from the level setting and the game's current word.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.funeasylearn.base.StoreActivity;
import com.funeasylearn.croatian.R;

import java.lang.ref.WeakReference;

public class VocabAdFragment extends BaseFragment {

	private ClickHandler clickHandler;
	
	private ImageView adImageView;
	
	private TextView 	titleText;
	private TextView 	bodyText;
	private Button 		purchaseButton;
	
	private CardView 	imageCard;
	private View 		emptyStartView;
	private View 		emptyEndView;
		
	/**
	 * The body text needs a level below 3, a game and a current word. For example, at level 1 it
	 * sums the word counts of levels 2 and 3, and it hides the body when that sum is 0.
	 */
	private void populateViews(View mainView)
	{
		adImageView = 	(ImageView) 	mainView.findViewById(R.id.iv_ad);
		titleText = 	(TextView) 		mainView.findViewById(R.id.tv_title);
		bodyText = 		(TextView) 		mainView.findViewById(R.id.tv_body);
		purchaseButton = (Button) 		mainView.findViewById(R.id.mb_purchase);
		
		purchaseButton.setTag(4);
		purchaseButton.setOnClickListener(clickHandler);
		
		int currentLevel = AppComponents.getInstance().getSettings().getLevel();
		WordEntry currentWord = null;		
		
		if (s_game.get() != null)
			currentWord = s_game.get().getGameItem();
	
		if (currentLevel < 3 && s_game.get() != null && currentWord != null)
		{
			int lockedWordCount = 0;
			for (int level = currentLevel + 1; level <= 3; level++)
				lockedWordCount += s_game.get().getLevelWordCount(level);
			
			if (lockedWordCount > 0)
			{
				bodyText.setText(String.format(AppUtils.getCurrentLocale(), getString(R.string.vocab_our_ad_body), lockedWordCount, currentWord.reading));
				bodyText.setVisibility(View.VISIBLE);
			}
			else
				bodyText.setVisibility(View.INVISIBLE);
		}
		else
			bodyText.setVisibility(View.INVISIBLE);
		
		// The total depends on the current level: level 2 gives 3000, level 1 gives 5000, and
		// level 0 gives 5000 + 1000 = 6000. At level 3 or above the title is hidden.
		if (currentLevel < 3)
		{
			int totalWords = 3000;
			
			if (currentLevel < 2)
				totalWords = 5000;
			
			if (currentLevel < 1)
				totalWords += 1000;
			
			titleText.setText(String.format(AppUtils.getCurrentLocale(), getString(R.string.vocab_our_ad_title), Integer.toString(totalWords), AppUtils.getLevelLabel(getActivity(), 3)));
		}
		else
			titleText.setVisibility(View.INVISIBLE);
		
	}
	
	/**
	 * The view's integer tag picks the action. Back and next pass this page's position to the
	 * game. A purchase tap opens the store with request code 15. Any other tag does nothing.
	 */
	private void handleClick(View clickedView)
	{
		Integer tag = (Integer)clickedView.getTag();
		
		switch (tag)
		{
			case 0: //back
				s_game.get().previousPage(pagePosition);
				break;
			case 1: //next
				s_game.get().advancePage(pagePosition);
				break;
			case 2: //autoplay
				s_game.get().toggleAutoplay();
				break;
			case 4: //purchase
				Intent intent = new Intent(getActivity(), StoreActivity.class);
				intent.putExtra("pSource", Constants.PurchaseType.VOCAB_OUR_AD);
				intent.putExtra("startIAB", true);
				getActivity().startActivityForResult(intent, 15);
				break;
		}
	}
	
	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View mainView = inflater.inflate(R.layout.fragment_vocab_our_ad, container, false);

		// The handler has to exist before populateViews, which attaches it to the purchase button.
		clickHandler = new ClickHandler(this);
		
        imageCard =       (CardView) 	mainView.findViewById(R.id.cv_img);
        
		populateViews(mainView);
		
		// The empty views on the start and end sides act as back and next tap areas. A shared
		// touch listener clears their pressed state when a touch leaves them.
		emptyStartView = mainView.findViewById(R.id.view_empty_start);
		emptyStartView.setTag(0);
		emptyStartView.setOnClickListener(clickHandler);   
		
		emptyEndView = mainView.findViewById(R.id.view_empty_end);
		emptyEndView.setTag(1);
		emptyEndView.setOnClickListener(clickHandler);  
		
		emptyStartView.setOnTouchListener(s_clearPressOnExit);
		emptyEndView.setOnTouchListener(s_clearPressOnExit);
		
		View fabAutoplay = mainView.findViewById(R.id.fab_autoplay);
		fabAutoplay.setTag(2);
        fabAutoplay.setOnClickListener(clickHandler);
        
        // The autoplay button is hidden in portrait orientation and shown only in landscape.
        if (!AppUtils.isLandscape(getActivity()))
        	fabAutoplay.setVisibility(View.GONE);	
        
        return mainView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Views are dropped at onDestroy, while the click handler is already cut loose at
		// onDestroyView.
		adImageView = null;
		titleText = null;
		bodyText = null;
		purchaseButton = null;
		emptyStartView = null;
		emptyEndView = null;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		if (clickHandler != null)
		{
			clickHandler.clearRef();
			clickHandler = null;
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Forwards clicks through a weak reference, so the listener does not keep the fragment alive.
	 * It does nothing once clearRef has run.
	 */
	static final class ClickHandler implements View.OnClickListener
	{
		private final WeakReference<VocabAdFragment> fragmentRef;

		public ClickHandler(VocabAdFragment fragment)
		{
			fragmentRef = new WeakReference<VocabAdFragment>(fragment);
		}

		public void clearRef()
		{
			fragmentRef.clear();
		}

		@Override
		public void onClick(final View v)
		{
			if (fragmentRef.get() != null)
				fragmentRef.get().handleClick(v);
		}
	}
	
}
