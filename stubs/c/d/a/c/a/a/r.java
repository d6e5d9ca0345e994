/* Stand-in for the Play in-app update library under its obfuscated name (stubs/, not the library). */
package c.d.a.c.a.a;

/** Update info with its availability c: 1 no update, 2 available, 3 in progress. */
public class r extends a_2
{
    public final int c;

    public r(int c)
    {
        this.c = c;
    }

    @Override
    public Object a(c_2 options)
    {
        return c == 2 || c == 3 ? options : null;
    }
}
