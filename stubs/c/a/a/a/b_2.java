/* Stand-in for the Play Billing library under its obfuscated name (stubs/, not the library). */
package c.a.a.a;

import android.app.Activity;

/** The billing client as its callers see it. */
public abstract class b_2
{
    /** Ready: connected to the store. */
    public abstract boolean a();

    /** Connects and tells the listener the result. */
    public abstract void a(d_2 listener);

    /** Asks for the details of the products in params. */
    public abstract void a(l params, m listener);

    /** The purchases the store holds for this user. */
    public abstract i.a_2 a(String productType);

    /** Starts a purchase flow. */
    public abstract f a(Activity activity, e params);
}
