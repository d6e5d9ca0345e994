/* Stand-in for the Play Billing library under its obfuscated name (stubs/, not the library). */
package c.a.a.a;

/** A billing result: a is the response code (0 ok, 1 user cancelled, 8 item not owned, -1 disconnected). */
public class f
{
    public int a;

    public f(int a)
    {
        this.a = a;
    }

    @Override
    public String toString()
    {
        return "BillingResult code=" + a;
    }
}
