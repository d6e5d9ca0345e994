/*
 * Connects a WebView page to a LibVLC player that draws into a native video layout, and handles
 * playback, track choice, casting and recording. The page calls the JavascriptInterface methods,
 * which Android runs off the UI thread; most of them post their work through mainHandler so the
 * player and views are touched on the main thread. Player events arrive in onEvent, which updates
 * cached fields such as time, size and tracks and reports back through PlayerGateway calls built
 * by executeJavascript. initPlayer must create libVlc and mediaPlayer before anything else uses
 * them; play does this itself. A renderer discoverer fills castDevices, and every access to that
 * list except findCastDeviceIndex takes a lock on the list.
 */
package app.billing;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.logging.LogHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.RendererDiscoverer;
import org.videolan.libvlc.RendererItem;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

public class JsVlcMediaPlayer implements MediaPlayer.EventListener, NavigationController {

    static private final String TAG = "JSVLCMediaPlayer";

    public int playerId;
    public Activity activity;
    public WebView webView;
    public Handler mainHandler;
    public LibVLC libVlc = null;
    public MediaPlayer mediaPlayer = null;
    public VLCVideoLayout videoLayout = null;
    /**
     * Reset to false by play and set true by prepareMetadata after the first onMetadataReady;
     * notifyMetadataIfReady does nothing while it is false.
     */
    public boolean metadataReady = false;
    /**
     * Name of the renderer the player is sent to, or null when playing on the device; onEvent
     * reads it to choose the error message.
     */
    public String castDeviceName;
    public RendererDiscoverer rendererDiscoverer;
    /**
     * Created in the constructor so the synchronized blocks never lock on null; entries are owned
     * here and released when replaced or removed.
     */
    public ArrayList<RendererItem> castDevices;
    public int videoWidth;
    public int videoHeight;
    /**
     * Filled by collectMetadata; a negative duration from the media is stored as 0.
     */
    public long durationMS;
    /**
     * Updated by TimeChanged events and set ahead of time by seek.
     */
    public long currentTimeMS;
    /**
     * Rebuilt by collectMetadata on each call, holding only entries whose id is zero or more.
     */
    public ArrayList<MediaPlayer.TrackDescription> videoTracks;
    public ArrayList<MediaPlayer.TrackDescription> audioTracks;
    public ArrayList<MediaPlayer.TrackDescription> subtitleTracks;
    /**
     * Set by each Buffering event; the next TimeChanged clears it and sends onPlaying once.
     */
    public boolean buffering = false;
    /**
     * Decimal string of the selected audio track id, or null when the player reports a negative
     * id.
     */
    public String audioTrackId = null;
    public String subtitleTrackId = null;
    /**
     * Stored by setDisplayRect and applied by showPlayerView(true); setPlayerSize truncates them
     * to whole pixels.
     */
    public double displayX;
    public double displayY;
    public double displayWidth;
    public double displayHeight;
    /**
     * Tracks whether showPlayerView last made the layout visible; setDisplayRect applies sizes
     * only while it is true.
     */
    public boolean playerVisible = false;
    public boolean viewAttached = false;
    /**
     * Non-null while a recording is running, so stopRecordingInternal knows whether to call
     * record(null).
     */
    public String recordingId = null;
    public String rootRecordingsPath = null;
    public boolean playerInitialized = false;
    /**
     * Set by stopAndDetach and cleared by reattach, which acts only while it is true.
     */
    public boolean detached = false;

    /**
     * Keeps references only; the LibVLC objects are built later by initPlayer.
     */
    public JsVlcMediaPlayer(Activity activity, WebView webView, VLCVideoLayout videoLayout, int playerId) {
        this.activity = activity;
        this.webView = webView;
        this.videoLayout = videoLayout;
        this.playerId = playerId;
        // Bound to the main looper, so posted tasks run on the UI thread whatever thread posts
        // them.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.castDevices = new ArrayList<>();
    }

    /// NavigationController interface

    @Override
    public void preparePlayer() {
        // initPlayer returns at once while the player exists, so repeated calls are harmless.
        initPlayer();
    }

    @Override
    public void setRootRecordingsPath(String path) {
        try {
            // Stores the root folder for startRecording. While it is null or blank, recording
            // attempts abort.
            this.rootRecordingsPath = path;
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in setRootRecordingsPath. Error=", TAG);
        }
    }

    @Override
    public void reattach() {
        // Acts only after stopAndDetach has set detached and the player exists. It reattaches the
        // view and restarts the discovery that stopAndDetach stopped.
        if (!detached) {
            return;
        }
        if (!playerInitialized || mediaPlayer == null) {
            return;
        }
        attachViews(true);
        startDiscoverer();
        detached = false;
    }

    @Override
    public void releaseResources() {
        // The cast renderer is cleared while mediaPlayer is still live. The discoverer, player and
        // LibVLC are then released in that order and dropped, so a later play builds them anew.
        Log.i(TAG, "releaseResources");
        if (!playerInitialized || mediaPlayer == null) {
            return;
        }
        setActiveCastDevice(null);
        if (rendererDiscoverer != null) {
            rendererDiscoverer.release();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (libVlc != null) {
            libVlc.release();
        }
        rendererDiscoverer = null;
        mediaPlayer = null;
        libVlc = null;
        viewAttached = false;
        playerInitialized = false;
    }

    @Override
    public void stopAndDetach() {
        // Stops playback, clears the cast renderer, detaches the view and stops discovery. It
        // marks detached so that reattach can undo this.
        Log.i(TAG, "stopAndDeAttach");
        if (!playerInitialized || mediaPlayer == null) {
            return;
        }
        setActiveCastDevice(null);
        mediaPlayer.stop();
        attachViews(false);
        stopDiscoverer();
        detached = true;
    }

    /// MediaPlayer.EventListener Interface

    @Override
    public void onEvent(MediaPlayer.Event event) {
        // Each branch either logs or forwards a state change to the page; JavaScript calls go
        // through executeJavascript, so they are posted rather than run inline.
        switch (event.type) {
            case MediaPlayer.Event.MediaChanged:
                Log.i(TAG, "MediaChanged");
                break;
            case MediaPlayer.Event.Opening:
                Log.i(TAG, "Opening");
                break;
            case MediaPlayer.Event.ESAdded:
                Log.i(TAG, "ESAdded Type=" + event.getEsChangedType() + " ID=" + event.getEsChangedID());
                // Stream additions and removals refresh metadata only after it was first reported;
                // before that notifyMetadataIfReady returns at once.
                notifyMetadataIfReady();
                break;
            case MediaPlayer.Event.ESDeleted:
                notifyMetadataIfReady();
                break;
            case MediaPlayer.Event.ESSelected: {
                String trackType;
                // Maps the track type 0, 1 or 2 to a label for the log; any other type returns
                // from onEvent without logging.
                switch (event.getEsChangedType()) {
                    case 0:
                        trackType = "Audio";
                        break;
                    case 1:
                        trackType = "Video";
                        break;
                    case 2:
                        trackType = "Text";
                        break;
                    default:
                        return;
                }
                Log.i(TAG, "ESSelected " + trackType + " TrackID=" + event.getEsChangedID());
                break;
            }
            case MediaPlayer.Event.PausableChanged:
                Log.i(TAG, "PausableChanged Type=" + String.valueOf(event.getPausable()));
                notifyMetadataIfReady();
                break;
            case MediaPlayer.Event.SeekableChanged:
                Log.i(TAG, "SeekableChanged Type=" + String.valueOf(event.getSeekable()));
                notifyMetadataIfReady();
                break;
            case MediaPlayer.Event.TimeChanged:
                currentTimeMS = event.getTimeChanged();
                // Passes the position in milliseconds, e.g. PlayerGateway.onTimeChange(3,15000);
                executeJavascript("PlayerGateway.onTimeChange(" + playerId + "," + currentTimeMS + ");");
                // The first time change after buffering shows playback has moved again, so
                // onPlaying is sent once and the flag is cleared to stop repeats.
                if (buffering) {
                    buffering = false;
                    executeJavascript("PlayerGateway.onPlaying(" + playerId + ");");
                }
                break;
            case MediaPlayer.Event.Buffering:
                // The buffering value is floored before it is sent, e.g. 47.8 becomes 47.
                int buff = (int) Math.floor(event.getBuffering());
                buffering = true;
                executeJavascript("PlayerGateway.onBuffering(" + playerId + "," + buff + ");");
                break;
            case MediaPlayer.Event.Playing: {
                Log.i(TAG, "Playing");
                // Metadata is collected first, but onPlaying is sent whether or not that
                // succeeded.
                prepareMetadata();
                executeJavascript("PlayerGateway.onPlaying(" + playerId + ");");
                break;
            }
            case MediaPlayer.Event.Paused:
                Log.i(TAG, "Paused");
                break;
            case MediaPlayer.Event.Stopped:
                Log.i(TAG, "Stopped");
                break;
            case MediaPlayer.Event.EndReached:
                executeJavascript("PlayerGateway.onEnded(" + playerId + ");");
                break;
            case MediaPlayer.Event.EncounteredError: {
                Log.i(TAG, "EncounteredError");
                String msg = "Not Found";
                // Chooses "Cast Error" when a renderer name with non-blank text is set, e.g. "TV";
                // a null or all-space name gives "Not Found".
                if (castDeviceName != null && castDeviceName.trim().length() > 0) {
                    msg = "Cast Error";
                }
                // The message is one of two fixed literals, so the quoted argument built here
                // holds no characters needing escape.
                executeJavascript("PlayerGateway.onError(" + playerId + ",\"" + msg + "\");");
                break;
            }
            case MediaPlayer.Event.RecordChanged:
                Log.i(TAG, "RecordChanged ");
                break;
            case MediaPlayer.Event.Vout:
                Log.i(TAG, "Vout " + event.getVoutCount());
                // When video outputs appear, metadata is collected again; if Playing came before
                // the video track existed, this is when width, height and tracks first become
                // available.
                if (event.getVoutCount() > 0) {
                    if (prepareMetadata()) {
                        executeJavascript("PlayerGateway.onPlaying(" + playerId + ");");
                    }
                }
                break;
        }
    }

    /// Public Calls from web gateway

    @JavascriptInterface
    public void play(String url, int playerId) {
        // These resets run on the calling thread before the post, so getters see the cleared state
        // at once.
        metadataReady = false;
        buffering = false;
        recordingId = null;
        if (mainHandler == null) {
            return;
        }
        try {
            mainHandler.post(() -> {
                try {
                    // The player is created even for a blank url, so a blank call only prepares it
                    // and returns.
                    initPlayer();
                    if (url == null || url.trim().length() == 0) {
                        return;
                    }
                    // Views are attached and shown with the stored display rectangle before media
                    // is set.
                    attachViews(true);
                    showPlayerView(true);
                    // Discovery is restarted when stopDiscoverer or releaseResources left it
                    // released or null.
                    if (rendererDiscoverer == null || rendererDiscoverer.isReleased()) {
                        startDiscoverer();
                    }
                    Log.i(TAG, "Play url=" + url);
                    boolean forceHWdecoder = isForceHwAcceleration();
                    Log.i(TAG, "forceHWAcceleration=" + forceHWdecoder);
                    Media media;
                    if (url.toLowerCase().trim().startsWith("http") || url.toLowerCase().trim().startsWith("://")) {
                        Uri uri = Uri.parse(url);
                        media = new Media(libVlc, uri);
                        // Hardware decoding is on in both branches; the second argument comes from
                        // the forceHwAcceleration setting.
                        media.setHWDecoderEnabled(true, forceHWdecoder);
                    } else {
                        //file path
                        media = new Media(libVlc, url);
                        media.setHWDecoderEnabled(true, forceHWdecoder);
                    }
                    mediaPlayer.setMedia(media);
                    // The player holds its own reference to the media under libVLC reference
                    // counting, so this local one is dropped right away.
                    media.release();
                    mediaPlayer.play();
                } catch (Exception ex) {
                    LogHelper.logError(ex, "Error in playInternal. Error=", TAG);
                }
            });
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in play. Error=", TAG);
        }
    }

    @JavascriptInterface
    public void pause() {
        if (mainHandler == null) {
            return;
        }
        try {
            mainHandler.post(() -> {
                try {
                    // If the player was never created, the null access throws and is only logged.
                    mediaPlayer.pause();
                } catch (Exception ex) {
                    LogHelper.logError(ex, "Error in pauseInternal. Error=", TAG);
                }
            });
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in pause. Error=", TAG);
        }
    }

    @JavascriptInterface
    public void resume() {
        if (mainHandler == null) {
            return;
        }
        try {
            mainHandler.post(() -> {
                try {
                    // play on a paused player continues from the current position.
                    mediaPlayer.play();
                } catch (Exception ex) {
                    LogHelper.logError(ex, "Error in resumeInternal. Error=", TAG);
                }
            });
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in resume. Error=", TAG);
        }
    }

    @JavascriptInterface
    public void stop() {
        if (mainHandler == null) {
            return;
        }
        try {
            mainHandler.post(() -> {
                try {
                    Log.i(TAG, "stopInternal [" + playerId + "]");
                    // Recording stops before playback so the recorder is closed first.
                    stopRecordingInternal();
                    // The renderer is kept only when the castKeepConnected setting is true;
                    // otherwise playback returns to the device.
                    if (!isCastKeepConnected()) {
                        setActiveCastDevice(null);
                    }
                    mediaPlayer.stop();
                    // Views stay attached and the player stays alive; the layout is only moved
                    // off-screen and hidden.
                    showPlayerView(false);
                } catch (Exception ex) {
                    LogHelper.logError(ex, "Error in stopInternal. Error=", TAG);
                }
            });
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in stop. Error=", TAG);
        }
    }

    @JavascriptInterface
    public void seek(int timeMs) {
        // Stored on the calling thread so getCurrentTimeMS returns the target before the next
        // TimeChanged event arrives.
        currentTimeMS = timeMs;
        if (mainHandler == null) {
            return;
        }
        try {
            mainHandler.post(() -> {
                try {
                    mediaPlayer.setTime(timeMs);
                } catch (Exception ex) {
                    LogHelper.logError(ex, "Error in seekInternal. Error=", TAG);
                }
            });
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in seek. Error=", TAG);
        }
    }

    @JavascriptInterface
    public int getVideoWidth() {
        // Getters such as this read cached fields on the calling thread without posting; they show
        // 0 until collectMetadata succeeds.
        return videoWidth;
    }

    @JavascriptInterface
    public int getVideoHeight() {
        return videoHeight;
    }

    @JavascriptInterface
    public long getDurationMS() {
        return durationMS;
    }

    @JavascriptInterface
    public long getCurrentTimeMS() {
        return currentTimeMS;
    }

    @JavascriptInterface
    public String getVideoTracks() {
        // Returns an empty string rather than an empty JSON array when there are no tracks; no
        // selected id is passed, so every entry has selected 0.
        if (videoTracks == null || videoTracks.size() == 0) {
            return "";
        }
        //"id,name,language,selected"
        return buildTracksJson(videoTracks, null);
    }

    @JavascriptInterface
    public String getAudioTracks() {
        if (audioTracks == null || audioTracks.size() == 0) {
            return "";
        }
        // audioTrackId marks the entry whose id string equals it as selected.
        return buildTracksJson(audioTracks, audioTrackId);
    }

    @JavascriptInterface
    public String getSubtitleTracks() {
        if (subtitleTracks == null || subtitleTracks.size() == 0) {
            return "";
        }
        return buildTracksJson(subtitleTracks, subtitleTrackId);
    }

    @JavascriptInterface
    public void switchAudioTrack(String trackID) {
        if (mainHandler == null) {
            return;
        }
        try {
            mainHandler.post(() -> {
                try {
                    // A null or blank id is ignored here, while a blank subtitle id disables
                    // subtitles.
                    if (trackID == null || trackID.trim().length() == 0) {
                        return;
                    }
                    // A non-numeric id throws NumberFormatException, which the catch below logs.
                    boolean ok = mediaPlayer.setAudioTrack(Integer.parseInt(trackID));
                    if (ok) {
                        // The stored id changes only when the player accepts the track.
                        audioTrackId = trackID;
                    }
                    Log.i(TAG, "switchAudioTrackInternal trackID=" + trackID + " result=" + ok);
                } catch (Exception ex) {
                    LogHelper.logError(ex, "Error in switchAudioTrackInternal. Error=", TAG);
                }
            });
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in switchAudioTrack. Error=", TAG);
        }
    }

    @JavascriptInterface
    public void switchSubtitleTrack(String trackID) {
        if (mainHandler == null) {
            return;
        }
        try {
            mainHandler.post(() -> {
                // The whole switch, parsing included, runs on the main thread inside
                // setSubtitleTrackInternal, which catches its own errors.
                setSubtitleTrackInternal(trackID);
            });
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in switchSubtitleTrack. Error=", TAG);
        }
    }

    @JavascriptInterface
    public String getCastDevices() {
        // Locking the list keeps the JSON consistent with concurrent add and remove events.
        synchronized (castDevices) {
            if (castDevices == null || castDevices.size() == 0) {
                return "";
            }
            return buildCastDevicesJson(castDevices, castDeviceName);
        }
    }

    @JavascriptInterface
    public String getCastDeviceName() {
        return castDeviceName;
    }

    /**
     * Runs on the caller's thread, not posted, and is also called from stop, releaseResources and
     * stopAndDetach on the main thread. Returns false when nothing changes: no player yet, the same
     * device as now, or an id not in castDevices. A null or blank id clears the renderer and
     * returns true, unless castDeviceName is already equal to it.
     */
    @JavascriptInterface
    public boolean setActiveCastDevice(String deviceId) {
        Log.i(TAG, "setCastDevice " + deviceId);
        try {
            if (mediaPlayer == null) {
                return false;
            }
            if (Objects.equals(deviceId, castDeviceName)) {
                return false;
            }
            if (deviceId == null || deviceId.trim().length() == 0) {
                castDeviceName = null;
                mediaPlayer.setRenderer(null);
                return true;
            }
            // The lookup compares against each item's name; the returned item stays owned by
            // castDevices.
            RendererItem item = findCastDevice(deviceId);
            if (item == null) {
                return false;
            }
            mediaPlayer.setRenderer(item);
            castDeviceName = deviceId;
            Log.i(TAG, "renderer set to " + deviceId);
            return true;
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in setActiveCastDevice. Error=", TAG);
            return false;
        }
    }

    @JavascriptInterface
    public void refreshCastDevices() {
        Log.i(TAG, "refreshCastDevices");
        try {
            // Recreates the discoverer on the main thread, where the player uses it. castDevices is
            // not cleared here; entries leave only through ItemDeleted events or replacement.
            mainHandler.post(() -> {
                stopDiscoverer();
                startDiscoverer();
            });
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in refreshCastDevices. Error=", TAG);
        }
    }

    @JavascriptInterface
    public void setSoundLevelRatio(float ratio) {
        try {
            if (mainHandler == null) {
                return;
            }
            mainHandler.post(() -> {
                try {
                    // The float is cast to int before it is passed to setVolume.
                    mediaPlayer.setVolume((int) ratio);
                } catch (Exception ex) {
                    LogHelper.logError(ex, "Error in setSoundLevelRatioInternal. Error=", TAG);
                }
            });
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in setSoundLevelRatio. Error=", TAG);
        }
    }

    @JavascriptInterface
    public void setDisplayRect(double xRatio, double yRatio, double widthRatio, double heightRatio, boolean startVideo) {
        // Stored before the post so a later showPlayerView(true) uses them even when this call is
        // skipped because the player is hidden.
        displayX = xRatio;
        displayY = yRatio;
        displayWidth = widthRatio;
        displayHeight = heightRatio;
        try {
            if (mainHandler == null) {
                return;
            }
            mainHandler.post(() -> {
                Log.i(TAG, "setDisplayRectInternal [" + playerId + "] " + xRatio + "," + yRatio + "," + widthRatio + "," + heightRatio);
                if (!playerVisible) {
                    Log.i(TAG, "setDisplayRectInternal [" + playerId + "] aborted");
                    return;
                }
                setPlayerSize(xRatio, yRatio, widthRatio, heightRatio);
                // Scale settings are reapplied so the video refits the new layout size.
                applyVideoScale();
            });
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in setDisplayRect. Error=", TAG);
        }
    }

    /// Run JavaScript in the WebView on the main thread
    public final void executeJavascript(final String jsFunction) {
        try {
            if (mainHandler == null) {
                return;
            }
            // evaluateJavascript has to run on the WebView's UI thread, so the call is posted; its
            // result callback is null.
            mainHandler.post(() -> {
                try {
                    if (webView != null) {
                        webView.evaluateJavascript(jsFunction, null);
                    }
                } catch (Exception ex) {
                    LogHelper.logError(ex, "Error in executeJSFunction ", TAG);
                }
            });
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in executeJSFunctionOnMainThread ", TAG);
        }
    }

    public final void setPlayerSize(double xMarginRatio, double yMarginRatio, double widthRatio, double heightRatio) {
        try {
            Log.i(TAG, "setPlayerSize [" + playerId + "] " + xMarginRatio + "," + yMarginRatio + "," + widthRatio + "," + heightRatio);
            // Assumes the layout's parent is a FrameLayout; another parent type fails the cast and
            // the catch logs it.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoLayout.getLayoutParams();
            // Top-left gravity makes the margins act as an offset from the parent's top-left
            // corner.
            params.gravity = Gravity.TOP | Gravity.LEFT;
            // Values are truncated to whole pixels, e.g. 640.9 becomes 640.
            params.width = (int) widthRatio;
            params.height = (int) heightRatio;
            params.leftMargin = (int) xMarginRatio;
            params.topMargin = (int) yMarginRatio;
            videoLayout.setLayoutParams(params);
            videoLayout.invalidate();
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in setPlayerSize. Error=", TAG);
        }
    }

    /// Helpers

    public final void stopRecordingInternal() {
        try {
            Log.i(TAG, "stopRecordingInternal");
            // With no recording running, nothing is sent to the player; the id is cleared before
            // the call so an exception still leaves it cleared.
            if (recordingId != null) {
                recordingId = null;
                mediaPlayer.record(null);
            }
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in stopRecordingInternal. Error=", TAG);
        }
    }

    /**
     * Runs only after prepareMetadata has reported once; it refreshes the cached metadata and
     * tells the page again, returning false if collecting fails.
     */
    public final boolean notifyMetadataIfReady() {
        if (!metadataReady) {
            return false;
        }
        boolean ok = collectMetadata();
        if (!ok) {
            return false;
        }
        executeJavascript("PlayerGateway.onMetadataReady(" + playerId + ");");
        return true;
    }

    public final boolean prepareMetadata() {
        boolean ok = collectMetadata();
        if (!ok) {
            return false;
        }
        // Subtitles are switched off on each successful prepare, so a Playing or Vout event resets
        // any chosen subtitle track.
        setSubtitleTrackInternal(null);
        applyVideoScale();
        // The first success sends onMetadataReady; later changes are reported through
        // notifyMetadataIfReady.
        if (!metadataReady) {
            executeJavascript("PlayerGateway.onMetadataReady(" + playerId + ");");
            metadataReady = true;
        }
        return true;
    }

    public final boolean collectMetadata() {
        try {
            // Fields are reset first, so after a failure the getters return zeros and empty lists
            // rather than stale values from earlier media.
            videoWidth = 0;
            videoHeight = 0;
            durationMS = 0;
            currentTimeMS = 0;
            videoTracks = new ArrayList<>();
            audioTracks = new ArrayList<>();
            subtitleTracks = new ArrayList<>();

            IMedia.VideoTrack currentVideoTrack = mediaPlayer.getCurrentVideoTrack();
            // Media without a current video track, such as audio-only content, makes collection
            // fail and keeps metadataReady false.
            if (currentVideoTrack == null) {
                Log.i(TAG, "collectMetadata aborted. No video track");
                return false;
            }
            // The track's size is tried first; reflection is the fallback when the track reports a
            // zero width or height.
            if (!readVideoSizeUsingTrack()) {
                readVideoSizeUsingReflection();
            }
            durationMS = mediaPlayer.getMedia().getDuration();
            // A negative duration from the media is stored as 0, e.g. -1 becomes 0.
            if (durationMS < 0) {
                durationMS = 0;
            }
            Log.i(TAG, "totalDurationMS=" + durationMS + " isSeekable=" + mediaPlayer.isSeekable());

            //id,name,language,selected
            MediaPlayer.TrackDescription[] aList = mediaPlayer.getVideoTracks();
            if (aList != null && aList.length > 0) {
                for (int i = 0; i < aList.length; i++) {
                    // Entries with a negative id are skipped, so the lists hold only tracks that
                    // can be selected by number.
                    if (aList[i].id < 0) {
                        continue;
                    }
                    videoTracks.add(aList[i]);
                }
            }
            aList = mediaPlayer.getAudioTracks();
            if (aList != null && aList.length > 0) {
                for (int i = 0; i < aList.length; i++) {
                    if (aList[i].id < 0) {
                        continue;
                    }
                    audioTracks.add(aList[i]);
                }
            }
            aList = mediaPlayer.getSpuTracks();
            if (aList != null && aList.length > 0) {
                for (int i = 0; i < aList.length; i++) {
                    if (aList[i].id < 0) {
                        continue;
                    }
                    subtitleTracks.add(aList[i]);
                }
            }
            // Current ids become strings so buildTracksJson can compare them; a negative id gives
            // null, meaning nothing is marked selected.
            int id = mediaPlayer.getAudioTrack();
            if (id < 0) {
                audioTrackId = null;
            } else {
                audioTrackId = Integer.toString(id);
            }
            id = mediaPlayer.getSpuTrack();
            if (id < 0) {
                subtitleTrackId = null;
            } else {
                subtitleTrackId = Integer.toString(id);
            }
            return true;
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in collectMetadata. Error=", TAG);
        }
        return false;
    }

    public final boolean isCastKeepConnected() {
        try {
            // Each missing link in the chain from activity to settings gives false;
            // isForceHwAcceleration and getUserAgent follow the same pattern.
            if (!(activity instanceof PlaybackController)) {
                return false;
            }
            JsWebInterface config = ((PlaybackController) activity).getWebInterface();
            if (config == null) {
                return false;
            }
            PurchaseInfo settings = config.settings;
            if (settings == null) {
                return false;
            }
            return settings.castKeepConnected;
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in getSettingsCastKeepConnected ", TAG);
            return false;
        }
    }

    public final boolean isForceHwAcceleration() {
        try {
            if (!(activity instanceof PlaybackController)) {
                return false;
            }
            JsWebInterface config = ((PlaybackController) activity).getWebInterface();
            if (config == null) {
                return false;
            }
            PurchaseInfo settings = config.settings;
            if (settings == null) {
                return false;
            }
            return settings.forceHwAcceleration;
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in getSettingsForceHWAcceleration ", TAG);
            return false;
        }
    }

    public final String getUserAgent() {
        try {
            if (!(activity instanceof PlaybackController)) {
                return null;
            }
            JsWebInterface config = ((PlaybackController) activity).getWebInterface();
            if (config == null) {
                return null;
            }
            PurchaseInfo settings = config.settings;
            if (settings == null) {
                return null;
            }
            return settings.userAgent;
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in getSettingsUserAgent ", TAG);
            return null;
        }
    }

    public final void initPlayer() {
        // Returns while the flag is set; releaseResources clears it so the next call builds a new
        // instance.
        if (playerInitialized) {
            return;
        }
        try {
            Log.i(TAG, "initPlayer");
            ArrayList<String> options = new ArrayList<>();
            // Video output uses the android-display module with none as the alternative;
            // http-reconnect lets libVLC reopen dropped HTTP streams.
            options.add("--vout=android-display,none");
            options.add("--http-reconnect");
            String userAgent = getUserAgent();
            if (userAgent == null || userAgent.trim().length() == 0) {
                // A null or blank setting is replaced with a fixed default string.
                userAgent = "samsung";
            }
            Log.i(TAG, "userAgent set to =" + userAgent);
            libVlc = new LibVLC(activity, options);
            // The same string is given as both the application name and the HTTP user agent.
            libVlc.setUserAgent(userAgent, userAgent);
            mediaPlayer = new MediaPlayer(libVlc);
            // Registers this object so onEvent receives the player's events.
            mediaPlayer.setEventListener(this);
            attachViews(true);
            applyVideoScale();
            // The layout stays hidden until play shows it with the stored rectangle.
            showPlayerView(false);
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in initPlayer ", TAG);
        }
        // Discovery is started after libVlc exists because the discoverer is built from it.
        startDiscoverer();
        playerInitialized = true;
    }

    public final void applyVideoScale() {
        // A scale of 0 lets libVLC fit the video itself; the fill mode and null aspect ratio then
        // size it to the surface, and updateVideoSurfaces applies the change.
        mediaPlayer.setScale(0f);
        mediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_FILL);
        mediaPlayer.setAspectRatio(null);
        mediaPlayer.updateVideoSurfaces();
    }

    public final void showPlayerView(boolean visible) {
        try {
            if (visible) {
                // Showing restores the rectangle last given to setDisplayRect; before any call
                // those fields are 0.
                setPlayerSize(displayX, displayY, displayWidth, displayHeight);
                videoLayout.setVisibility(View.VISIBLE);
            } else {
                // Hiding shrinks the layout to 20 by 20 pixels at a left margin of -800 and makes
                // it invisible.
                setPlayerSize(-800, 0, 20, 20);
                videoLayout.setVisibility(View.INVISIBLE);
            }
            // Set only after the layout change succeeds; an exception leaves the previous value.
            playerVisible = visible;
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in showPlayerView ", TAG);
        }
    }

    public final void setSubtitleTrackInternal(String trackID) {
        try {
            if (trackID == null || trackID.trim().length() == 0) {
                // Track id -1 turns subtitles off; subtitleTrackId is cleared only when the player
                // accepts it.
                boolean ok = mediaPlayer.setSpuTrack(-1);
                if (ok) {
                    subtitleTrackId = null;
                }
                Log.i(TAG, "switchSubtitleTrackInternal trackID=" + trackID + " result=" + ok);
            } else {
                // For example "3" selects subtitle track 3 and stores "3"; non-numeric text throws
                // and is logged.
                boolean ok = mediaPlayer.setSpuTrack(Integer.parseInt(trackID));
                if (ok) {
                    subtitleTrackId = trackID;
                }
                Log.i(TAG, "switchSubtitleTrackInternal trackID=" + trackID + " result=" + ok);
            }

        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in switchSubtitleTrackInternal. Error=", TAG);
        }
    }

    @JavascriptInterface
    public void stopRecording() {
        try {
            if (mainHandler == null) {
                return;
            }
            mainHandler.post(() -> {
                stopRecordingInternal();
            });
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in stopRecording. Error=", TAG);
        }
    }

    @JavascriptInterface
    public void startRecording(String recordingId) {
        try {
            if (mainHandler == null) {
                return;
            }
            mainHandler.post(() -> {
                try {
                    Log.i(TAG, "startRecordingInternal id=" + recordingId);
                    // Recording happens only when the activity implements PlaybackController,
                    // which also receives the folder to observe.
                    if (activity instanceof PlaybackController) {
                        if (rootRecordingsPath == null || rootRecordingsPath.trim().length() == 0) {
                            Log.e(TAG, "startRecordingInternal aborted. rootRecordingsPath  is null");
                            return;
                        }
                        // The folder is the id resolved under the root; for example root /data/rec
                        // with id "../x" resolves to /data/x, which fails the check below.
                        File folder = new File(rootRecordingsPath, recordingId);
                        if (!isInsideFolder(new File(rootRecordingsPath), folder)) {
                            Log.e(TAG, "startRecordingInternal aborted. recording folder is outside rootRecordingsPath");
                            return;
                        }
                        // The id is stored before recording begins, so stopRecordingInternal will
                        // call record(null) even if record returns false.
                        this.recordingId = recordingId;
                        if (!folder.exists()) {
                            // The mkdirs result is only logged; if the folder is missing, record
                            // may then report failure.
                            boolean ok = folder.mkdirs();
                            Log.i(TAG, "Create recording folder " + folder.getAbsolutePath() + " result=" + ok);
                        }
                        boolean result = mediaPlayer.record(folder.getAbsolutePath());
                        // The observer is started only when the player accepted the recording
                        // folder.
                        if (result) {
                            ((PlaybackController) activity).startRecordingObserver(folder.getAbsolutePath());
                        }
                    }
                } catch (Exception ex) {
                    LogHelper.logError(ex, "Error in startRecordingInternal. Error=", TAG);
                }
            });
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in startRecording. Error=", TAG);
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the check;
     * getCanonicalPath can throw IOException, which the caller's catch logs.
     */
    private static boolean isInsideFolder(File base, File child) throws IOException {
        String basePath = base.getCanonicalPath();
        String childPath = child.getCanonicalPath();
        // The root itself counts as inside.
        if (childPath.equals(basePath)) {
            return true;
        }
        // Adding the separator stops a sibling such as /data/rec2 from matching the root
        // /data/rec.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return childPath.startsWith(prefix);
    }

    @JavascriptInterface
    public void showPlayerUI(boolean visible) {
        if (mainHandler == null) {
            return;
        }
        try {
            mainHandler.post(() -> {
                try {
                    if (visible) {
                        // Only visibility changes here; size and playerVisible stay as they are,
                        // and GONE removes the layout from layout passes, unlike the INVISIBLE
                        // used by showPlayerView.
                        videoLayout.setVisibility(View.VISIBLE);
                    } else {
                        videoLayout.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    LogHelper.logError(ex, "Error in refreshPlayerUIInternal. Error=", TAG);
                }
            });
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in refreshPlayerUI. Error=", TAG);
        }
    }

    @JavascriptInterface
    public void showPlayerBackground(boolean visible) {
        try {
            if (mainHandler == null) {
                return;
            }
            mainHandler.post(() -> {
                try {
                    // Forwarded to the activity only when it implements PlaybackController;
                    // otherwise nothing happens.
                    if (activity instanceof PlaybackController) {
                        ((PlaybackController) activity).showPlayerBackground(visible);
                    }
                } catch (Exception ex) {
                    LogHelper.logError(ex, "Error in showPlayerBackgroundInternal. Error=", TAG);
                }
            });
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in showPlayerBackground. Error=", TAG);
        }
    }


    // Cast

    public final void startDiscoverer() {
        Log.i(TAG, "startDiscoverer");
        try {
            // An existing discoverer that has not been released is reused; otherwise a new one is
            // built from libVlc for the service named in the local below.
            if (rendererDiscoverer == null || rendererDiscoverer.isReleased()) {
                String CHROMECAST_SERVICE = "microdns_renderer";
                rendererDiscoverer = new RendererDiscoverer(libVlc, CHROMECAST_SERVICE);
                rendererDiscoverer.setEventListener(new RendererDiscoverer.EventListener() {
                    @Override
                    public void onEvent(RendererDiscoverer.Event event) {
                        RendererItem item = event.getItem();
                        switch (event.type) {
                            case RendererDiscoverer.Event.ItemAdded:
                                // Added and deleted items are routed to handlers that keep
                                // castDevices in step; other event types are ignored.
                                onCastDeviceAdded(item);
                                break;
                            case RendererDiscoverer.Event.ItemDeleted:
                                onCastDeviceRemoved(item);
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
            // start is called on reused discoverers as well as new ones.
            rendererDiscoverer.start();
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in startDiscoverer. Error=", TAG);
        }
    }

    public final void stopDiscoverer() {
        Log.i(TAG, "stopDiscoverer");
        try {
            // The discoverer is released and nulled, so the next startDiscoverer creates a fresh
            // one; castDevices keeps its entries.
            if (rendererDiscoverer != null && !rendererDiscoverer.isReleased()) {
                rendererDiscoverer.stop();
                rendererDiscoverer.release();
                rendererDiscoverer = null;
            }
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in stopDiscoverer. Error=", TAG);
        }
    }

    public final void attachViews(boolean isOn) {
        if (isOn) {
            // The flag prevents attaching twice or detaching a view that is not attached.
            if (!viewAttached) {
                // Attaches with no display manager, with the subtitle surface enabled and without
                // a texture view, in the order of libVLC's attachViews parameters.
                mediaPlayer.attachViews(videoLayout, null, true, false);
                Log.i(TAG, "View attached");
            }
        } else {
            if (viewAttached) {
                mediaPlayer.detachViews();
                Log.i(TAG, "View deattached");
            }
        }
        // The flag follows the requested state even when no call was needed.
        viewAttached = isOn;
    }

    public final void onCastDeviceAdded(RendererItem item) {
        Log.i(TAG, "onCastDeviceAdded " + item.name + " - " + item.displayName);
        synchronized (castDevices) {
            // A device re-announced with the same name replaces the old entry, which is released;
            // for example a second "A" removes and releases the first "A", then the new one is
            // appended.
            int index = findCastDeviceIndex(item.name);
            if (index >= 0) {
                RendererItem item2 = castDevices.get(index);
                castDevices.remove(index);
                item2.release();
            }
            castDevices.add(item);
        }
    }

    public final void onCastDeviceRemoved(RendererItem item) {
        Log.i(TAG, "onCastDeviceRemoved " + item.name + " - " + item.displayName);
        synchronized (castDevices) {
            // Matching is by name, so the stored entry is released, not the item carried by the
            // event.
            int index = findCastDeviceIndex(item.name);
            if (index >= 0) {
                RendererItem item2 = castDevices.get(index);
                castDevices.remove(index);
                item2.release();
            }
        }
    }

    /**
     * Does no locking of its own; its callers hold the castDevices lock. Returns the first entry
     * whose non-null name equals the id, or -1.
     */
    public final int findCastDeviceIndex(String deviceId) {
        for (int i = 0; i < castDevices.size(); i++) {
            RendererItem device = castDevices.get(i);
            if (device.name != null && device.name.equals(deviceId)) {
                return i;
            }
        }
        return -1;
    }

    public final RendererItem findCastDevice(String deviceId) {
        synchronized (castDevices) {
            int index = findCastDeviceIndex(deviceId);
            if (index < 0) {
                return null;
            }
            // The item stays in the list, which keeps ownership of it.
            return castDevices.get(index);
        }
    }

    /// Use Reflection to get private values at runtime

    public final Object readFieldValue(Object object, String fieldName) {
        try {
            // getDeclaredField searches only the object's own class, not its superclasses; any
            // failure is logged and returns null.
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in readValueUsingReflection. Error=", TAG);
            return null;
        }
    }


    public final int readIntField(Object object, String fieldName) {
        try {
            // A null or non-Integer result makes the cast or unboxing throw, which is caught and
            // returns 0.
            return (Integer) readFieldValue(object, fieldName);
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in readValueUsingReflection. Error=", TAG);
            return 0;
        }
    }

    public final String readStringField(Object object, String fieldName) {
        try {
            // A non-String value throws ClassCastException and returns null; a null value passes
            // through as null.
            return (String) readFieldValue(object, fieldName);
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in readValueUsingReflection. Error=", TAG);
            return null;
        }
    }

    public final boolean readVideoSizeUsingReflection() {
        try {
            // Reads size fields from the player's helper object by name; a missing helper gives
            // false.
            Object videoHelper = readFieldValue(mediaPlayer, "mVideoHelper");
            if (videoHelper == null) {
                return false;
            }
            videoWidth = readIntField(videoHelper, "mVideoWidth");
            videoHeight = readIntField(videoHelper, "mVideoHeight");
            Log.i(TAG, "Video size read using reflection " + videoWidth + "x" + videoHeight);
            // The values read are stored even when zero, and success requires both to be nonzero.
            return videoWidth != 0 && videoHeight != 0;
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in readVideoSizeUsingReflection. Error=", TAG);
            return false;
        }
    }

    public final boolean readVideoSizeUsingTrack() {
        try {
            IMedia.VideoTrack currentVideoTrack = mediaPlayer.getCurrentVideoTrack();
            if (currentVideoTrack == null) {
                Log.i(TAG, "Video size read using track aborted. No video track");
                return false;
            }
            // The current video track's size is stored; a zero in either dimension makes the
            // result false so collectMetadata falls back to reflection.
            videoWidth = currentVideoTrack.width;
            videoHeight = currentVideoTrack.height;
            Log.i(TAG, "Video size read using track " + videoWidth + "x" + videoHeight);
            return videoWidth != 0 && videoHeight != 0;
        } catch (Exception ex) {
            LogHelper.logError(ex, "Error in readVideoSizeUsingVideoTrack. Error=", TAG);
            return false;
        }
    }

    public final String buildCastDevicesJson(ArrayList<RendererItem> devices, String currentDeviceName) {
        JSONArray jsonOuter = new JSONArray();
        for (int i = 0; i < devices.size(); i++) {
            RendererItem item = devices.get(i);
            JSONObject jsonItem = new JSONObject();
            try {
                // A null value given to put removes that key, so an item whose iconUrl reads as
                // null has no iconUrl key.
                jsonItem.put("name", item.name);
                jsonItem.put("displayName", item.displayName);
                jsonItem.put("type", readStringField(item, "type"));
                jsonItem.put("iconUrl", readStringField(item, "iconUrl"));
                jsonItem.put("flags", readIntField(item, "flags"));
                // isActive is 1 only for the entry whose name equals the current device, e.g. name
                // "TV" with currentDeviceName "TV"; a null current name marks none.
                if (currentDeviceName != null && Objects.equals(item.name, currentDeviceName)) {
                    jsonItem.put("isActive", 1);
                } else {
                    jsonItem.put("isActive", 0);
                }
            } catch (JSONException e) {
                // An item that fails to serialize is skipped, leaving the rest in the array.
                continue;
            }
            jsonOuter.put(jsonItem);
        }
        return jsonOuter.toString();
    }

    public final String buildTracksJson(ArrayList<MediaPlayer.TrackDescription> tracks, String selectedId) {
        //"id,name,language,selected"
        JSONArray jsonOuter = new JSONArray();
        for (int i = 0; i < tracks.size(); i++) {
            MediaPlayer.TrackDescription track = tracks.get(i);
            JSONObject jsonItem = new JSONObject();
            try {
                // Ids are written as strings, so selection compares strings, e.g. track id 2 with
                // selectedId "2" gives selected 1.
                jsonItem.put("id", Integer.toString(track.id));
                jsonItem.put("name", track.name);
                jsonItem.put("language", track.name);
                if (selectedId != null && Objects.equals(Integer.toString(track.id), selectedId)) {
                    jsonItem.put("selected", 1);
                } else {
                    jsonItem.put("selected", 0);
                }
            } catch (JSONException e) {
                continue;
            }
            jsonOuter.put(jsonItem);
        }
        return jsonOuter.toString();
    }
}
