/* Stand-in for ExoPlayer 2 (stubs/): only what JsExoMediaPlayer and the layout use; it decodes nothing. */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroup;

import java.util.ArrayList;
import java.util.List;

public final class Tracks
{
    public static final Tracks EMPTY = new Tracks(new ArrayList<>());

    private final List<Group> groups;

    /**
     * Keeps the caller's list; ExoPlayer copies the groups into an immutable list.
     */
    public Tracks(List<Group> groups)
    {
        this.groups = groups;
    }

    public List<Group> getGroups()
    {
        return groups;
    }

    public static final class Group
    {
        public final int length;
        private final TrackGroup mediaTrackGroup;
        private final boolean[] trackSelected;

        /**
         * Takes no track support flags, which ExoPlayer's Group also needs.
         */
        public Group(TrackGroup mediaTrackGroup, boolean[] trackSelected)
        {
            this.mediaTrackGroup = mediaTrackGroup;
            this.trackSelected = trackSelected;
            this.length = mediaTrackGroup.length;
        }

        public int getType()
        {
            return mediaTrackGroup.type;
        }

        public TrackGroup getMediaTrackGroup()
        {
            return mediaTrackGroup;
        }

        public Format getTrackFormat(int trackIndex)
        {
            return mediaTrackGroup.getFormat(trackIndex);
        }

        public boolean isTrackSelected(int trackIndex)
        {
            return trackSelected[trackIndex];
        }
    }
}
