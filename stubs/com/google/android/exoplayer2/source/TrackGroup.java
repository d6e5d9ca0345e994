/* Stand-in for ExoPlayer 2 (stubs/): only what JsExoMediaPlayer and the layout use; it decodes nothing. */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

/** Tracks of one type that carry the same content. */
public final class TrackGroup
{
    public final int type;
    public final int length;
    private final Format[] formats;

    /**
     * The type is given here; ExoPlayer derives it from the formats' MIME types.
     */
    public TrackGroup(int type, Format... formats)
    {
        this.type = type;
        this.formats = formats;
        this.length = formats.length;
    }

    public Format getFormat(int index)
    {
        return formats[index];
    }
}
