/* Stand-in for ExoPlayer 2 (stubs/): only what JsExoMediaPlayer and the layout use; it decodes nothing. */
package com.google.android.exoplayer2;

public final class MediaItem
{
    public final String uri;

    private MediaItem(String uri)
    {
        this.uri = uri;
    }

    public static MediaItem fromUri(String uri)
    {
        return new MediaItem(uri);
    }
}
