/* Stand-in for LibVLC (stubs/): its natives cannot load under Robolectric; it decodes nothing. */
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.IMedia;

/** A media: a Uri, or a file path. Its duration is what the player was given (-1 unknown). */
public class Media implements IMedia
{
    public final LibVLC libVlc;
    public final Uri uri;
    public final String path;
    public long duration = -1;
    public boolean hwDecoderEnabled;

    public Media(LibVLC libVlc, Uri uri)
    {
        this.libVlc = libVlc;
        this.uri = uri;
        this.path = null;
    }

    public Media(LibVLC libVlc, String path)
    {
        this.libVlc = libVlc;
        this.uri = null;
        this.path = path;
    }

    /**
     * Force is ignored here; LibVLC turns both flags into codec options.
     */
    public void setHWDecoderEnabled(boolean enabled, boolean force)
    {
        this.hwDecoderEnabled = enabled;
    }

    @Override
    public long getDuration()
    {
        return duration;
    }

    public void release()
    {
    }
}
