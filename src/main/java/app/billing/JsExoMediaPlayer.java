/*
 * Plays one stream with ExoPlayer inside a PlayerView for a page shown in a WebView. The page
 * calls the @JavascriptInterface methods from its bridge thread, and each method posts its player
 * work to the main looper. ExoPlayer's listener callbacks answer the page through runScript as
 * PlayerGateway calls tagged with playerId. The getters return cached fields that collectMetadata,
 * refreshPosition and seek fill, so the page reads values without touching the player. The
 * activity drives the player's life through the NavigationController methods: initPlayer builds it
 * lazily, stopAndDetach unhooks the view, reattach hooks it back, and releaseResources ends it.
 */
package app.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.logging.LogHelper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ExoPlayer twin of JsVlcMediaPlayer: the page drives it through the same calls and hears
 * back through the same PlayerGateway callbacks. Casting and recording stay VLC's. PlayerTimeTask
 * reports its time every second while it plays.
 */
public class JsExoMediaPlayer implements Player.Listener, NavigationController {

    static private final String TAG = "JSExoMediaPlayer";

    /**
     * Sent as the first argument of every PlayerGateway script, so the page can tell which player
     * a callback comes from.
     */
    public int playerId;
    public Activity activity;
    public WebView webView;
    public PlayerView playerView;
    /**
     * Null until initPlayer builds it, and null again after releaseResources; the lifecycle
     * methods return early while it is null.
     */
    public ExoPlayer exoPlayer = null;
    /**
     * Both handlers post to the main looper, where ExoPlayer and the views are used. timeTask is
     * only ever posted through timerHandler, and stopTimer clears it from there.
     */
    public Handler uiHandler;
    public Handler timerHandler;
    public PlayerTimeTask timeTask;
    /**
     * Milliseconds, cached by refreshPosition and set at once by seek, so getCurrentTimeMS answers
     * without asking the player.
     */
    public long position;
    public long duration;
    /**
     * True while no timer tick is scheduled. startTimer checks it, so a second
     * onIsPlayingChanged(true) does not post timeTask twice.
     */
    public boolean stopped = true;
    /**
     * Reset by each play() call and set by prepareMetadata after the first successful collection.
     * onTracksChanged only resends metadata once it is set.
     */
    public boolean metadataReady = false;
    public int videoWidth;
    public int videoHeight;
    /**
     * Each holds a JSON array from buildTracksJson, or an empty string when the stream has no
     * track of that type.
     */
    public String videoTracks = "";
    public String audioTracks = "";
    public String subtitleTracks = "";
    /**
     * The last rectangle from setDisplayRect. setPlayerSize casts it unchanged to int pixel
     * margins and sizes, and showPlayerView(true) restores it.
     */
    public double displayX;
    public double displayY;
    public double displayWidth;
    public double displayHeight;
    /**
     * True while the view sits at the stored rectangle. setDisplayRect only moves the view while
     * this is set; otherwise the rectangle waits for showPlayerView(true).
     */
    public boolean playerVisible = false;
    public String rootRecordingsPath = null;
    /**
     * Set by stopAndDetach and cleared by reattach, which does nothing unless it is set.
     */
    public boolean detached = false;

    /**
     * Builds no player here. The ExoPlayer is created on the main thread by initPlayer, through
     * preparePlayer or the first play().
     */
    public JsExoMediaPlayer(Activity activity, WebView webView, PlayerView playerView, int playerId) {
        this.activity = activity;
        this.webView = webView;
        this.playerView = playerView;
        this.playerId = playerId;
        this.uiHandler = new Handler(Looper.getMainLooper());
        this.timerHandler = new Handler(Looper.getMainLooper());
        this.timeTask = new PlayerTimeTask(this);
    }

    /// NavigationController interface

    @Override
    public void preparePlayer() {
        initPlayer();
    }

    @Override
    public void setRootRecordingsPath(String path) {
        // Recording stays VLC's; the root is kept as VLC keeps it.
        this.rootRecordingsPath = path;
    }

    /**
     * Hands the kept player back to the view after stopAndDetach. Nothing here restarts playback,
     * which stopAndDetach stopped.
     */
    @Override
    public void reattach() {
        if (!detached || exoPlayer == null) {
            return;
        }
        playerView.setPlayer(exoPlayer);
        detached = false;
    }

    /**
     * The timer is stopped before release so no tick stays queued. The field is then nulled so a
     * later initPlayer builds a fresh player.
     */
    @Override
    public void releaseResources() {
        Log.i(TAG, "releaseResources");
        if (exoPlayer == null) {
            return;
        }
        stopTimer();
        exoPlayer.release();
        exoPlayer = null;
    }

    /**
     * Keeps the ExoPlayer instance but unhooks it from the view, so reattach can reuse it without
     * building a new one.
     */
    @Override
    public void stopAndDetach() {
        Log.i(TAG, "stopAndDeAttach");
        if (exoPlayer == null) {
            return;
        }
        stopTimer();
        exoPlayer.stop();
        playerView.setPlayer(null);
        detached = true;
    }

    /// Player.Listener interface

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // BUFFERING reports ExoPlayer's buffered share of the media, from 0 to 100. READY arrives
        // again after each buffering and seek, so prepareMetadata must not announce more than once
        // per play().
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                runScript("PlayerGateway.onBuffering(" + playerId + "," + exoPlayer.getBufferedPercentage() + ");");
                break;
            case Player.STATE_READY:
                prepareMetadata();
                break;
            // ENDED stops the ticks and tells the page. onIsPlayingChanged(false) also calls
            // stopTimer; running it twice has no further effect.
            case Player.STATE_ENDED:
                stopTimer();
                runScript("PlayerGateway.onEnded(" + playerId + ");");
                break;
            default:
                break;
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // The timer runs only while ExoPlayer is actually playing, so pausing, buffering or ending
        // stops the ticks. Playing again restarts them through the stopped guard.
        if (isPlaying) {
            runScript("PlayerGateway.onPlaying(" + playerId + ");");
            startTimer();
        } else {
            stopTimer();
        }
    }

    /**
     * Every playback error reaches the page as the same "Not Found" text; the exception message
     * only goes to the log.
     */
    @Override
    public void onPlayerError(PlaybackException error) {
        Log.i(TAG, "EncounteredError " + error.getMessage());
        stopTimer();
        runScript("PlayerGateway.onError(" + playerId + ",\"Not Found\");");
    }

    /**
     * Before the first metadata of a play() this does nothing, which leaves the first announcement
     * to prepareMetadata on READY.
     */
    @Override
    public void onTracksChanged(Tracks tracks) {
        // As VLC's stream changes, a change after the first metadata sends it again.
        if (metadataReady && collectMetadata()) {
            runScript("PlayerGateway.onMetadataReady(" + playerId + ");");
        }
    }

    /// Public Calls from web gateway

    @JavascriptInterface
    public void play(String url, int playerId) {
        // Cleared before the post, so the next READY for the new stream switches subtitles off and
        // announces metadata again.
        metadataReady = false;
        uiHandler.post(() -> {
            try {
                initPlayer();
                // A blank url still builds the player but loads nothing, so whatever was already
                // loaded stays as it was.
                if (url == null || url.trim().length() == 0) {
                    return;
                }
                Log.i(TAG, "Play url=" + url);
                playerView.setPlayer(exoPlayer);
                showPlayerView(true);
                // setMediaItem replaces any previous item, so a play() with a new url while
                // another stream plays switches streams.
                exoPlayer.setMediaItem(MediaItem.fromUri(url.trim()));
                exoPlayer.prepare();
                exoPlayer.play();
            } catch (Exception ex) {
                LogHelper.logError(ex, "Error in playInternal. Error=", TAG);
            }
        });
    }

    /**
     * ExoPlayer keeps the position while paused. The resulting onIsPlayingChanged(false) stops the
     * timer.
     */
    @JavascriptInterface
    public void pause() {
        uiHandler.post(() -> {
            try {
                exoPlayer.pause();
            } catch (Exception ex) {
                LogHelper.logError(ex, "Error in pauseInternal. Error=", TAG);
            }
        });
    }

    @JavascriptInterface
    public void resume() {
        uiHandler.post(() -> {
            try {
                exoPlayer.play();
            } catch (Exception ex) {
                LogHelper.logError(ex, "Error in resumeInternal. Error=", TAG);
            }
        });
    }

    /**
     * Hides the view off screen but keeps the player built, unlike releaseResources, so a later
     * play() needs no rebuild.
     */
    @JavascriptInterface
    public void stop() {
        uiHandler.post(() -> {
            try {
                Log.i(TAG, "stopInternal [" + playerId + "]");
                stopTimer();
                exoPlayer.stop();
                showPlayerView(false);
            } catch (Exception ex) {
                LogHelper.logError(ex, "Error in stopInternal. Error=", TAG);
            }
        });
    }

    /**
     * position is set at once, so getCurrentTimeMS shows the target before the next refresh; the
     * seek itself runs on the main thread.
     */
    @JavascriptInterface
    public void seek(int timeMs) {
        position = timeMs;
        uiHandler.post(() -> {
            try {
                exoPlayer.seekTo(timeMs);
            } catch (Exception ex) {
                LogHelper.logError(ex, "Error in seekInternal. Error=", TAG);
            }
        });
    }

    /**
     * These getters read only cached fields. They run on the bridge thread and never call
     * ExoPlayer, which is used on the main looper.
     */
    @JavascriptInterface
    public int getVideoWidth() {
        return videoWidth;
    }

    @JavascriptInterface
    public int getVideoHeight() {
        return videoHeight;
    }

    @JavascriptInterface
    public long getDurationMS() {
        return duration;
    }

    @JavascriptInterface
    public long getCurrentTimeMS() {
        return position;
    }

    @JavascriptInterface
    public String getVideoTracks() {
        return videoTracks;
    }

    @JavascriptInterface
    public String getAudioTracks() {
        return audioTracks;
    }

    @JavascriptInterface
    public String getSubtitleTracks() {
        return subtitleTracks;
    }

    /**
     * The id is one from getAudioTracks. selectTrack runs on the main thread because it reads and
     * changes ExoPlayer's track selection.
     */
    @JavascriptInterface
    public void switchAudioTrack(String trackID) {
        uiHandler.post(() -> selectTrack(C.TRACK_TYPE_AUDIO, trackID));
    }

    /**
     * A blank or null id switches subtitles off.
     */
    @JavascriptInterface
    public void switchSubtitleTrack(String trackID) {
        uiHandler.post(() -> selectTrack(C.TRACK_TYPE_TEXT, trackID));
    }

    /**
     * For example, a ratio of 50 sets the volume to 0.5.
     */
    @JavascriptInterface
    public void setSoundLevelRatio(float ratio) {
        uiHandler.post(() -> {
            try {
                // The page's level runs from 0 to 100, ExoPlayer's volume from 0 to 1.
                exoPlayer.setVolume(ratio / 100f);
            } catch (Exception ex) {
                LogHelper.logError(ex, "Error in setSoundLevelRatioInternal. Error=", TAG);
            }
        });
    }

    /**
     * The rectangle is stored at once, on the calling thread. It is applied on the main thread
     * only while the view is shown.
     */
    @JavascriptInterface
    public void setDisplayRect(double xRatio, double yRatio, double widthRatio, double heightRatio, boolean startVideo) {
        displayX = xRatio;
        displayY = yRatio;
        displayWidth = widthRatio;
        displayHeight = heightRatio;
        uiHandler.post(() -> {
            if (playerVisible) {
                setPlayerSize(xRatio, yRatio, widthRatio, heightRatio);
            }
        });
    }

    /**
     * Switches between VISIBLE and GONE without moving the view or changing playerVisible.
     * showPlayerView instead parks the view off screen as INVISIBLE.
     */
    @JavascriptInterface
    public void showPlayerUI(boolean visible) {
        uiHandler.post(() -> playerView.setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    /**
     * Only an activity that implements PlaybackController can change the background; with any
     * other activity the call does nothing.
     */
    @JavascriptInterface
    public void showPlayerBackground(boolean visible) {
        uiHandler.post(() -> {
            if (activity instanceof PlaybackController) {
                ((PlaybackController) activity).showPlayerBackground(visible);
            }
        });
    }

    /// Helpers

    public final void runScript(final String script) {
        // Every page notification goes through here. It is posted to the main looper because the
        // WebView is called there, and the null callback drops the script's return value.
        uiHandler.post(() -> {
            try {
                if (webView != null) {
                    webView.evaluateJavascript(script, null);
                }
            } catch (Exception ex) {
                LogHelper.logError(ex, "Error in executeJSFunction ", TAG);
            }
        });
    }

    /**
     * Reads ExoPlayer directly, so it runs on the main thread. While the player is null, the last
     * cached values stay.
     */
    public final void refreshPosition() {
        if (exoPlayer != null) {
            position = exoPlayer.getCurrentPosition();
            // ExoPlayer reports C.TIME_UNSET, a negative value, while the duration is unknown;
            // clamping turns that into 0.
            duration = Math.max(0, exoPlayer.getDuration());
        }
    }

    /**
     * The first tick runs as soon as the main looper reaches it.
     */
    public final void startTimer() {
        if (stopped) {
            stopped = false;
            timerHandler.post(timeTask);
        }
    }

    public final void stopTimer() {
        stopped = true;
        timerHandler.removeCallbacks(timeTask);
    }

    /**
     * Builds the player once, and later calls return at once. It turns off PlayerView's built-in
     * controls and parks the view off screen until play() shows it.
     */
    public final void initPlayer() {
        if (exoPlayer != null) {
            return;
        }
        Log.i(TAG, "initPlayer");
        exoPlayer = new ExoPlayer.Builder(activity).build();
        exoPlayer.addListener(this);
        playerView.setUseController(false);
        playerView.setPlayer(exoPlayer);
        showPlayerView(false);
    }

    /**
     * Subtitles are switched off with the first metadata of each play() call, which also sends
     * onMetadataReady once.
     */
    public final void prepareMetadata() {
        if (!metadataReady) {
            selectTrack(C.TRACK_TYPE_TEXT, null);
        }
        // If collectMetadata fails, metadataReady stays false, so the next READY switches
        // subtitles off again and retries the announcement.
        if (collectMetadata() && !metadataReady) {
            runScript("PlayerGateway.onMetadataReady(" + playerId + ");");
            metadataReady = true;
        }
    }

    /**
     * Refreshes every cached value the getters return. Any exception, a null player included, is
     * logged and returned as false, so no announcement is made.
     */
    public final boolean collectMetadata() {
        try {
            // Both values are 0 until ExoPlayer knows the video size, and they stay 0 for streams
            // without video.
            videoWidth = exoPlayer.getVideoSize().width;
            videoHeight = exoPlayer.getVideoSize().height;
            refreshPosition();
            videoTracks = buildTracksJson(C.TRACK_TYPE_VIDEO);
            audioTracks = buildTracksJson(C.TRACK_TYPE_AUDIO);
            subtitleTracks = buildTracksJson(C.TRACK_TYPE_TEXT);
            return true;
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in collectMetadata. Error=", TAG);
            return false;
        }
    }

    /**
     * Track ids count the tracks of one type across their groups: "0", "1", ... An empty string,
     * not "[]", means no tracks.
     */
    public final String buildTracksJson(int trackType) throws JSONException {
        JSONArray jsonOuter = new JSONArray();
        for (Tracks.Group group : exoPlayer.getCurrentTracks().getGroups()) {
            if (group.getType() != trackType) {
                continue;
            }
            for (int i = 0; i < group.length; i++) {
                Format format = group.getTrackFormat(i);
                JSONObject jsonItem = new JSONObject();
                // Example: two audio groups, the first with two tracks and the second with one,
                // give the ids "0", "1" and "2".
                jsonItem.put("id", Integer.toString(jsonOuter.length()));
                // The name falls back to the language when the track has no label. If both are
                // null, JSONObject.put removes the key instead of writing null.
                jsonItem.put("name", format.label != null ? format.label : format.language);
                jsonItem.put("language", format.language);
                // selected is written as 1 or 0, not as a boolean.
                jsonItem.put("selected", group.isTrackSelected(i) ? 1 : 0);
                jsonOuter.put(jsonItem);
            }
        }
        return jsonOuter.length() == 0 ? "" : jsonOuter.toString();
    }

    /**
     * Selects the track with the id of buildTracksJson; a null or blank id switches the type off.
     */
    public final void selectTrack(int trackType, String trackID) {
        // Runs on the main thread. A bad id, including a non-number, is logged and leaves the
        // selection unchanged.
        try {
            TrackSelectionParameters.Builder builder = exoPlayer.getTrackSelectionParameters().buildUpon();
            if (trackID == null || trackID.trim().length() == 0) {
                // Disabling the type hides all its tracks. A later valid id enables the type again
                // below.
                exoPlayer.setTrackSelectionParameters(builder.setTrackTypeDisabled(trackType, true).build());
                return;
            }
            int index = Integer.parseInt(trackID.trim());
            // Walks the groups of the type in the same order as buildTracksJson. Example: id "2"
            // with groups of 2 and 1 tracks skips the first group (2 - 2 = 0) and picks track 0 of
            // the second.
            for (Tracks.Group group : exoPlayer.getCurrentTracks().getGroups()) {
                if (group.getType() != trackType) {
                    continue;
                }
                if (index < group.length) {
                    builder.setTrackTypeDisabled(trackType, false);
                    // The override replaces any earlier override for this type, so only one track
                    // of the type is forced at a time.
                    builder.setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), index));
                    exoPlayer.setTrackSelectionParameters(builder.build());
                    return;
                }
                index -= group.length;
            }
            // An id at or past the total count of tracks of the type runs through all groups and
            // is only logged.
            Log.i(TAG, "selectTrack trackID=" + trackID + " not found");
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in selectTrack. Error=", TAG);
        }
    }

    /**
     * Casts the double arguments to int pixels, dropping any fraction. The cast assumes a
     * FrameLayout parent; any other parent ends in the logged exception.
     */
    public final void setPlayerSize(double xMargin, double yMargin, double width, double height) {
        try {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playerView.getLayoutParams();
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.width = (int) width;
            params.height = (int) height;
            params.leftMargin = (int) xMargin;
            params.topMargin = (int) yMargin;
            playerView.setLayoutParams(params);
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in setPlayerSize. Error=", TAG);
        }
    }

    public final void showPlayerView(boolean visible) {
        // Hidden as VLC's view is: off screen and INVISIBLE, keeping the stored display rect.
        if (visible) {
            setPlayerSize(displayX, displayY, displayWidth, displayHeight);
            playerView.setVisibility(View.VISIBLE);
        } else {
            // Parks the view at x -800 with a 20 by 20 size, past the left edge, without touching
            // the stored display fields.
            setPlayerSize(-800, 0, 20, 20);
            playerView.setVisibility(View.INVISIBLE);
        }
        // With playerVisible false, setDisplayRect stores new rectangles without moving the view
        // until the next showPlayerView(true).
        playerVisible = visible;
    }
}
