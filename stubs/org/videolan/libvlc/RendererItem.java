/* Stand-in for LibVLC (stubs/): its natives cannot load under Robolectric; it decodes nothing. */
package org.videolan.libvlc;

/** A cast renderer found by a RendererDiscoverer. */
public class RendererItem
{
    public final String name;
    public final String displayName;
    private final String type;
    private final String iconUrl;
    private final int flags;
    public boolean released = false;

    public RendererItem(String name, String displayName, String type, String iconUrl, int flags)
    {
        this.name = name;
        this.displayName = displayName;
        this.type = type;
        this.iconUrl = iconUrl;
        this.flags = flags;
    }

    public void release()
    {
        // Only sets the flag; LibVLC frees the native item.
        released = true;
    }
}
