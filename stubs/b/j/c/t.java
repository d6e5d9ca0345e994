/* Stand-in for an obfuscated library type (stubs/) that LogHelper.appendValue names; only k() is called. */
package b.j.c;

public interface t
{
    String k();
}
