/* Stand-in for the Play Billing library under its obfuscated name (stubs/, not the library). */
package c.a.a.a;

import java.util.List;

/** Product details query: a the product type, b unused here, c the product ids. */
public class l
{
    public String a;
    public String b;
    public List<String> c;
}
