/* Stand-in for LibVLC (stubs/): its natives cannot load under Robolectric; it decodes nothing. */
package org.videolan.libvlc.interfaces;

public interface IMedia
{
    long getDuration();

    class VideoTrack
    {
        public int width;
        public int height;
    }
}
