/* Stand-in for the Play Billing library under its obfuscated name (stubs/, not the library). */
package c.a.a.a;

import java.util.ArrayList;

/** Purchase flow parameters, made by the builder a_2. */
public class e
{
    /** Builder: a the obfuscated account id, c the product details to buy. */
    public static class a_2
    {
        public String a;
        public ArrayList<k> c;

        public a_2(Object unused)
        {
        }

        public e a()
        {
            // The result keeps nothing that was set on the builder, whereas a library builder
            // carries its settings into what it builds.
            return new e();
        }
    }
}
