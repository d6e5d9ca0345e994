/* Stand-in for ExoPlayer 2 (stubs/): only what JsExoMediaPlayer and the layout use; it decodes nothing. */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The player. prepare, play, pause, stop and seekTo report their state changes to the listeners
 * as the player would. It decodes nothing: tracks, video size and duration exist only when given.
 * A file that does not exist fails to prepare; a seek at or past the duration ends the media.
 */
public class ExoPlayer implements Player
{
    public final List<Player.Listener> listeners = new ArrayList<>();
    public MediaItem mediaItem;
    public int state = STATE_IDLE;
    public boolean playWhenReady = false;
    public long position = 0;
    public float volume = 1f;
    public boolean released = false;
    public TrackSelectionParameters parameters = TrackSelectionParameters.DEFAULT;
    public Tracks tracks = Tracks.EMPTY;
    public VideoSize videoSize = VideoSize.UNKNOWN;
    public long duration = C.TIME_UNSET;

    public static final class Builder
    {
        private final Context context;

        public Builder(Context context)
        {
            this.context = context;
        }

        public ExoPlayer build()
        {
            // The context is never used here, unlike ExoPlayer's builder, which needs it to create
            // the player's components.
            return new ExoPlayer();
        }
    }

    public void addListener(Player.Listener listener)
    {
        listeners.add(listener);
    }

    public void setMediaItem(MediaItem mediaItem)
    {
        this.mediaItem = mediaItem;
        this.position = 0;
    }

    public void prepare()
    {
        if (mediaItem == null)
        {
            return;
        }
        String uri = mediaItem.uri;
        boolean isFile = !uri.contains("://") || uri.startsWith("file://");
        if (isFile && !new File(uri.replaceFirst("^file://", "")).exists())
        {
            setState(STATE_IDLE);
            PlaybackException error = new PlaybackException("Source error", null, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
            for (Player.Listener listener : new ArrayList<>(listeners))
            {
                listener.onPlayerError(error);
            }
            return;
        }
        // Buffering, tracks and ready are all reported before prepare returns, whereas ExoPlayer
        // reaches ready later, once the media has loaded.
        setState(STATE_BUFFERING);
        for (Player.Listener listener : new ArrayList<>(listeners))
        {
            listener.onTracksChanged(tracks);
        }
        setState(STATE_READY);
    }

    public void play()
    {
        boolean wasPlaying = isPlaying();
        playWhenReady = true;
        notifyIsPlaying(wasPlaying);
    }

    public void pause()
    {
        boolean wasPlaying = isPlaying();
        playWhenReady = false;
        notifyIsPlaying(wasPlaying);
    }

    public void stop()
    {
        setState(STATE_IDLE);
    }

    public void seekTo(long positionMs)
    {
        position = positionMs;
        // Only stores the position; ExoPlayer would also report a seek discontinuity and rebuffer
        // before it is ready again.
        if (state == STATE_READY && duration != C.TIME_UNSET && positionMs >= duration)
        {
            setState(STATE_ENDED);
        }
    }

    public boolean isPlaying()
    {
        return state == STATE_READY && playWhenReady;
    }

    public long getCurrentPosition()
    {
        // This value never advances during playback, unlike ExoPlayer's.
        return position;
    }

    public long getDuration()
    {
        return duration;
    }

    public int getBufferedPercentage()
    {
        // Always 0 here, whereas ExoPlayer reports how much of the media it has buffered.
        return 0;
    }

    public void setVolume(float volume)
    {
        this.volume = volume;
    }

    public VideoSize getVideoSize()
    {
        return videoSize;
    }

    public Tracks getCurrentTracks()
    {
        return tracks;
    }

    public TrackSelectionParameters getTrackSelectionParameters()
    {
        return parameters;
    }

    /** Applies the overrides and switched-off types to the tracks and reports them. */
    public void setTrackSelectionParameters(TrackSelectionParameters parameters)
    {
        this.parameters = parameters;
        List<Tracks.Group> groups = new ArrayList<>();
        for (Tracks.Group group : tracks.getGroups())
        {
            boolean[] selected = new boolean[group.length];
            TrackSelectionOverride override = parameters.overrides.get(group.getType());
            for (int i = 0; i < group.length; i++)
            {
                if (parameters.disabledTrackTypes.contains(group.getType()))
                {
                    selected[i] = false;
                }
                else if (override != null)
                {
                    selected[i] = override.mediaTrackGroup == group.getMediaTrackGroup() && override.trackIndex == i;
                }
                else
                {
                    selected[i] = group.isTrackSelected(i);
                }
            }
            groups.add(new Tracks.Group(group.getMediaTrackGroup(), selected));
        }
        tracks = new Tracks(groups);
        for (Player.Listener listener : new ArrayList<>(listeners))
        {
            listener.onTracksChanged(tracks);
        }
    }

    public void release()
    {
        listeners.clear();
        released = true;
    }

    private void setState(int newState)
    {
        boolean wasPlaying = isPlaying();
        if (state != newState)
        {
            state = newState;
            for (Player.Listener listener : new ArrayList<>(listeners))
            {
                listener.onPlaybackStateChanged(newState);
            }
        }
        notifyIsPlaying(wasPlaying);
    }

    private void notifyIsPlaying(boolean wasPlaying)
    {
        boolean playing = isPlaying();
        if (playing != wasPlaying)
        {
            for (Player.Listener listener : new ArrayList<>(listeners))
            {
                listener.onIsPlayingChanged(playing);
            }
        }
    }
}
