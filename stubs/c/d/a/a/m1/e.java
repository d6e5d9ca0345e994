/* Stand-in for the Play in-app update library under its obfuscated name (stubs/, not the library). */
package c.d.a.a.m1;

import android.content.Context;

import c.d.a.c.a.a.b_2;

/** Entry point: e.a(context).f.a() gives the update manager. */
public class e
{
    public final ManagerFactory f;

    public e(Context context)
    {
        this.f = new ManagerFactory(context);
    }

    public static e a(Context context)
    {
        return new e(context);
    }

    public static class ManagerFactory
    {
        public final Context context;

        public ManagerFactory(Context context)
        {
            this.context = context;
        }

        public b_2 a()
        {
            return new b_2();
        }
    }
}
