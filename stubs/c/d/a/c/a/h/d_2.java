/* Stand-in for the Play in-app update library under its obfuscated name (stubs/, not the library). */
package c.d.a.c.a.h;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/** Executors of tasks. */
public class d_2
{
    /** Runs on the main thread. */
    public static final Executor a = command -> new Handler(Looper.getMainLooper()).post(command);
}
