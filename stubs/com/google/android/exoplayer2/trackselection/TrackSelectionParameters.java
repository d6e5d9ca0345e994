/* Stand-in for ExoPlayer 2 (stubs/): only what JsExoMediaPlayer and the layout use; it decodes nothing. */
package com.google.android.exoplayer2.trackselection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The overrides by track type and the track types switched off. */
public class TrackSelectionParameters
{
    public static final TrackSelectionParameters DEFAULT = new TrackSelectionParameters(new HashMap<>(), new HashSet<>());

    /**
     * Keyed by track type here; ExoPlayer keys overrides by track group.
     */
    public final Map<Integer, TrackSelectionOverride> overrides;
    public final Set<Integer> disabledTrackTypes;

    TrackSelectionParameters(Map<Integer, TrackSelectionOverride> overrides, Set<Integer> disabledTrackTypes)
    {
        this.overrides = overrides;
        this.disabledTrackTypes = disabledTrackTypes;
    }

    public Builder buildUpon()
    {
        return new Builder(this);
    }

    public static class Builder
    {
        private final Map<Integer, TrackSelectionOverride> overrides;
        private final Set<Integer> disabledTrackTypes;

        Builder(TrackSelectionParameters parameters)
        {
            overrides = new HashMap<>(parameters.overrides);
            disabledTrackTypes = new HashSet<>(parameters.disabledTrackTypes);
        }

        public Builder setOverrideForType(TrackSelectionOverride override)
        {
            overrides.put(override.getType(), override);
            return this;
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled)
        {
            if (disabled)
            {
                disabledTrackTypes.add(trackType);
            }
            else
            {
                disabledTrackTypes.remove(trackType);
            }
            return this;
        }

        public TrackSelectionParameters build()
        {
            // Shares the builder's own collections, unlike ExoPlayer, which builds immutable
            // copies.
            return new TrackSelectionParameters(overrides, disabledTrackTypes);
        }
    }
}
