/* Stand-in for LibVLC (stubs/): its natives cannot load under Robolectric; it decodes nothing. */
package org.videolan.libvlc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * The player. play, pause, stop and setTime report their events to the listener as the player
 * would. It decodes nothing: the video track, the tracks and the length exist only when given
 * (videoTrack, videoTracks, audioTracks, spuTracks, length). A file path that does not exist
 * fails to open; a time at or past the length ends the media.
 */
public class MediaPlayer
{
    public final LibVLC libVlc;
    public EventListener listener;
    public Media media;
    public boolean playing = false;
    public long time = 0;
    public IMedia.VideoTrack videoTrack;
    public TrackDescription[] videoTracks;
    public TrackDescription[] audioTracks;
    public TrackDescription[] spuTracks;
    public long length = -1;
    public int audioTrack = -1;
    public int spuTrack = -1;
    public int volume = 100;
    public RendererItem renderer;
    public VLCVideoLayout attachedLayout;
    public FileOutputStream recording;
    public boolean released = false;

    public MediaPlayer(LibVLC libVlc)
    {
        this.libVlc = libVlc;
    }

    public void setEventListener(EventListener listener)
    {
        this.listener = listener;
    }

    public void setMedia(Media media)
    {
        this.media = media;
        // Gives the media the player's preset length as its duration; LibVLC reads the duration
        // from the media itself.
        media.duration = length;
        playing = false;
        time = 0;
        send(Event.MediaChanged, 0, 0f);
    }

    public Media getMedia()
    {
        return media;
    }

    public void play()
    {
        if (media == null || playing)
        {
            return;
        }
        // Events reach the listener within this call and in this order; LibVLC delivers them
        // later, through a handler.
        send(Event.Opening, 0, 0f);
        if (media.path != null && !new File(media.path).exists())
        {
            send(Event.EncounteredError, 0, 0f);
            return;
        }
        send(Event.Buffering, 0, 100f);
        playing = true;
        send(Event.Playing, 0, 0f);
        send(Event.Vout, videoTrack != null ? 1 : 0, 0f);
    }

    public void pause()
    {
        if (playing)
        {
            playing = false;
            send(Event.Paused, 0, 0f);
        }
    }

    public void stop()
    {
        if (media == null)
        {
            return;
        }
        playing = false;
        time = 0;
        send(Event.Stopped, 0, 0f);
    }

    public void setTime(long time)
    {
        this.time = time;
        send(Event.TimeChanged, time, 0f);
        if (length > 0 && time >= length)
        {
            playing = false;
            send(Event.EndReached, 0, 0f);
        }
    }

    public boolean isSeekable()
    {
        // Seekable only when a length is preset; LibVLC asks the open media.
        return length > 0;
    }

    public IMedia.VideoTrack getCurrentVideoTrack()
    {
        return videoTrack;
    }

    public TrackDescription[] getVideoTracks()
    {
        return videoTracks;
    }

    public TrackDescription[] getAudioTracks()
    {
        return audioTracks;
    }

    public TrackDescription[] getSpuTracks()
    {
        return spuTracks;
    }

    public int getAudioTrack()
    {
        return audioTrack;
    }

    public int getSpuTrack()
    {
        return spuTrack;
    }

    public boolean setAudioTrack(int id)
    {
        if (!hasTrack(audioTracks, id))
        {
            return false;
        }
        audioTrack = id;
        return true;
    }

    public boolean setSpuTrack(int id)
    {
        if (id != -1 && !hasTrack(spuTracks, id))
        {
            return false;
        }
        spuTrack = id;
        return true;
    }

    public void setRenderer(RendererItem renderer)
    {
        this.renderer = renderer;
    }

    public void setVolume(int volume)
    {
        this.volume = volume;
    }

    /**
     * Records into the folder: a file named vlc-record-* is written there until record(null)
     * closes it. False when the folder does not exist.
     */
    public boolean record(String folder)
    {
        try
        {
            if (recording != null)
            {
                recording.close();
                recording = null;
            }
            if (folder == null)
            {
                return true;
            }
            if (!new File(folder).isDirectory())
            {
                return false;
            }
            // Creates an empty file and writes nothing to it; LibVLC writes the stream it plays.
            recording = new FileOutputStream(new File(folder, "vlc-record-" + System.currentTimeMillis() + ".ts"));
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * This method and the next three do nothing here; LibVLC applies them to the video output.
     */
    public void setScale(float scale)
    {
    }

    public void setVideoScale(ScaleType type)
    {
    }

    public void setAspectRatio(String aspect)
    {
    }

    public void updateVideoSurfaces()
    {
    }

    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView)
    {
        // Only keeps the layout; LibVLC binds its surfaces to the video output.
        attachedLayout = layout;
    }

    public void detachViews()
    {
        attachedLayout = null;
    }

    public void release()
    {
        record(null);
        released = true;
        listener = null;
    }

    private static boolean hasTrack(TrackDescription[] tracks, int id)
    {
        if (tracks != null)
        {
            for (TrackDescription track : tracks)
            {
                if (track.id == id)
                {
                    return true;
                }
            }
        }
        return false;
    }

    private void send(int type, long arg, float argf)
    {
        if (listener != null)
        {
            listener.onEvent(new Event(type, arg, argf));
        }
    }

    public interface EventListener
    {
        void onEvent(Event event);
    }

    public enum ScaleType
    {
        SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL
    }

    public static class TrackDescription
    {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name)
        {
            this.id = id;
            this.name = name;
        }
    }

    public static class Event extends AbstractVLCEvent
    {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int SeekableChanged = 0x10d;
        public static final int PausableChanged = 0x10e;
        public static final int Vout = 0x112;
        public static final int ESAdded = 0x114;
        public static final int ESDeleted = 0x115;
        public static final int ESSelected = 0x116;
        public static final int RecordChanged = 0x11e;

        public final long arg1;
        public final float argf;

        public Event(int type, long arg1, float argf)
        {
            super(type);
            this.arg1 = arg1;
            this.argf = argf;
        }

        public long getTimeChanged()
        {
            return arg1;
        }

        public float getBuffering()
        {
            return argf;
        }

        public int getVoutCount()
        {
            return (int) arg1;
        }

        public int getEsChangedType()
        {
            return (int) arg1;
        }

        public int getEsChangedID()
        {
            // Returns arg1, the same value as getEsChangedType, so the id equals the type here;
            // LibVLC takes the id from a second argument.
            return (int) arg1;
        }

        public boolean getPausable()
        {
            return arg1 != 0;
        }

        public boolean getSeekable()
        {
            return arg1 != 0;
        }
    }
}
