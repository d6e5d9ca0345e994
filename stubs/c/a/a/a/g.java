/* Stand-in for the Play Billing library under its obfuscated name (stubs/, not the library). */
package c.a.a.a;

/** Consume parameters: a is the purchase token. */
public class g
{
    public String a;

    public g(Object unused)
    {
    }
}
