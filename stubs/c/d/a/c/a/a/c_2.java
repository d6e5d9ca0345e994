/* Stand-in for the Play in-app update library under its obfuscated name (stubs/, not the library). */
package c.d.a.c.a.a;

/** Update options: the update type (1 immediate). */
public class c_2
{
    public final int type;

    public c_2(int type)
    {
        this.type = type;
    }

    public static c_2 a(int type)
    {
        return new c_2(type);
    }
}
