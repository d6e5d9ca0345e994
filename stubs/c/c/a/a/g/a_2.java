/* Small replacement for a file picker library under its obfuscated name (stubs/, not the library). */
package c.c.a.a.g;

/** Told the paths of the files picked. */
public interface a_2
{
    void a(String[] files);
}
