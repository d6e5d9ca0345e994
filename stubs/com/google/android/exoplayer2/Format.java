/* Stand-in for ExoPlayer 2 (stubs/): only what JsExoMediaPlayer and the layout use; it decodes nothing. */
package com.google.android.exoplayer2;

/** A track's format: only what the tracks list shows. */
public final class Format
{
    public final String id;
    public final String label;
    public final String language;

    public Format(String id, String label, String language)
    {
        this.id = id;
        this.label = label;
        this.language = language;
    }
}
