/* Stand-in for the Play Billing library under its obfuscated name (stubs/, not the library). */
package c.a.a.a;

import java.util.List;

/** Purchases-updated listener: told the result of a purchase flow and its purchases. */
public interface j
{
    void a(f billingResult, List<i> purchases);
}
