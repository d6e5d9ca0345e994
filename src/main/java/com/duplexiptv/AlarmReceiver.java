/*
 * Runs on each alarm broadcast, but only while the app is not in the foreground. It asks
 * ReminderRepository for the active reminder at the repository's reference time and posts one
 * notification for it. Tapping the notification opens the phone or TV main activity with the
 * reminder as Gson JSON in the "ReminderItem" extra and action. Any failure is logged, and the
 * broadcast ends without a notification.
 */
package com.duplexiptv;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.billing.AppHelper;
import app.logging.LogHelper;
import app.repository.ReminderRepository;

import com.duplexiptv.repository.ReminderItem;
import com.google.gson.Gson;

import java.util.Date;

/**
 * Fired every minute by the alarm that MainActivity sets. While the app is in the background it
 * posts a notification for the reminder that is due; its tap opens the app with that reminder.
 */
public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        String tag = "AlarmReceiver";

        try {
            // the page handles reminders itself while it is shown
            if (AppHelper.isAppInForeground(context)) {
                return;
            }

            ReminderRepository repository = ReminderRepository.getInstance();
            // Nothing is posted when the stored reminders cannot be loaded.
            if (!repository.loadReminders(context)) {
                return;
            }

            // The reference time comes from the repository, not from the device clock through new
            // Date().
            Date now = repository.getSynchronizedDateTime(context);
            ReminderItem reminder = repository.getNextActiveReminder(context, now);
            if (reminder == null) {
                return;
            }

            Log.i(tag, "onReceive reminder due startTime=" + reminder.startTime);

            Intent targetIntent;
            // TV devices get TVMainActivity and all others get NormalMainActivity.
            if (!AppHelper.isTVActivity(context)) {
                targetIntent = new Intent(context, NormalMainActivity.class);
            } else {
                targetIntent = new Intent(context, TVMainActivity.class);
            }

            String json = new Gson().toJson(reminder, ReminderItem.class);
            // CLEAR_TOP with SINGLE_TOP hands the intent to a running instance at the top instead
            // of stacking a new one. NEW_TASK is required when starting an activity from a
            // receiver's context.
            targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            targetIntent.putExtra("ReminderItem", json);
            targetIntent.setAction("ReminderItem");
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so every notification's tap opens the latest reminder.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // On Android 8 and later the notification shows only if a channel with this id exists.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "DuplexIPTVChannelID");
            builder.setSmallIcon(R.drawable.logo); // notification icon
            builder.setContentTitle("Reminder"); // title for notification
            builder.setContentText("A reminder is due now"); // message for notification
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setSound(sound);
            builder.setAutoCancel(true);
            builder.setContentIntent(contentIntent);
            // The pattern alternates off and on durations in milliseconds, starting with a wait.
            builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(AppHelper.notificationId, builder.build());
            // Raising the id after each post keeps a new notification from replacing an earlier
            // one.
            AppHelper.notificationId += 1;
        } catch (Exception e) {
            LogHelper.logError(e, "Error in onReceive. Error=", tag);
        }
    }
}
