/*
 * Keeps an in-memory array of reminders that is loaded from shared preferences as JSON. It picks
 * the first reminder due at a given time, stamps it so it is skipped for 22 hours, and writes the
 * whole array back. The same preferences file also holds a home migration status, a player type
 * and two stored times used to shift the device clock. loadReminders has to fill the array first,
 * or getNextActiveReminder finds nothing.
 */
package app.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.logging.LogHelper;

import com.duplexiptv.repository.ReminderItem;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;

public class ReminderRepository
{
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	public static ReminderRepository instance = null;
	/**
	 * Filled by loadReminders; null when nothing is stored.
	 */
	public ReminderItem[] reminders;


	/**
	 * Scans in array order and returns the first active reminder. Type 0 uses the absolute
	 * startTime and endTime. Other types need a matching weekday and take only the clock time of
	 * those fields, placed on datetime's date. Status 0 is active from three minutes before start
	 * until end. Status 2 with a snoozeTime is active from snoozeTime until end. Returns null when
	 * none matches.
	 */
	public ReminderItem getNextActiveReminder(Context context, Date datetime)
	{
		// find active reminder
		ReminderItem activeReminder = null;
		try
		{
			// get datetime available for filter
			long dtMS = datetime.getTime();

			if (this.reminders == null || this.reminders.length == 0)
			{
				return null;
			}

			// find next active reminder
			for (int i = 0; i < this.reminders.length; i++)
			{
				ReminderItem reminder = this.reminders[i];

				// skip reminders that are not due again yet
				if(reminder.minTime > 0 && dtMS < reminder.minTime)
				{
					continue;
				}

				// check if non recurring reminder is active
				if (reminder.type == 0)
				{
					// check active
					boolean active = false;
					// With startTime 10:00:00, a call at 09:57:30 plus 180000 ms gives 10:00:30,
					// which is at or past the start, so the reminder is active if it is not yet
					// past endTime.
					if (reminder.status == 0)
					{
						// give 3 minute advance to compensate for potential delay between server and client
						active = (dtMS + 180000 >= reminder.startTime && dtMS <= reminder.endTime);
					}
					else if (reminder.status == 2 && reminder.snoozeTime > 0)
					{
						// datetime is AFTER snooze time
						active = (dtMS >= reminder.snoozeTime && dtMS <= reminder.endTime);
					}

					// check if this reminder is active
					if (active)
					{
						activeReminder = reminder;
						break;
					}
				}
				else
				{
					// check days
					if (reminder.days == null || reminder.days.length == 0)
					{
						continue;
					}

					// is any of day of week active for recurring
					Calendar calendarNow = Calendar.getInstance();
					calendarNow.setTime(datetime);
					int nativeDayValue = calendarNow.get(Calendar.DAY_OF_WEEK);
					// DAY_OF_WEEK uses Calendar's numbering, 1 for Sunday through 7, and that raw
					// value is passed to hasRecurringDay.
					if (reminder.hasRecurringDay(nativeDayValue))
					{
						// get start and end date
						int dailyHour;
						int dailyMinute;
						int dailySecond;
						int todayYear;
						int todayMonth;
						int todayDay;

						// get time used from reminder
						Calendar calendarRec = Calendar.getInstance();
						calendarRec.setTime(new Date(reminder.startTime));
						dailyHour = calendarRec.get(Calendar.HOUR_OF_DAY);
						dailyMinute = calendarRec.get(Calendar.MINUTE);
						dailySecond = calendarRec.get(Calendar.SECOND);

						// get year month day used
						calendarNow.setTime(datetime);
						todayYear = calendarNow.get(Calendar.YEAR);
						todayMonth = calendarNow.get(Calendar.MONTH);
						todayDay = calendarNow.get(Calendar.DAY_OF_MONTH);

						// create start-end day object
						Calendar calendar = Calendar.getInstance();
						// Keeps datetime's date and startTime's clock time, so a startTime at
						// 20:30:00 on any date and a Friday datetime give that Friday at 20:30:00.
						calendar.set(todayYear, todayMonth, todayDay, dailyHour, dailyMinute, dailySecond);
						Date startToday = calendar.getTime();
						calendarRec.setTime(new Date(reminder.endTime));
						calendar = Calendar.getInstance();
						dailyHour = calendarRec.get(Calendar.HOUR_OF_DAY);
						dailyMinute = calendarRec.get(Calendar.MINUTE);
						dailySecond = calendarRec.get(Calendar.SECOND);
						calendar.set(todayYear, todayMonth, todayDay, dailyHour, dailyMinute, dailySecond);
						Date endToday = calendar.getTime();

						// check active
						boolean active = false;
						if (reminder.status == 0)
						{
							// give 3 minute advance to compensate for potential delay between server and client
							active = (dtMS + 180000 >= startToday.getTime() && dtMS <= endToday.getTime());
						}
						else if (reminder.status == 2 && reminder.snoozeTime > 0)
						{
							// datetime is AFTER snooze time
							active = (dtMS >= reminder.snoozeTime && dtMS <= endToday.getTime());
						}

						if (active)
						{
							activeReminder = reminder;
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			LogHelper.logError(e, "Error in getNextActiveReminder. Error=", "AppRepository");
		}

		// break if no active reminder has been found
		if(activeReminder == null)
		{
			return null;
		}

		// suppress this reminder for the next 22 hours
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(datetime);
		// Moves the instant forward by 22 hours, and minTime stores it as epoch milliseconds.
		calendar.add(Calendar.HOUR, 22);
		activeReminder.minTime = calendar.getTime().getTime();

		// change the status of the reminder
		activeReminder.status = 0;

		// save reminders
		try
		{
			if(this.reminders == null)
			{
				this.saveRemindersFromJson(context, null);
			}
			else
			{
				// save all reminders including the active one
				String json = new Gson().toJson(reminders, ReminderItem[].class);
				// Writing the whole array saves the returned reminder's new minTime and status
				// along with every other reminder.
				this.saveRemindersFromJson(context, json);
			}
		}
		catch (Exception e)
		{
			LogHelper.logError(e, "Error in saveReminders. Error=", "AppRepository");
		}

		// The returned object is the one held in reminders, so changes a caller makes to it are
		// included in the next save.
		return activeReminder;
	}

	public static ReminderRepository getInstance()
	{
		if(instance == null)
		{
			instance = new ReminderRepository();
		}
		return instance;
	}

	/**
	 * Gives 0 when no status was ever saved or reading fails.
	 */
	public int getHomeMigrationStatus(Context context)
	{
		try
		{
			SharedPreferences storeManager = context.getSharedPreferences("DuplexIPTVFile", Context.MODE_PRIVATE);
			if (storeManager == null)
			{
				return 0;
			}
			return storeManager.getInt("HomeMigrationStatus", 0);
		}
		catch (Exception e)
		{
			LogHelper.logError(e, "Error in getFolderMigrated. Error=", "AppRepository");
		}

		return 0;
	}

	/**
	 * Returns calendarDate's day with time's hour, minute and second, in the default time zone.
	 * For example, 07:15:40 on any day plus a calendarDate on the 3rd gives 07:15:40 on the 3rd.
	 */
	public final Date applyTimeOfDay(Date time, Date calendarDate)
	{
		Calendar calendarSource = Calendar.getInstance();
		calendarSource.setTime(time);
		Calendar calendarTarget = Calendar.getInstance();
		calendarTarget.setTime(calendarDate);

		int hour = calendarSource.get(Calendar.HOUR_OF_DAY);
		int minute = calendarSource.get(Calendar.MINUTE);
		int second = calendarSource.get(Calendar.SECOND);
		int year = calendarTarget.get(Calendar.YEAR);
		int month = calendarTarget.get(Calendar.MONTH);
		int day = calendarTarget.get(Calendar.DAY_OF_MONTH);

		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day, hour, minute, second);

		return calendar.getTime();
	}

	/**
	 * commit writes before returning; true means no exception was thrown.
	 */
	public boolean saveHomeMigrationStatus(Context context, int migrationStatus)
	{
		try
		{
			SharedPreferences preferences = context.getSharedPreferences("DuplexIPTVFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("HomeMigrationStatus", migrationStatus);
			editor.commit();

			return true;
		}
		catch (Exception e)
		{
			LogHelper.logError(e, "Error in saveHomeMigrationStatus. Error=", "AppRepository");
			return false;
		}
	}

	/**
	 * Stores the sequence of Reminder objects as a json encoded array.
	 *
	 * @return true if the json is successfully stored and false otherwise.
	 */
	public boolean saveRemindersFromJson(Context context, String json)
	{
		// A null json stores null, which SharedPreferences treats as removing the key, so
		// loadReminders then reads nothing.
		try
		{
			SharedPreferences preferences = context.getSharedPreferences("DuplexIPTVFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("Reminders", json);
			editor.commit();

			return true;
		}
		catch (Exception e)
		{
			LogHelper.logError(e, "Error in saveRemindersFromJson. Error=", "AppRepository");
			return false;
		}
	}

	/**
	 * Null when no player type was stored or reading fails.
	 */
	public String getPlayerType(Context context)
	{
		try
		{
			SharedPreferences storeManager = context.getSharedPreferences("DuplexIPTVFile", Context.MODE_PRIVATE);
			if (storeManager == null)
			{
				return null;
			}
			return storeManager.getString("PlayerType", null);
		}
		catch (Exception e)
		{
			LogHelper.logError(e, "Error in getPlayerType. Error=", "AppRepository");
		}

		return null;
	}

	/**
	 * Shifts device time by the stored gap JSTime minus NativeTime. JSTime 1,000,500 and
	 * NativeTime 1,000,000 add 500 ms to now. A missing or non-positive value returns plain device
	 * time.
	 */
	public Date getSynchronizedDateTime(Context context)
	{
		Date dateTime = Calendar.getInstance().getTime();
		try
		{
			SharedPreferences storeManager = context.getSharedPreferences("DuplexIPTVFile", Context.MODE_PRIVATE);
			if (storeManager == null)
			{
				return dateTime;
			}

			long jsTime = storeManager.getLong("JSTime", 0);
			if (jsTime <= 0)
			{
				return dateTime;
			}

			long nativeTime = storeManager.getLong("NativeTime", 0);
			if (nativeTime <= 0)
			{
				return dateTime;
			}

			long now = dateTime.getTime() + (jsTime - nativeTime);
			return new Date(now);
		}
		catch (Exception e)
		{
			LogHelper.logError(e, "Error in getSynchronizedDateTime. Error=", "AppRepository");
		}

		return dateTime;
	}

	/**
	 * Nothing stored gives null reminders and false. JSON that Gson parses to null gives an empty
	 * array and true. On an exception the old array stays and false is returned.
	 */
	public boolean loadReminders(Context context)
	{
		try
		{
			SharedPreferences preferences = context.getSharedPreferences("DuplexIPTVFile", Context.MODE_PRIVATE);
			if (preferences == null)
			{
				this.reminders = null;
				return false;
			}

			// read reminders as a serialized json
			String json = preferences.getString("Reminders", null);
			if (json == null)
			{
				this.reminders = null;
				return false;
			}

			// read json into this.reminders
			ReminderItem[] deserialized = new Gson().fromJson(json, ReminderItem[].class);
			if (deserialized == null)
			{
				deserialized = new ReminderItem[0];
			}

			Log.i("AppRepository", "loadReminders loaded " + deserialized.length + " items");

			this.reminders = deserialized;
			return true;
		}
		catch (Exception e)
		{
			LogHelper.logError(e, "Error in loadReminders. Error=", "AppRepository");
		}

		return false;
	}
}
