/* Stand-in for LibVLC (stubs/): its natives cannot load under Robolectric; it decodes nothing. */
package org.videolan.libvlc.interfaces;

public abstract class AbstractVLCEvent
{
    public final int type;

    protected AbstractVLCEvent(int type)
    {
        this.type = type;
    }
}
