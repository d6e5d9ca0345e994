/* Stand-in for the Play Billing library under its obfuscated name (stubs/, not the library). */
package c.a.a.a;

import java.util.List;

/** Product details listener. */
public interface m
{
    void a(f result, List<k> productDetails);
}
