/* Stand-in for the Play Billing library under its obfuscated name (stubs/, not the library). */
package c.a.a.a;

import java.util.concurrent.Callable;

/** The background consume call: consumes and tells the listener. */
public class g0 implements Callable<Void>
{
    public final c_2 client;
    public final g params;
    public final h listener;

    public g0(c_2 client, g params, h listener)
    {
        this.client = client;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public Void call()
    {
        listener.a(client.consume(params.a), params.a);
        return null;
    }
}
