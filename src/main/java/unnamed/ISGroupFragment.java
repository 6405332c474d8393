/*
 * Shows three linked word-level lists (L1, L2, L3) as child fragments, plus a floating button that
 * either fills empty levels with random picks or starts a game. Child fragments report back
 * through LevelFragmentListener: a selection on L1 reloads L2 and L3, a selection on L2 reloads
 * L3, and each selection re-evaluates the button. The button's view id doubles as its mode: 1
 * means L2 and L3 both have selections and a click hands those two words to the attached
 * ISGroupListener, and 2 means a click selects at random. Level setup needs a category lookup from
 * the current course and is put off through setupPending until the fragment is resumed. A looping
 * thumb hint is scheduled on each resume while a stored counter stays below 3.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.funeasylearn.croatian.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ISGroupFragment extends Fragment implements LevelFragment.LevelFragmentListener
{
	private ImageButton shuffleButton;
	private ImageView playThumb;
	/**
	 * Child level fragments keyed by level; filled by getLevelFragment or by children registering
	 * in onLevelFragmentCreated, and created lazily by whichever runs first.
	 */
	private Map<CourseData.GroupLevel, LevelFragment> levelFragments;

	/**
	 * Held weakly so this fragment does not keep the host context alive; every use checks get()
	 * for null.
	 */
	private WeakReference<ISGroupListener> listener;

	private CourseData.CategoryLookup categoryLookup;

	/**
	 * True once the button has been revealed; showShuffleButton animates only while it is false,
	 * and it is saved across recreation under "rp_anim".
	 */
	private boolean buttonShown;
	/**
	 * Set when loadGroup needs setup while not resumed; onResume then runs setupFragments, and the
	 * flag is saved under "cons".
	 */
	private boolean setupPending;
	private boolean resumed;
	/**
	 * When true, the next onResume posts the thumb hint 5000 ms late instead of at once.
	 */
	private boolean delayAnim;

	private WeakClickListener clickListener;
	/**
	 * Carries only the delayed thumb hint, so onPause can drop it with
	 * removeCallbacksAndMessages(null).
	 */
	private final Handler handler = new Handler();

	/**
	 * Looks in the map first, then in the child manager by frame id (a child restored after
	 * recreation), and only then creates and commits a new child with word id 0. A new child
	 * clears buttonShown so that the next showShuffleButton animates the button in again.
	 */
	private LevelFragment getLevelFragment(CourseData.GroupLevel level, int frameId, boolean animate)
	{
		LevelFragment fragment = levelFragments.get(level);
		if (fragment == null)
		{
			fragment = (LevelFragment)getChildFragmentManager().findFragmentById(frameId);
			if (fragment == null)
			{
				fragment = createLevelFragment(level, 0, animate);
				replaceFragment(fragment, frameId);
				buttonShown = false;
			}
			levelFragments.put(level, fragment);
		}
		return fragment;
	}

	public static ISGroupFragment newInstance(int wordId, boolean showLevels, boolean animate)
	{
		ISGroupFragment fragment = new ISGroupFragment();
		// A freshly constructed fragment has no arguments, so a new Bundle is made here.
		Bundle bundle = fragment.getArguments();
		if (bundle == null) bundle = new Bundle();
		bundle.putInt("wordID", wordId);
		bundle.putBoolean("showFr", showLevels);
		bundle.putBoolean("animate", animate);
		fragment.setArguments(bundle);
		return fragment;
	}

	private void replaceFragment(Fragment fragment, int container)
	{
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(container, fragment);
		fragmentTransaction.commit();
	}

	private void onViewClick(View v)
	{
		// Id 1 is set by onCreateView or updateShuffleButton only when L2 and L3 both have
		// selections, so both getSelectedWord calls below refer to chosen words.
		if (v.getId() == 1)
		{
			final WordEntry first = levelFragments.get(CourseData.GroupLevel.IS_L3).getSelectedWord();
			final WordEntry second = levelFragments.get(CourseData.GroupLevel.IS_L2).getSelectedWord();
			delayAnim = true;
			AppUtils.setTouchEnabled(getActivity(), false);
			// Touch stays disabled until the next message-loop pass, when it is re-enabled and the
			// listener receives the L3 word first and the L2 word second.
			new Handler().post(new Runnable()
			{
				@Override
				public void run()
				{
					AppUtils.setTouchEnabled(getActivity(), true);
					if (listener != null && listener.get() != null) listener.get().onISGroupGameSelected(first, second);
				}
			});
			buttonShown = true;
		}
		// Id 2 fills only the levels that have no selection yet and leaves existing choices alone.
		if (v.getId() == 2)
		{
			LevelFragment l2 = levelFragments.get(CourseData.GroupLevel.IS_L2);
			LevelFragment l3 = levelFragments.get(CourseData.GroupLevel.IS_L3);

			if (!l2.hasSelection()) l2.selectRandom(true);
			if (!l3.hasSelection()) l3.selectRandom(true);
		}
	}

	private static void setupLevel(LevelFragment fr, int userLevel)
	{
		if (fr != null)
		{
			fr.setUserLevel(userLevel);
			fr.refresh();
		}
	}

	/**
	 * Maps L1, L2 and L3 to levels 1 to 3; any other GroupLevel value keeps level 0.
	 */
	private static LevelFragment createLevelFragment(CourseData.GroupLevel type, int wordID, boolean animated)
	{
		int level = 0;
		switch (type)
		{
			case IS_L1:
				level = 1;
				break;
			case IS_L2:
				level = 2;
				break;
			case IS_L3:
				level = 3;
				break;
		}
		return LevelFragment.newInstance(wordID, level, type, animated);
	}

	private void setupFragments(boolean animate)
	{
		if (levelFragments == null)
		{
			levelFragments = new HashMap<>(CourseData.GroupLevel.values().length);
		}
		// Without a category lookup nothing is created and the map stays empty, which also keeps
		// onResume from showing the button.
		if (categoryLookup != null)
		{
			getLevelFragment(CourseData.GroupLevel.IS_L1, R.id.frame_L1, animate);
			getLevelFragment(CourseData.GroupLevel.IS_L2, R.id.frame_L2_all, animate);
			getLevelFragment(CourseData.GroupLevel.IS_L3, R.id.frame_L3, animate);
			showShuffleButton(true);
		}
	}
	private void playThumbAnimation()
	{
		AnimationDrawable drawable = (AnimationDrawable) AppUtils.getDrawableCompat(getContext(), R.drawable.play_thumb_anim);
		if (drawable != null)
		{
			playThumb.setVisibility(View.VISIBLE);
			playThumb.setImageDrawable(drawable);
			drawable.setOneShot(false);
			drawable.start();
			AppComponents.getInstance().getSettings().incrementThumbHintCount();
		}
	}
	/**
	 * Does nothing before the view exists (shuffleButton null) or once buttonShown is true, so
	 * repeated calls animate the button only once.
	 */
	private void showShuffleButton(boolean modeIn)
	{
		if ((shuffleButton != null) && (buttonShown == false))
		{
			buttonShown = true;
			shuffleButton.setVisibility(View.VISIBLE);
			// Picks the image that matches the button's current mode id: play_rnd_btn_00 for 2 and
			// play_rnd_btn_10 otherwise.
			shuffleButton.setImageResource(shuffleButton.getId() == 2 ? R.drawable.play_rnd_btn_00 : R.drawable.play_rnd_btn_10);
			Animation animation = AnimationUtils.loadAnimation(getActivity(), modeIn ? R.anim.g_v_in_bottom : R.anim.g_v_out_bottom);
			animation.setDuration(500);
			shuffleButton.startAnimation(animation);
		}
	}

	/**
	 * playThumbAnimation increments this count each time the hint starts, so once it reaches 3
	 * onResume stops scheduling the hint.
	 */
	private boolean shouldPlayThumbAnim()
	{
		return 	AppComponents.getInstance().getSettings().getThumbHintCount() < 3;
	}

	private void updateShuffleButton()
	{
		int currentId = shuffleButton.getId();
		int newID;
		boolean isL3ok = levelFragments.get(CourseData.GroupLevel.IS_L3).hasSelection();
		// L2 only counts when L3 is also selected; for example, L3 selected with L2 empty gives
		// false and so mode 2.
		boolean isL2ok = isL3ok && levelFragments.get(CourseData.GroupLevel.IS_L2).hasSelection();

		newID = isL2ok && isL3ok ? 1 : 2;

		if (currentId != newID)
		{
			shuffleButton.setId(newID);
			shuffleButton.setImageResource(newID == 2 ? R.drawable.fab_play_rand_anim : R.drawable.fab_rand_play_anim);
			((AnimationDrawable) shuffleButton.getDrawable()).start();
		}
		// Mode 2 queues the shuffle tutorial step on every call, even when the mode did not
		// change.
		if (newID == 2)
		{
			AppComponents.getInstance().getTutorialManager().queueStep(getActivity(), TutorialManager.Screen.AT_MAIN, TutorialManager.ViewTag.VT_SHUFFLE);
			AppUtils.postDelayedAction(getActivity(), TutorialManager.Screen.AT_MAIN, (TutorialManager.TutorialListener)getActivity(), false);
		}
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The host context must implement ISGroupListener, or the cast throws ClassCastException
		// during attach.
		this.listener = new WeakReference<>((ISGroupListener) context);
		this.listener.get().onISGroupFragmentAttached(this);
	}

	public void refreshLevels()
	{
		if (levelFragments != null)
		{
			LevelFragment l1 = levelFragments.get(CourseData.GroupLevel.IS_L1);
			if (l1 != null) l1.reload();
			LevelFragment l2 = levelFragments.get(CourseData.GroupLevel.IS_L2);
			if (l2 != null) l2.reload();
			LevelFragment l3 = levelFragments.get(CourseData.GroupLevel.IS_L3);
			if (l3 != null) l3.reload();
		}
	}
	@Override
	public void onWordHighlighted(CourseData.GroupLevel groupLevel, WordEntry wordEntry)
	{
		LevelFragment l1 = levelFragments.get(CourseData.GroupLevel.IS_L1);
		// Highlighting a word on L2 selects its parent category on L1; highlights on other levels
		// are ignored.
		if (groupLevel == CourseData.GroupLevel.IS_L2) l1.selectWord(wordEntry.parentId, true);
	}
	@Override
	public void onWordSelected(CourseData.GroupLevel type, WordEntry word, boolean deselected, ItemAdapter.ChangeDirection navigation, boolean isListSuper)
	{
		if (word != null)
		{
			LevelFragment l2 = levelFragments.get(CourseData.GroupLevel.IS_L2);
			LevelFragment l3 = levelFragments.get(CourseData.GroupLevel.IS_L3);

			// a change on level 1 also reloads level 3 (falls through)
			switch (type)
			{
				case IS_L1:
					l2.loadChildren(word.id, navigation, isListSuper);
				case IS_L2:
					l3.loadChildren(word.id, navigation, false);
			}
			updateShuffleButton();
		}
	}

	/**
	 * Children call this when they are created, which can happen before setupFragments, so the map
	 * is created here if needed.
	 */
	@Override
	public void onLevelFragmentCreated(LevelFragment fragment, CourseData.GroupLevel tag)
	{
		if (levelFragments == null) levelFragments = new HashMap<>(CourseData.GroupLevel.values().length);
		levelFragments.put(tag, fragment);
	}

	public void loadGroup(boolean reselect)
	{
		CourseData course = AppComponents.getInstance().getCourses().getCurrentCourse();
		if (course != null) categoryLookup = course.getCategoryLookup();
		boolean needLevelSetup;

		// Setup is needed when the map is missing or any of the three levels is absent.
		if (levelFragments == null) needLevelSetup = true;
		else
		{
			LevelFragment fr1 = levelFragments.get(CourseData.GroupLevel.IS_L1);
			LevelFragment fr2 = levelFragments.get(CourseData.GroupLevel.IS_L2);
			LevelFragment fr3 = levelFragments.get(CourseData.GroupLevel.IS_L3);

			if (fr1 == null || fr2 == null || fr3 == null) needLevelSetup = true;
			else
			{
				needLevelSetup = false;
				if (reselect)
				{
					// Because of short-circuit evaluation, fr2.reselect() runs only when
					// fr1.reselect() returns false; fr3 is always reselected and refreshed.
					if (!fr1.reselect() && fr2.reselect())
					{
					}
					fr3.reselect();
					fr3.refresh();
				}
				else
				{
					int userLevel = AppComponents.getInstance().getSettings().getLevel();
					setupLevel(fr1, userLevel);
					setupLevel(fr2, userLevel);
					setupLevel(fr3, userLevel);
				}
			}
		}
		if (needLevelSetup)
		{
			// A setup requested while paused is left for onResume, which checks setupPending.
			if (resumed) setupFragments(true);
			else setupPending = true; // loaded when the fragment is not resumed
		}
	}

	public void releaseLevels()
	{
		// With the lookup cleared, a later setupFragments creates nothing until loadGroup or
		// onCreate reads the lookup from the course again.
		this.categoryLookup = null;
		if (levelFragments != null)
		{
			LevelFragment fl = levelFragments.get(CourseData.GroupLevel.IS_L1);
			if (fl != null) fl.release();
			LevelFragment fl2 = levelFragments.get(CourseData.GroupLevel.IS_L2);
			if (fl2 != null) fl2.release();
			LevelFragment fl3 = levelFragments.get(CourseData.GroupLevel.IS_L3);
			if (fl3 != null) fl3.release();
		}
	}
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		CourseData course = AppComponents.getInstance().getCourses().getCurrentCourse();
		if (course != null) categoryLookup = course.getCategoryLookup();
		// A restored state reuses the saved flags; the word from the arguments and the initial
		// setup apply only to a first creation.
		if (bundle != null)
		{
			setupPending = bundle.getBoolean("cons");
			buttonShown = bundle.getBoolean("rp_anim");
			delayAnim = bundle.getBoolean("delay_anim", false);
		}
		else
		{
			setupPending = false;
			// A word given (the word notification's) opens the browser at its unit.
			int wordId = getArguments().getInt("wordID");
			// A word id of 0, or no current course, means no word and leaves the stored selection
			// state unchanged.
			WordEntry word = wordId != 0 && course != null ? course.getWordRepository().getWordEntry(wordId) : null;
			if (word != null)
			{
				AppComponents.getInstance().getSelectionState().setSelectedId(CourseData.GroupLevel.IS_L2, word.parentId);
				AppComponents.getInstance().getSelectionState().setSelectedId(CourseData.GroupLevel.IS_L1, categoryLookup.getCategoryId(word.parentId));
			}
			// "showFr" defaults to true; shuffleButton is still null at this point, so
			// setupFragments only creates the children here and shows no button.
			if (getArguments().getBoolean("showFr", true)) setupFragments(getArguments().getBoolean("animate"));
			buttonShown = false;
			delayAnim = true;
		}
		resumed = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (categoryLookup == null) Log.w("isrvg", "onCreateView >> null category lookup");
		View view = inflater.inflate(R.layout.fragment_category_is, container, false);

		clickListener = new WeakClickListener(this);

		shuffleButton = (ImageButton) view.findViewById(R.id.fab);
		playThumb = (ImageView)view.findViewById(R.id.iv_play_thump);
		playThumb.setVisibility(View.GONE);
		shuffleButton.setTag(R.id.layout_tutorial, TutorialManager.ViewTag.VT_SHUFFLE);
		shuffleButton.setOnClickListener(clickListener);

		// When both L2 and L3 already have stored selections, the button starts in play mode (id
		// 1); otherwise it starts in random mode (id 2).
		boolean nextSelectionIsRandom =
						AppComponents.getInstance().getSelectionState().isSelected(CourseData.GroupLevel.IS_L2) &&
								AppComponents.getInstance().getSelectionState().isSelected(CourseData.GroupLevel.IS_L3);

		shuffleButton.setImageResource(nextSelectionIsRandom ? R.drawable.play_rnd_btn_10 : R.drawable.play_rnd_btn_00);
		shuffleButton.setId(nextSelectionIsRandom ? 1 : 2);
		if (buttonShown) shuffleButton.setVisibility(View.VISIBLE);
		else shuffleButton.setVisibility(View.INVISIBLE);

		// In landscape with a tablet layout or split mode, view1 is removed from the layout.
		if (AppUtils.isLandscape(getActivity()) && (AppComponents.getInstance().getSettings().isTabletLayout() || AppComponents.getInstance().getSettings().isSplitMode()))
		{
			view.findViewById(R.id.view1).setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// After this, clicks still delivered to the listener reach no fragment, because onClick
		// checks the reference for null.
		clickListener.clearReference();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		resumed = false;
		// The thumb hint waiting to play is dropped; onResume posts it again.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		resumed = true;
		if (setupPending) setupFragments(true);
		// Reveals the button once any level exists; showShuffleButton ignores this call when
		// buttonShown is already true.
		if (levelFragments != null && levelFragments.size() > 0) showShuffleButton(true);
		// play thumb animation
		playThumb.setVisibility(View.GONE);

		if (shouldPlayThumbAnim())
		{
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					playThumbAnimation();
				}
			}, delayAnim ? 5000 : 0   );
			// Cleared so later resumes show the hint at once until onCreate or a play click sets
			// the flag again.
			delayAnim = false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// These keys must match the ones that onCreate reads back.
		outState.putBoolean("cons", setupPending);
		outState.putBoolean("rp_anim", buttonShown);
		outState.putBoolean("delay_anim", delayAnim);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Reapplies the saved reveal state on each start, so a button revealed before recreation
		// is visible again.
		if (buttonShown) shuffleButton.setVisibility(View.VISIBLE);
		else shuffleButton.setVisibility(View.INVISIBLE);
	}


	/**
	 * Forwards clicks to the fragment through a weak reference, so the view's listener does not
	 * keep the fragment alive.
	 */
	static final class WeakClickListener implements View.OnClickListener
	{
		private final WeakReference<ISGroupFragment> reference;

		public WeakClickListener(ISGroupFragment reference)
		{
			this.reference = new WeakReference<>(reference);
		}

		public void clearReference()
		{
			reference.clear();
		}

		@Override
		public void onClick(View v)
		{
			if (reference.get() != null) reference.get().onViewClick(v);
		}
	}

	/**
	 * Must be implemented by the host context: it is told when the fragment attaches and receives
	 * the two words chosen for a game.
	 */
	public interface ISGroupListener
	{
		void onISGroupFragmentAttached(ISGroupFragment fragment);

		void onISGroupGameSelected(WordEntry first, WordEntry second);
	}
}
