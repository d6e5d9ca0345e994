/* Stand-in for the Play in-app update library under its obfuscated name (stubs/, not the library). */
package c.d.a.c.a.h;

import java.util.concurrent.Executor;

/** A task whose result is known: a success listener gets it on the given executor. */
public class o<T>
{
    public final T result;

    public o(T result)
    {
        this.result = result;
    }

    public o<T> a(Executor executor, b_2<T> listener)
    {
        executor.execute(() -> listener.a(result));
        return this;
    }
}
