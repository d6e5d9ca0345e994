/* Stand-in for the Play Billing library under its obfuscated name (stubs/, not the library). */
package c.a.a.a;

/** Account identifiers of a purchase: a the obfuscated account id, b the obfuscated profile id. */
public class a_2
{
    public final String a;
    public final String b;

    public a_2(String a, String b)
    {
        this.a = a;
        this.b = b;
    }
}
