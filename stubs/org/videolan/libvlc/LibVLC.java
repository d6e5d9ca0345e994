/* Stand-in for LibVLC (stubs/): its natives cannot load under Robolectric; it decodes nothing. */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC
{
    public final Context context;
    public final ArrayList<String> options;
    public String userAgent;
    public boolean released = false;

    public LibVLC(Context context, ArrayList<String> options)
    {
        this.context = context;
        this.options = options;
    }

    /**
     * The name is dropped here; LibVLC also sets it as the application name.
     */
    public void setUserAgent(String name, String http)
    {
        this.userAgent = http;
    }

    public void release()
    {
        released = true;
    }
}
