/* Stand-in for the Play Billing library under its obfuscated name (stubs/, not the library). */
package c.a.a.a;

/** Runs when a consume call timed out: tells the listener -3 (service timeout). */
public class f0 implements Runnable
{
    public final h listener;
    public final g params;

    public f0(h listener, g params)
    {
        this.listener = listener;
        this.params = params;
    }

    @Override
    public void run()
    {
        listener.a(new f(-3), params.a);
    }
}
