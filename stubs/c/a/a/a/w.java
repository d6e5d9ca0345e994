/* Stand-in for the Play Billing library under its obfuscated name (stubs/, not the library). */
package c.a.a.a;

/** Fixed billing results. */
public class w
{
    /** The client is not connected. */
    public static final f j = new f(-1);
}
