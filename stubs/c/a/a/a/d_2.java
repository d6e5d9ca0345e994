/* Stand-in for the Play Billing library under its obfuscated name (stubs/, not the library). */
package c.a.a.a;

/** Connection listener: told the result of the setup. */
public interface d_2
{
    void a(f billingResult);
}
