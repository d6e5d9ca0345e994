/*
 * Holds one reminder as public fields that Gson reads and writes. It converts Android's day
 * numbering to the page's when checking recurring days.
 */
package com.duplexiptv.repository;

/**
 * A reminder as the page sends it. type 0 is a one-off reminder, any other type recurs on days,
 * which are numbered as JavaScript's Date.getDay(): 0 Sunday to 6 Saturday.
 */
public class ReminderItem
{
    public int type;
    public int status;
    public long startTime;
    public long endTime;
    public long snoozeTime;
    public long minTime;
    public int[] days;

    /**
     * Takes Calendar's DAY_OF_WEEK (1 Sunday to 7 Saturday).
     */
    public boolean hasRecurringDay(int nativeDayValue)
    {
        if (days == null)
        {
            return false;
        }

        // Calendar.MONDAY is 2, which becomes 1, the page's Monday. A null days array matches no
        // day.
        int jsDayValue = nativeDayValue - 1;
        for (int day : days)
        {
            if (day == jsDayValue)
            {
                return true;
            }
        }

        return false;
    }
}
