/* Stand-in for ExoPlayer 2 (stubs/): only what JsExoMediaPlayer and the layout use; it decodes nothing. */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;

/** Selects one track of a group in place of the player's own choice. */
public final class TrackSelectionOverride
{
    public final TrackGroup mediaTrackGroup;
    public final int trackIndex;

    /**
     * No range check here; ExoPlayer throws for an index outside the group.
     */
    public TrackSelectionOverride(TrackGroup mediaTrackGroup, int trackIndex)
    {
        this.mediaTrackGroup = mediaTrackGroup;
        this.trackIndex = trackIndex;
    }

    public int getType()
    {
        return mediaTrackGroup.type;
    }
}
