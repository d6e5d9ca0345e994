/* Stand-in for the Play in-app update library under its obfuscated name (stubs/, not the library). */
package c.d.a.c.a.a;

/** Update info. */
public abstract class a_2
{
    /** Non-null when an update of the options' type can start now. */
    public abstract Object a(c_2 options);
}
