/*
 * Tests reminders end to end and the matching rules of ReminderRepository.getNextActiveReminder.
 * The first two tests hand reminders to the page bridge as JSON, set the app's process importance,
 * fire the next scheduled alarm's PendingIntent by hand, and inspect the posted notifications. The
 * rest build ReminderItem objects directly and ask a repository that holds just that item for the
 * match at a chosen instant. All times are epoch milliseconds built from the local calendar, so
 * the rules are checked at exact boundaries.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.repository.ReminderRepository;

import com.duplexiptv.NormalMainActivity;
import com.duplexiptv.repository.ReminderItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Reminders, and the rules that find the due one. */
public class ReminderTest extends AppTestBase
{
    /**
     * Durations in milliseconds, matching the startTime and endTime fields.
     */
    static final long MINUTE = 60_000L;
    static final long HOUR = 60 * MINUTE;

    @Test
    public void dueReminderIsNotifiedAndItsTapHandsItToThePage() throws Exception
    {
        start("VLC");
        // The page clock is two hours ahead; the due reminder is one minute past page time, so it
        // falls within the three-minute lead only if the synchronized time is used rather than the
        // device clock.
        long pageNow = System.currentTimeMillis() + 2 * HOUR;
        web().onSynchronizeJSTime(pageNow);
        // Both are type 0, status 0; the first starts six hours out and is not due, so exactly one
        // notification is expected.
        JSONArray reminders = new JSONArray()
                .put(new JSONObject().put("type", 0).put("status", 0).put("startTime", pageNow + 6 * HOUR).put("endTime", pageNow + 7 * HOUR))
                .put(new JSONObject().put("type", 0).put("status", 0).put("startTime", pageNow + MINUTE).put("endTime", pageNow + HOUR));
        web().onReminderItemsChanged(reminders.toString());
        idle();
        // A cached, background importance lets the alarm post a notification; the next test shows
        // that a foreground importance posts nothing.
        setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is sent directly rather than by waiting for its trigger time.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle();

        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(NormalMainActivity.class.getName(), tap.getComponent().getClassName());
        String json = tap.getStringExtra("ReminderItem");
        // The tap intent carries the matched reminder's JSON under "ReminderItem", so its
        // startTime identifies which of the two was chosen.
        assertEquals(pageNow + MINUTE, new JSONObject(json).getLong("startTime"));

        launch(Robolectric.buildActivity(NormalMainActivity.class, tap));
        // Launching the activity with the tap intent leaves the same JSON for the page to pull at
        // startup.
        assertEquals(json, web().pullPendingStartupJson());
    }

    @Test
    public void nothingIsNotifiedWhileTheAppIsInTheForeground() throws Exception
    {
        start("VLC");
        long now = System.currentTimeMillis();
        // This reminder starts now and would match, so an empty notification list can only come
        // from the foreground check.
        web().onReminderItemsChanged(new JSONArray().put(new JSONObject().put("type", 0).put("status", 0)
                .put("startTime", now).put("endTime", now + HOUR)).toString());
        idle();
        setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle();

        assertTrue(notifications().isEmpty());
    }

    @Test
    public void oneOffReminderMatchesFromThreeMinutesBeforeItsStart()
    {
        long start = time(2026, Calendar.DECEMBER, 16, 10, 0);
        ReminderItem reminder = reminder(0, 0, start, start + HOUR);

        // Boundary check: one second earlier than three minutes before the start gives null, and
        // exactly three minutes before matches.
        assertNull(next(reminder, start - 3 * MINUTE - 1000));
        assertSame(reminder, next(reminder, start - 3 * MINUTE));
    }

    @Test
    public void snoozedReminderWaitsForItsSnoozeTime()
    {
        long start = time(2026, Calendar.DECEMBER, 16, 10, 0);
        // Status 2 with a snooze time: nothing matches at the start, the reminder matches at the
        // snooze time, and its status then reads 0.
        ReminderItem reminder = reminder(0, 2, start, start + HOUR);
        reminder.snoozeTime = start + 10 * MINUTE;

        assertNull(next(reminder, start));
        assertSame(reminder, next(reminder, start + 10 * MINUTE));
        assertEquals(0, reminder.status);
    }

    @Test
    public void recurringReminderMatchesOnItsDayOnly()
    {
        // 16 December 2026 is a Wednesday: day 3 as the page numbers days
        long wednesday = time(2026, Calendar.DECEMBER, 16, 20, 0);
        long firstDay = time(2026, Calendar.DECEMBER, 1, 20, 0);
        // Type 1 repeats on the given days; the first day lies two weeks earlier, and the 20:00
        // check time equals the start's time of day.
        ReminderItem onWednesdays = reminder(1, 0, firstDay, firstDay + HOUR);
        onWednesdays.days = new int[] { 3 };
        ReminderItem onThursdays = reminder(1, 0, firstDay, firstDay + HOUR);
        onThursdays.days = new int[] { 4 };

        assertSame(onWednesdays, next(onWednesdays, wednesday));
        assertNull(next(onThursdays, wednesday));
        // Day 0 is Sunday, so the page numbers days 0 to 6 from Sunday, while Calendar.SUNDAY and
        // SATURDAY are passed to hasRecurringDay.
        onThursdays.days = new int[] { 0 };
        assertTrue(onThursdays.hasRecurringDay(Calendar.SUNDAY));
        assertFalse(onThursdays.hasRecurringDay(Calendar.SATURDAY));
    }

    @Test
    public void matchedReminderIsNotRepeatedWithinTwentyTwoHours()
    {
        long start = time(2026, Calendar.DECEMBER, 16, 10, 0);
        // The end lies 48 hours later, so the reminder is still active at every check below.
        ReminderItem reminder = reminder(0, 0, start, start + 48 * HOUR);
        // One repository serves all three calls, so it remembers the first match; next() builds a
        // fresh one each time and could not show this.
        ReminderRepository repository = repository(reminder);
        Context context = RuntimeEnvironment.getApplication();

        assertSame(reminder, repository.getNextActiveReminder(context, new Date(start)));
        // One second short of 22 hours gives null, and exactly 22 hours matches again.
        assertNull(repository.getNextActiveReminder(context, new Date(start + 22 * HOUR - 1000)));
        assertSame(reminder, repository.getNextActiveReminder(context, new Date(start + 22 * HOUR)));
    }

    private static ReminderItem reminder(int type, int status, long startTime, long endTime)
    {
        ReminderItem reminder = new ReminderItem();
        reminder.type = type;
        reminder.status = status;
        reminder.startTime = startTime;
        reminder.endTime = endTime;
        return reminder;
    }

    private static ReminderRepository repository(ReminderItem reminder)
    {
        ReminderRepository repository = new ReminderRepository();
        repository.reminders = new ReminderItem[] { reminder };
        return repository;
    }

    private static ReminderItem next(ReminderItem reminder, long at)
    {
        // A new repository on every call, so no earlier match affects the result.
        return repository(reminder).getNextActiveReminder(RuntimeEnvironment.getApplication(), new Date(at));
    }

    private static long time(int year, int month, int day, int hour, int minute)
    {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, including milliseconds, so the result is exact to the minute
        // in the default time zone.
        calendar.clear();
        calendar.set(year, month, day, hour, minute, 0);
        return calendar.getTimeInMillis();
    }

    private static void setAppImportance(int importance)
    {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.uid = context.getApplicationInfo().uid;
        process.processName = context.getPackageName();
        process.importance = importance;
        // Makes the app's own uid and package the only running process, so any lookup of its
        // importance sees the given value.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private List<Notification> notifications()
    {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }
}
