package unnamed;

import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The user's settings, kept in the app's preferences so that they survive a restart.
 * Levels run from 1 (beginner) to 3 (advanced).
 */
public class UserSettings
{
    private final SharedPreferences preferences;

    public UserSettings()
    {
        preferences = Prefs.get();
    }

    private boolean getBoolean(String key, boolean defaultValue)
    {
        return preferences.getBoolean(key, defaultValue);
    }

    private void putBoolean(String key, boolean value)
    {
        preferences.edit().putBoolean(key, value).apply();
    }

    private int getInt(String key)
    {
        return preferences.getInt(key, 0);
    }

    private void putInt(String key, int value)
    {
        preferences.edit().putInt(key, value).apply();
    }

    public int getLevel()
    {
        return preferences.getInt("upref-level", 1);
    }

    public void setLevel(int level)
    {
        putInt("upref-level", level);
    }

    /**
     * Once the trial has run out, a level it opened gives way to the highest level open for good (the main screen and
     * the word of the day apply this); true when the level changed.
     */
    public boolean endTrialLevel()
    {
        BillingManager billing = AppComponents.getInstance().getBillingManager();
        if (billing.isLevelAvailable(getLevel()))
        {
            return false;
        }
        setLevel(billing.getUnlockedLevel());
        return true;
    }

    /** The code of the user's language, or null while none is chosen. "n/a" (Other) counts as Croatian. */
    public String getLanguageCode()
    {
        String code = preferences.getString("upref-language", null);
        return "n/a".equals(code) ? "hr" : code;
    }

    public boolean isSoundOn()
    {
        return getBoolean("upref-sound", true);
    }

    public void setSoundOn(boolean soundOn)
    {
        putBoolean("upref-sound", soundOn);
    }

    public boolean isPremium()
    {
        return AppComponents.getInstance().getBillingManager().getPremiumState() == BillingManager.PremiumState.IPS_PURCHASED;
    }

    public boolean isAdsRemoved()
    {
        return isPremium() || AppComponents.getInstance().getBillingManager().getRemoveAdsState() == BillingManager.AdsRemovalState.IRS_PURCHASED;
    }

    public boolean isOurAdHidden()
    {
        return getBoolean("upref-our-ad-hidden", false);
    }

    public void setOurAdHidden(boolean hidden)
    {
        putBoolean("upref-our-ad-hidden", hidden);
    }

    public int getOurAdCount()
    {
        return getInt("upref-our-ad-count");
    }

    public void incrementOurAdCount()
    {
        putInt("upref-our-ad-count", getOurAdCount() + 1);
    }

    public int getSoundHintCount()
    {
        return getInt("upref-sound-hints");
    }

    public void incrementSoundHintCount()
    {
        putInt("upref-sound-hints", getSoundHintCount() + 1);
    }

    public int getThumbHintCount()
    {
        return getInt("upref-thumb-hints");
    }

    public void incrementThumbHintCount()
    {
        putInt("upref-thumb-hints", getThumbHintCount() + 1);
    }

    /** A random id made once per installation, sent with word reports. */
    public String getUserId()
    {
        String id = preferences.getString("upref-user-id", null);
        if (id == null)
        {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("upref-user-id", id).apply();
        }
        return id;
    }

    public boolean isTranslationSwapped()
    {
        return getBoolean("upref-translation-swapped", false);
    }

    public boolean isLikeRewardPending()
    {
        return getBoolean("upref-like-reward", true);
    }

    public void clearLikeRewardPending()
    {
        putBoolean("upref-like-reward", false);
    }

    /** Adds free days to the trial; the end of the new days will be warned of again. */
    public void addReward(int days)
    {
        AppComponents.getInstance().getBillingManager().addTrialDays(days);
        putBoolean("upref-warned", false);
    }

    public boolean isAllWordsMode()
    {
        return getBoolean("upref-all-words", false);
    }

    public boolean isAutoSignIn()
    {
        return getBoolean("upref-auto-sign-in", false);
    }

    public void setAutoSignIn(boolean autoSignIn)
    {
        putBoolean("upref-auto-sign-in", autoSignIn);
    }

    public boolean isTabletLayout()
    {
        return getBoolean("upref-tablet", false);
    }

    public boolean isSplitMode()
    {
        return getBoolean("upref-split", false);
    }

    public boolean isRegistered()
    {
        return AppComponents.getInstance().getBillingManager().isPurchased();
    }

    /** True once the user was told that the trial has run out. */
    public boolean isWarned()
    {
        return getBoolean("upref-warned", false);
    }

    public void setWarned()
    {
        putBoolean("upref-warned", true);
    }

    public int getAdvancedDaysLeft()
    {
        return AppComponents.getInstance().getBillingManager().getTrialDaysLeft();
    }

    public int getIntermediateDaysLeft()
    {
        return AppComponents.getInstance().getBillingManager().getTrialDaysLeft();
    }

    /** True when the score has opened the intermediate level for good. */
    public boolean isFreeIntermediate()
    {
        return AppComponents.getInstance().getBillingManager().getUnlockedLevel() >= 2;
    }

    public boolean isShowPhonemeDialog()
    {
        return getBoolean("upref-phoneme-dialog", true);
    }

    public void setShowPhonemeDialog(boolean show)
    {
        putBoolean("upref-phoneme-dialog", show);
    }

    public boolean isPhonemeTranscription()
    {
        return getBoolean("upref-phoneme-transcription", false);
    }

    public void setPhonemeTranscription(boolean transcription)
    {
        putBoolean("upref-phoneme-transcription", transcription);
    }

    public boolean isFbLiked()
    {
        return !isLikeRewardPending();
    }

    public boolean isNotificationsOff()
    {
        return getBoolean("upref-notifications-off", false);
    }

    public void setNotificationsOff(boolean off)
    {
        putBoolean("upref-notifications-off", off);
    }

    /** True once the permission to show notifications has been asked for (it is asked one time). */
    public boolean isNotificationsAsked()
    {
        return getBoolean("upref-notifications-asked", false);
    }

    public void setNotificationsAsked()
    {
        putBoolean("upref-notifications-asked", true);
    }

    /** The words suggested by the word notification so far (WordPicker.HistoryPicker's history). */
    public String getWordHistory()
    {
        return preferences.getString("upref-word-history", "");
    }

    public void setWordHistory(String history)
    {
        preferences.edit().putString("upref-word-history", history).apply();
    }

    public boolean isLetterPaddingEnabled()
    {
        return getBoolean("upref-letter-padding", true);
    }

    public boolean isFilterEnabled()
    {
        return getBoolean("upref-filter", true);
    }

    public boolean isIntroVideoSeen()
    {
        return getBoolean("upref-intro-video-seen", false);
    }

    public void setIntroVideoSeen(boolean seen)
    {
        putBoolean("upref-intro-video-seen", seen);
    }
}
