/* Replacement for the support library's permission helper under its obfuscated name (stubs/): hands on to Activity.requestPermissions. */
package b.d.d;

import android.app.Activity;

public class a_2
{
    public static void a(Activity activity, String[] permissions, int requestCode)
    {
        activity.requestPermissions(permissions, requestCode);
    }
}
