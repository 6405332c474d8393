package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.Random;

/**
 * The pages of the vocabulary game: one card per word in the game's order, and when allowed an ad
 * page among them (the native ad, somewhere after the first card) and the house ad page before the
 * last card.
 */
public class VocabPagerAdapter extends FragmentStatePagerAdapter
{
    private final VocabController game;
    private boolean ourAd;
    /** Page of the native ad; -1 = none. */
    private int nativeAdPosition;
    private final SparseArray<WeakReference<BaseFragment>> pages = new SparseArray<WeakReference<BaseFragment>>();

    public VocabPagerAdapter(FragmentManager fragmentManager, VocabController game, BaseFragment.Listener listener,
                             boolean nativeAd, boolean ourAd)
    {
        super(fragmentManager);
        this.game = game;
        this.ourAd = ourAd;
        int words = game.getItemCount();
        nativeAdPosition = nativeAd && words > 1 ? 1 + new Random().nextInt(words - 1) : -1;
        listener.registerListener();
    }

    private int getWordCount()
    {
        return game.getItemCount();
    }

    @Override
    public int getCount()
    {
        return getWordCount() + (nativeAdPosition >= 0 ? 1 : 0) + (ourAd ? 1 : 0);
    }

    public boolean isNativeAd(int page)
    {
        return nativeAdPosition >= 0 && page == nativeAdPosition;
    }

    public boolean isOurAd(int page)
    {
        return ourAd && page == getCount() - 2;
    }

    public int getNativeAdPosition()
    {
        return nativeAdPosition;
    }

    /** Puts the native ad page back where it was (a restored game); -1 = none. */
    public void setNativeAdPosition(int page)
    {
        nativeAdPosition = page;
    }

    /** The house ad page goes (the user asked not to see it again). */
    public void removeOurAd()
    {
        ourAd = false;
        notifyDataSetChanged();
    }

    /** The page's fragment while it exists, else null. */
    public BaseFragment getFragment(int page)
    {
        WeakReference<BaseFragment> ref = pages.get(page);
        return ref == null ? null : ref.get();
    }

    /** The index in the game's order of the page's word; -1 for an ad page. */
    public int getWordId(int page)
    {
        if (isNativeAd(page) || isOurAd(page))
        {
            return -1;
        }
        int word = nativeAdPosition >= 0 && page > nativeAdPosition ? page - 1 : page;
        return ourAd && page == getCount() - 1 ? word - 1 : word;
    }

    /** The page of the word at an index of the game's order. */
    public int getPageForWord(int wordIndex)
    {
        int page = nativeAdPosition >= 0 && wordIndex >= nativeAdPosition ? wordIndex + 1 : wordIndex;
        return ourAd && wordIndex == getWordCount() - 1 ? page + 1 : page;
    }

    @Override
    public Fragment getItem(int page)
    {
        BaseFragment fragment;
        if (isNativeAd(page))
        {
            fragment = new NativeAdFragment();
        }
        else if (isOurAd(page))
        {
            fragment = new VocabAdFragment();
        }
        else
        {
            fragment = new VocabItemFragment();
        }
        fragment.setArguments(BaseFragment.arguments(page, getWordId(page)));
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int page)
    {
        BaseFragment fragment = (BaseFragment) super.instantiateItem(container, page);
        pages.put(page, new WeakReference<BaseFragment>(fragment));
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int page, Object object)
    {
        pages.remove(page);
        super.destroyItem(container, page, object);
    }

    /** Every page is laid out again after a change (restart, the house ad page removed). */
    @Override
    public int getItemPosition(Object object)
    {
        return POSITION_NONE;
    }
}
