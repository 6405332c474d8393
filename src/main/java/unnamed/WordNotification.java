package unnamed;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import com.funeasylearn.base.MainActivity;
import com.funeasylearn.croatian.R;

import java.util.Calendar;

/**
 * The word of the day: once a day, while notifications are on, the alarm set by schedule brings this receiver, which
 * lets WordPicker choose the least suggested word of the user's language and level (once the trial has run out, of a
 * level open for good; the history is kept in the settings) and shows it in a notification; a tap opens the main
 * screen at the word's unit.
 */
public class WordNotification extends BroadcastReceiver implements WordPicker.PickerListener
{
    private static final String CHANNEL = "word";
    /** The hour of the day the word comes at. */
    private static final int HOUR = 18;

    /** The receiver while it picks: the picker holds its listener weakly. */
    private static WordNotification picking;

    private Context context;
    private PendingResult result;
    private WordPicker.HistoryPicker history;

    /** Sets the daily alarm while notifications are on (asking once for their permission), and cancels it otherwise. */
    public static void schedule(Activity context)
    {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, new Intent(context, WordNotification.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (AppComponents.getInstance().getSettings().isNotificationsOff())
        {
            alarms.cancel(alarm);
            return;
        }
        AppUtils.requestNotificationPermission(context);
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, HOUR);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        if (next.getTimeInMillis() < System.currentTimeMillis())
        {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        alarms.setInexactRepeating(AlarmManager.RTC, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarm);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.context = context.getApplicationContext();
        result = goAsync();
        AppComponents.getInstance().getSettings().endTrialLevel();
        history = new WordPicker.HistoryPicker(AppComponents.getInstance().getSettings().getWordHistory());
        picking = this;
        // WordPicker tells nobody when it finds no word: the broadcast is finished then as well.
        new WordPicker.PickTask(this)
        {
            @Override
            public void onPicked(Pair<WordEntry, Integer> wPair)
            {
                super.onPicked(wPair);
                if (wPair == null)
                {
                    finish();
                }
            }
        }.execute(new WordPicker.HistoryPicker[]{history});
    }

    @Override
    public Context getContext()
    {
        return context;
    }

    @Override
    public void onError(Exception ex)
    {
        Analytics.trackException(ex, false);
        finish();
    }

    @Override
    public void onWordPicked(WordEntry wWord, int wLevel)
    {
        AppComponents.getInstance().getSettings().setWordHistory(history.getHistory());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            notifications.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.settings_notifications), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(context, MainActivity.class).putExtra("wordId", wWord.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notifications.notify(1, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_app)
                .setContentTitle(wWord.word)
                .setContentText(wWord.reading)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
        Analytics.trackNotification("word", wWord.word);
        finish();
    }

    private void finish()
    {
        picking = null;
        result.finish();
    }
}
