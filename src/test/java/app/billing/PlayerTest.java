/*
 * Checks that the VLC and Exo players, each reached as the page's PlayerInterface1 bridge object,
 * turn the same page calls into the same kind of PlayerGateway callbacks and player state. Each
 * test starts the activity with a stored player type through vlc() or exo(), drives the bridge
 * object directly, and reads the scripts the WebView received through scripts(). The player's
 * length or duration, tracks and video size are set before play, so the metadata and end-of-media
 * reports made during play and seek can see them. Track lists come back as JSON strings that
 * selected() reads, and display rectangles are read back from the view's FrameLayout parameters.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.duplexiptv.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.video.VideoSize;

import org.json.JSONArray;
import org.junit.Test;
import org.videolan.libvlc.MediaPlayer.TrackDescription;
import org.videolan.libvlc.RendererItem;
import org.videolan.libvlc.interfaces.IMedia;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** Both player types driven by the page's same calls to PlayerInterface1. */
public class PlayerTest extends AppTestBase
{
    @Test
    public void vlcPlaybackReportsToThePage()
    {
        JsVlcMediaPlayer player = vlc();
        player.mediaPlayer.length = 60000;

        player.play("http://127.0.0.1/live.ts", 1);
        assertTrue(scripts().containsAll(Arrays.asList("PlayerGateway.onBuffering(1,100);", "PlayerGateway.onPlaying(1);")));
        player.pause();
        // Pause and resume are asserted only after idle(), while the scripts from play and seek
        // are checked straight away.
        idle();
        assertFalse(player.mediaPlayer.playing);
        player.resume();
        idle();
        assertTrue(player.mediaPlayer.playing);
        player.seek(60000);
        // Because 60000 equals the length, one seek yields both the time change and the end of
        // media.
        assertTrue(scripts().containsAll(Arrays.asList("PlayerGateway.onTimeChange(1,60000);", "PlayerGateway.onEnded(1);")));

        player.play("/missing/movie.mkv", 1);
        // A path that does not exist gives onError with the message "Not Found", quoted as a
        // JavaScript string.
        assertTrue(scripts().contains("PlayerGateway.onError(1,\"Not Found\");"));
        player.stop();
        idle();
        assertEquals(View.INVISIBLE, player.videoLayout.getVisibility());

        // After recreateJSPlayers the reference taken earlier still plays: its media player is not
        // released, and its onPlaying is the latest script.
        activity.recreateJSPlayers();
        player.play("http://127.0.0.1/live.ts", 1);
        idle();
        assertFalse(player.mediaPlayer.released);
        assertEquals("PlayerGateway.onPlaying(1);", scripts().get(scripts().size() - 1));
    }

    @Test
    public void exoPlaybackReportsToThePageAndTicksItsTime()
    {
        JsExoMediaPlayer player = exo();
        player.exoPlayer.duration = 60000;

        player.play("http://127.0.0.1/live.ts", 1);
        assertTrue(scripts().containsAll(Arrays.asList("PlayerGateway.onBuffering(1,0);", "PlayerGateway.onPlaying(1);",
                "PlayerGateway.onMetadataReady(1);")));
        player.seek(5000);
        idle();
        // onTimeChange(1,5000) is expected only after the main looper's clock is advanced one
        // second, so the time report comes from a timed tick rather than from seek itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(scripts().contains("PlayerGateway.onTimeChange(1,5000);"));
        player.pause();
        idle();
        assertTrue(player.stopped);
        player.resume();
        idle();
        assertFalse(player.stopped);
        player.seek(60000);
        assertTrue(scripts().contains("PlayerGateway.onEnded(1);"));
        assertTrue(player.stopped);

        player.play("/missing/movie.mkv", 1);
        assertTrue(scripts().contains("PlayerGateway.onError(1,\"Not Found\");"));
        player.stop();
        idle();
        assertEquals(View.INVISIBLE, player.playerView.getVisibility());
    }

    @Test
    public void vlcTracksAndMetadataComeBackAsJsonAndSwitch() throws Exception
    {
        JsVlcMediaPlayer player = vlc();
        IMedia.VideoTrack video = new IMedia.VideoTrack();
        video.width = 1280;
        video.height = 720;
        player.mediaPlayer.videoTrack = video;
        player.mediaPlayer.length = 90000;
        player.mediaPlayer.videoTracks = new TrackDescription[] { new TrackDescription(0, "Video") };
        // The -1 "Disable" entries are the off choice in VLC's audio and subtitle lists; audio
        // track 1 is current.
        player.mediaPlayer.audioTracks = new TrackDescription[] { new TrackDescription(-1, "Disable"),
                new TrackDescription(1, "English"), new TrackDescription(2, "French") };
        player.mediaPlayer.audioTrack = 1;
        player.mediaPlayer.spuTracks = new TrackDescription[] { new TrackDescription(-1, "Disable"), new TrackDescription(3, "English") };
        // Even though the media player's current subtitle is 3, the page sees none selected until
        // switchSubtitleTrack is called.
        player.mediaPlayer.spuTrack = 3;

        player.play("http://127.0.0.1/movie.mp4", 1);
        assertTrue(scripts().contains("PlayerGateway.onMetadataReady(1);"));
        assertEquals(1280, player.getVideoWidth());
        assertEquals(720, player.getVideoHeight());
        assertEquals(90000, player.getDurationMS());
        // Ids come back as strings, the language repeats the description, and selected is the
        // number 0 or 1, the shape that selected() relies on.
        assertEquals("[{\"id\":\"0\",\"name\":\"Video\",\"language\":\"Video\",\"selected\":0}]", player.getVideoTracks());
        assertEquals(1, selected(player.getAudioTracks()));
        // subtitles start switched off
        assertEquals(-1, selected(player.getSubtitleTracks()));

        player.switchAudioTrack("2");
        player.switchSubtitleTrack("3");
        idle();
        assertEquals(2, selected(player.getAudioTracks()));
        assertEquals(3, selected(player.getSubtitleTracks()));
        // Switching to an id that is not in the list (9) leaves the earlier choice, 2, selected.
        player.switchAudioTrack("9");
        idle();
        assertEquals(2, selected(player.getAudioTracks()));
    }

    @Test
    public void exoTracksAndMetadataComeBackAsJsonAndSwitch() throws Exception
    {
        JsExoMediaPlayer player = exo();
        TrackGroup video = new TrackGroup(C.TRACK_TYPE_VIDEO, new Format("v1", "HD", null));
        TrackGroup audio = new TrackGroup(C.TRACK_TYPE_AUDIO, new Format("a1", "English", "en"), new Format("a2", null, "fr"));
        TrackGroup text = new TrackGroup(C.TRACK_TYPE_TEXT, new Format("t1", "English", "en"));
        player.exoPlayer.tracks = new Tracks(Arrays.asList(new Tracks.Group(video, new boolean[] { true }),
                new Tracks.Group(audio, new boolean[] { true, false }), new Tracks.Group(text, new boolean[] { true })));
        player.exoPlayer.videoSize = new VideoSize(1280, 720);
        player.exoPlayer.duration = 90000;

        player.play("http://127.0.0.1/movie.mp4", 1);
        assertTrue(scripts().contains("PlayerGateway.onMetadataReady(1);"));
        assertEquals(1280, player.getVideoWidth());
        assertEquals(720, player.getVideoHeight());
        assertEquals(90000, player.getDurationMS());
        // Audio ids are the format's index within its group, as strings, and a format with no
        // label uses its language, "fr", as its name.
        assertEquals("[{\"id\":\"0\",\"name\":\"English\",\"language\":\"en\",\"selected\":1},"
                + "{\"id\":\"1\",\"name\":\"fr\",\"language\":\"fr\",\"selected\":0}]", player.getAudioTracks());
        // subtitles start switched off
        assertEquals(-1, selected(player.getSubtitleTracks()));

        player.switchAudioTrack("1");
        // Exo tracks are switched by the same index strings that the JSON lists.
        player.switchSubtitleTrack("0");
        idle();
        assertEquals(1, selected(player.getAudioTracks()));
        assertEquals(0, selected(player.getSubtitleTracks()));
        // An empty id turns subtitles off, so selected() falls through to -1.
        player.switchSubtitleTrack("");
        idle();
        assertEquals(-1, selected(player.getSubtitleTracks()));
    }

    @Test
    public void vlcDisplayRectUiBackgroundAndVolume()
    {
        JsVlcMediaPlayer player = vlc();
        player.setDisplayRect(10, 20, 300, 200, true);
        idle();
        assertEquals(-800, margins(player.videoLayout)[0]);

        player.play("http://127.0.0.1/live.ts", 1);
        idle();
        assertDisplay(player.videoLayout);
        // 50.9 becomes VLC volume 50, so the fraction is dropped, not rounded.
        player.setSoundLevelRatio(50.9f);
        idle();
        assertEquals(50, player.mediaPlayer.volume);
        player.showPlayerUI(false);
        player.showPlayerBackground(true);
        idle();
        assertEquals(View.GONE, player.videoLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playerBackground).getVisibility());
    }

    @Test
    public void exoDisplayRectUiBackgroundAndVolume()
    {
        JsExoMediaPlayer player = exo();
        player.setDisplayRect(10, 20, 300, 200, true);
        idle();
        assertEquals(-800, margins(player.playerView)[0]);

        player.play("http://127.0.0.1/live.ts", 1);
        idle();
        assertDisplay(player.playerView);
        player.setSoundLevelRatio(50f);
        idle();
        // The same ratio of 50 becomes 0.5 on Exo, which suits Exo's 0 to 1 volume range.
        assertEquals(0.5f, player.exoPlayer.volume, 0.001f);
        player.showPlayerUI(false);
        player.showPlayerBackground(true);
        idle();
        assertEquals(View.GONE, player.playerView.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playerBackground).getVisibility());
    }

    @Test
    public void vlcCastRendererFoundIsListedAndChosen() throws Exception
    {
        JsVlcMediaPlayer player = vlc();
        // With no renderer found the list is an empty string, not "[]".
        assertEquals("", player.getCastDevices());
        RendererItem tv = new RendererItem("tv1", "Living room", "chromecast", "http://127.0.0.1/icon.png", 5);

        player.rendererDiscoverer.addItem(tv);
        // The JSON "name" is the renderer's first constructor argument, "tv1", not the display
        // text "Living room".
        assertEquals("tv1", new JSONArray(player.getCastDevices()).getJSONObject(0).getString("name"));
        assertEquals("chromecast", new JSONArray(player.getCastDevices()).getJSONObject(0).getString("type"));
        // An unknown device name returns false and changes nothing; a listed one returns true and
        // is set as the media player's renderer.
        assertFalse(player.setActiveCastDevice("tv2"));
        assertTrue(player.setActiveCastDevice("tv1"));

        assertEquals(tv, player.mediaPlayer.renderer);
        assertEquals(1, new JSONArray(player.getCastDevices()).getJSONObject(0).getInt("isActive"));
        assertEquals("tv1", player.getCastDeviceName());
        player.stop();
        idle();
        // Stop clears the renderer, so casting ends with playback.
        assertEquals(null, player.mediaPlayer.renderer);
    }

    @Test
    public void vlcRecordingLandsRenamedInRecordings() throws Exception
    {
        // Storage permission is granted first because recordings are written under
        // web().recordingsPath.
        grantStorage();
        JsVlcMediaPlayer player = vlc();
        player.play("http://127.0.0.1/live.ts", 1);
        idle();

        player.startRecording("../outside");
        idle();
        // A name that climbs out with ".." starts no recording, so recordingId stays null.
        assertEquals(null, player.recordingId);
        player.startRecording("rec1");
        idle();
        // While recording, a single file sits in a folder named after the recording id.
        assertEquals(1, new File(web().recordingsPath, "rec1").list().length);
        player.stopRecording();
        idle();

        JSONArray recorded = new JSONArray(web().getRecordedFiles());
        assertEquals(1, recorded.length());
        // Listing renames the finished file, so its path ends with the folder name: "-rec1.ts".
        assertTrue(recorded.getJSONObject(0).getString("path").endsWith("-rec1.ts"));
    }

    /**
     * Calls onAppLoaded after start because that call initializes the players (WebInterfaceTest
     * checks playerInitialized), then returns the PlayerInterface1 bridge cast to the VLC type.
     */
    private JsVlcMediaPlayer vlc()
    {
        start("VLC");
        web().onAppLoaded("{}");
        idle();
        return (JsVlcMediaPlayer) bridge("PlayerInterface1");
    }

    /**
     * Same as vlc() with the stored type EXO; the cast fails if the bridge holds the other player
     * type.
     */
    private JsExoMediaPlayer exo()
    {
        start("EXO");
        web().onAppLoaded("{}");
        idle();
        return (JsExoMediaPlayer) bridge("PlayerInterface1");
    }

    /** The id of the selected track, -1 when none is. */
    private static int selected(String tracksJson) throws Exception
    {
        JSONArray tracks = new JSONArray(tracksJson);
        for (int i = 0; i < tracks.length(); i++)
        {
            // The first entry whose selected is 1 wins; ids are strings in the JSON, so they are
            // parsed before returning.
            if (tracks.getJSONObject(i).getInt("selected") == 1)
            {
                return Integer.parseInt(tracks.getJSONObject(i).getString("id"));
            }
        }
        return -1;
    }

    /**
     * Returns left margin, top margin, width and height in that order; the cast assumes the view
     * sits in a FrameLayout.
     */
    private static int[] margins(View view)
    {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        return new int[] { params.leftMargin, params.topMargin, params.width, params.height };
    }

    private static void assertDisplay(View view)
    {
        assertEquals(View.VISIBLE, view.getVisibility());
        // The rectangles are compared as strings, so a failure shows all four values at once.
        assertEquals(Arrays.toString(new int[] { 10, 20, 300, 200 }), Arrays.toString(margins(view)));
    }
}
