/* Stand-in for the Play Billing library under its obfuscated name (stubs/, not the library). */
package c.a.a.a;

/** Consume listener: told the result and the purchase token. */
public interface h
{
    void a(f result, String purchaseToken);
}
