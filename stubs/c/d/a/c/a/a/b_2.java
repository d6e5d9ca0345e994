/* Stand-in for the Play in-app update library under its obfuscated name (stubs/, not the library). */
package c.d.a.c.a.a;

import android.app.Activity;

import c.d.a.c.a.h.o;

/**
 * The update manager. No store stands behind it: it answers "no update" (availability 1) unless
 * a test sets availability (2 update available, 3 update in progress). Starting a flow records it
 * in startedFlows; the result reaches the activity only as the test hands it over.
 */
public class b_2
{
    public static int availability = 1;
    public static int startedFlows = 0;

    public o<a_2> a()
    {
        return new o<>(new r(availability));
    }

    public boolean a(a_2 info, int updateType, Activity activity, int requestCode)
    {
        if (info.a(c_2.a(updateType)) == null)
        {
            return false;
        }
        // Only counts the flow; the Play library would show its update screen here.
        startedFlows++;
        return true;
    }
}
