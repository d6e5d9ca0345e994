/* Stand-in for the Play in-app update library under its obfuscated name (stubs/, not the library). */
package c.d.a.c.a.h;

/** Success listener of a task. */
public interface b_2<T>
{
    void a(T result);
}
