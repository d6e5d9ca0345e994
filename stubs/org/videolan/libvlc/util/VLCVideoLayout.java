/* Stand-in for LibVLC (stubs/): its natives cannot load under Robolectric; it decodes nothing. */
package org.videolan.libvlc.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The view the player draws into. */
public class VLCVideoLayout extends FrameLayout
{
    public VLCVideoLayout(Context context, AttributeSet attrs)
    {
        // An empty frame; LibVLC's layout adds video surfaces.
        super(context, attrs);
    }
}
