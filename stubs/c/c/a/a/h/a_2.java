/* Small replacement for a file picker library under its obfuscated name (stubs/, not the library). */
package c.c.a.a.h;

import java.io.File;

/**
 * Picker properties: a selection mode, b selection type, c root, d folder shown on error, e the
 * folder opened first, f the extensions listed (null lists every file).
 */
public class a_2
{
    public int a;
    public int b;
    public File c;
    public File d;
    public File e;
    public String[] f;
}
