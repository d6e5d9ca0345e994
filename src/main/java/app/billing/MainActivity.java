/*
 * Hosts a WebView front end and links its page script to native code. onCreate loads a local HTML
 * page and registers JsWebInterface as "WebInterface" and two player bridges as "PlayerInterface1"
 * and "PlayerInterface2", so the page drives playback, purchases, file picking and storage through
 * them. The players list is shared state that the lifecycle methods walk in a fixed order:
 * createJSPlayers fills it, onAppLoaded prepares each entry, onStop detaches, onResume reattaches,
 * and onDestroy releases and clears it. setupStorageFolders computes the storage paths and
 * notifyStoragePaths pushes them to the web interface and the players. Update checks and the
 * billing connection start from onCreate and onResume, and a notification channel and a repeating
 * alarm are created once per process.
 */
package app.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.repository.ReminderRepository;
import app.repository.StoreRepository;
import c.a.a.a.k;
import c.d.a.a.m1.e;
import c.d.a.c.a.a.b_2;
import c.d.a.c.a.a.c_2;
import c.d.a.c.a.a.r;
import c.d.a.c.a.h.d_2;
import c.d.a.c.a.h.o;

import com.duplexiptv.AlarmReceiver;
import com.duplexiptv.R;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Passed as `this` to JsWebInterface, both player bridges, InAppManager and SoftKeyboardListener.
 * Nearly every override below wraps its work in try/catch and only logs, so a failing step leaves
 * the activity running instead of crashing it.
 */
public class MainActivity extends Activity implements
        PlaybackController,
        KeyboardVisibilityCallback
{
    /**
     * Passed with updateManager.a(...) by both update checks. onActivityResult matches on it to
     * find the result of that flow.
     */
    public int updateRequestCode = 1973;

    public WebView webView;
    public JsWebInterface webInterface;

    /**
     * Stays null until createJSPlayers runs, which is why every loop checks it first. After a run
     * without errors it holds two entries: index 0 registered as PlayerInterface1 and index 1 as
     * PlayerInterface2.
     */
    public ArrayList<NavigationController> players;
    /**
     * Assigned in onCreate and reused by resumeAppUpdate. If onCreate returned early or its update
     * block threw, it stays null and resumeAppUpdate only logs the resulting exception.
     */
    public b_2 updateManager;
    /**
     * These three folder fields are null until setupStorageFolders runs. notifyStoragePaths passes
     * null paths in that case.
     */
    public File appFolder;
    public File recordingsFolder;
    public File backupsFolder;
    /**
     * Accessed inside synchronized blocks because FileObserver events arrive on a separate thread,
     * while startRecordingObserver adds entries from its caller's thread.
     */
    public ArrayList<FileObserver> fileObservers;
    /**
     * Folder names under the external storage root. setupStorageFolders renames the legacy folder
     * to appFolderName when only the legacy one exists.
     */
    public String appFolderName = "DuplexPlay";
    public String legacyFolderName = "DuplexIPTV";

    public InAppManager inAppManager;

    // Subclasses supply their own log tag.
    public String getLogTag() {
        // Every log call in this class goes through this method. Called without an override it
        // throws a NullPointerException, so a subclass must override it before any lifecycle
        // method runs.
        throw null;
    }

    /**
     * Turns each folder into an absolute path, or null when the folder is unset. It then hands
     * recordingsPath and backupsPath to webInterface and recordingsPath to every player.
     * setupStorageFolders calls it right after it assigns the folders.
     */
    public final void notifyStoragePaths() {
        Log.i(getLogTag(), "NotifyStoragePaths");

        String appPath = null;
        if (appFolder != null) {
            appPath = appFolder.getAbsolutePath();
        }

        String recordingsPath = null;
        if (recordingsFolder != null) {
            recordingsPath = recordingsFolder.getAbsolutePath();
        }

        String backupsPath = null;
        if (backupsFolder != null) {
            backupsPath = backupsFolder.getAbsolutePath();
        }

        if (webInterface != null) {
            try {
                webInterface.recordingsPath = recordingsPath;
            }
            catch (Exception ex) {
                Log.e("JSWebInterface", "Error in setRootRecordingsPath. Error=" + ex.getMessage());
            }
            try {
                webInterface.backupsPath = backupsPath;
            }
            catch (Exception ex) {
                Log.e("JSWebInterface", "Error in setRootBackupsPath. Error=" + ex.getMessage());
            }
        }

        // Only recordingsPath reaches the players; backupsPath goes to the web interface alone.
        if (players != null) {
            for (int i = 0; i < players.size(); i++) {
                NavigationController player = players.get(i);
                player.setRootRecordingsPath(recordingsPath);
            }
        }
    }

    /**
     * Returns true here, so onCreate continues. An override that returns false stops onCreate
     * right after the ReminderItem extra is read, before the update check, the WebView or the
     * players are set up.
     */
    public boolean checkReminder(String reminderJson) {
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            int keyCode = event.getKeyCode();
            int action = event.getAction();

            Log.i(getLogTag(), "dispatchKeyEvent keyCode=" + keyCode + " action=" + action);

            // Only key-down events are handled. Back is consumed and forwarded to page script, so
            // the page decides what back does. Any other key code is stored in
            // webInterface.lastKeyCode, and the event is still dispatched normally.
            if (action == KeyEvent.ACTION_DOWN)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    webView.evaluateJavascript("Main.sendBackKey();", null);
                    return true;
                } else {
                    webInterface.lastKeyCode = keyCode;
                }
            }

            return super.dispatchKeyEvent(event);
        }
        catch (Exception ex) {
            Log.e(getLogTag(), "Error in dispatchKeyEvent. Error=" + ex.getMessage());
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Builds both bridges for one engine type, registers them with the WebView and hides the other
     * engine's views. The type comes from ReminderRepository and is detected and saved only when
     * no type is stored yet.
     */
    public final void createJSPlayers() {
        try
        {
            Log.i(getLogTag(), "createJSPlayers");

            players = new ArrayList<NavigationController>();

            String playerType = ReminderRepository.getInstance().getPlayerType(this);
            // With no stored type: on API levels above O_MR1, EXO is chosen when memory is
            // positive but below 2147483648, or when any of isTVDevice, hasRemoteControl or
            // hasFeature(FEATURE_LIVE_TV) returns 1; otherwise VLC. Older API levels always get
            // EXO. Example: API 30 with getDeviceMemory() of 3000000000 and no flag at 1 gives
            // VLC, while the same device reporting 1500000000 gives EXO.
            if (playerType == null) {
                if (webInterface.getSDKVersionValue() > Build.VERSION_CODES.O_MR1) {
                    long deviceMemory = webInterface.getDeviceMemory();

                    // A memory value of 0 or less is treated as unknown and does not force EXO by
                    // itself.
                    if ((deviceMemory > 0 && deviceMemory < 2147483648L) ||
                            webInterface.isTVDevice() == 1 ||
                            webInterface.hasRemoteControl() == 1 ||
                            webInterface.hasFeature(PackageManager.FEATURE_LIVE_TV) == 1) {
                        playerType = "EXO";
                    } else {
                        playerType = "VLC";
                    }
                } else {
                    playerType = "EXO";
                }

                Log.i(getLogTag(), "detected default player=" + playerType);
                webInterface.savePlayerType(playerType);
            }

            final VLCVideoLayout vlcPlayerView1 = findViewById(R.id.vlc_player_view1);
            final VLCVideoLayout vlcPlayerView2 = findViewById(R.id.vlc_player_view2);
            final PlayerView exoPlayerView1 = findViewById(R.id.exo_player_view1);
            final PlayerView exoPlayerView2 = findViewById(R.id.exo_player_view2);

            NavigationController navPlayer1 = null;
            NavigationController navPlayer2 = null;

            // Any stored value other than "VLC", unknown strings included, falls through to the
            // EXO branch.
            if (Objects.equals(playerType, "VLC")) {
                JsVlcMediaPlayer vlcWebPlayer1 = new JsVlcMediaPlayer(this, webView, vlcPlayerView1, 1);
                webView.addJavascriptInterface(vlcWebPlayer1, "PlayerInterface1");

                JsVlcMediaPlayer vlcWebPlayer2 = new JsVlcMediaPlayer(this, webView, vlcPlayerView2, 2);
                webView.addJavascriptInterface(vlcWebPlayer2, "PlayerInterface2");

                // INVISIBLE rather than GONE, so the unused engine's views keep their layout
                // space.
                exoPlayerView1.setVisibility(View.INVISIBLE);
                exoPlayerView2.setVisibility(View.INVISIBLE);

                navPlayer1 = vlcWebPlayer1;
                navPlayer2 = vlcWebPlayer2;
            }
            else {
                JsExoMediaPlayer exoWebPlayer1 = new JsExoMediaPlayer(this, webView, exoPlayerView1, 1);
                webView.addJavascriptInterface(exoWebPlayer1, "PlayerInterface1");

                JsExoMediaPlayer exoWebPlayer2 = new JsExoMediaPlayer(this, webView, exoPlayerView2, 2);
                webView.addJavascriptInterface(exoWebPlayer2, "PlayerInterface2");

                vlcPlayerView1.setVisibility(View.INVISIBLE);
                vlcPlayerView2.setVisibility(View.INVISIBLE);

                navPlayer1 = exoWebPlayer1;
                navPlayer2 = exoWebPlayer2;
            }

            // The list is created before anything can throw, so an exception during construction
            // or registration leaves players empty but not null.
            players.add(navPlayer1);
            players.add(navPlayer2);
        }
        catch (Exception ex) {
            Log.e(getLogTag(), "Error in createJSPlayers. Error=" + ex.getMessage());
        }
    }

    /**
     * Uses two independent try blocks, so a failed migration still lets the folders be created.
     * Status 2 is saved only after a successful rename. Status 1, saved when there is no legacy
     * folder or the new folder already exists, does not pass the != 2 check, so the migration
     * check runs again on every call.
     */
    public final void setupStorageFolders() {
        try {
            int migrationValue = ReminderRepository.getInstance().getHomeMigrationStatus(this);
            if (migrationValue != 2) {
                Log.i(getLogTag(), "migrateLegacyFolders");

                File legacyFolder = new File(Environment.getExternalStorageDirectory(), legacyFolderName);
                if (legacyFolder.exists()) {
                    File newFolder = new File(Environment.getExternalStorageDirectory(), appFolderName);
                    if (!newFolder.exists()) {
                        // If renameTo returns false, nothing is saved and the next call tries
                        // again.
                        if (legacyFolder.renameTo(newFolder)) {
                            ReminderRepository.getInstance().saveHomeMigrationStatus(this, 2);
                        }
                    } else {
                        ReminderRepository.getInstance().saveHomeMigrationStatus(this, 1);
                    }
                } else {
                    ReminderRepository.getInstance().saveHomeMigrationStatus(this, 1);
                }
            }
        }
        catch (Exception ex) {
            Log.e(getLogTag(), "Error in migrateLegacyFolders. Error=" + ex.getMessage());
        }

        try
        {
            Log.i(getLogTag(), "ensureStorageFoldersInternal");

            // appFolder is never created on its own. mkdirs on the subfolders below creates it as
            // a parent when it is missing, giving for example <external
            // root>/DuplexPlay/Recordings.
            appFolder = new File(Environment.getExternalStorageDirectory(), appFolderName);

            recordingsFolder = new File(Environment.getExternalStorageDirectory(),
                    appFolderName + File.separator + "Recordings");
            if (!recordingsFolder.exists()) {
                boolean result = recordingsFolder.mkdirs();
                // The mkdirs result is only logged. A failure does not stop notifyStoragePaths
                // from publishing the path.
                Log.i(getLogTag(), "Create recordings folder result=" + result);
            }

            backupsFolder = new File(Environment.getExternalStorageDirectory(),
                    appFolderName + File.separator + "Backups");
            if (!backupsFolder.exists()) {
                boolean result = backupsFolder.mkdirs();
                Log.i(getLogTag(), "Create backups folder result=" + result);
            }

            notifyStoragePaths();
        }
        catch (Exception ex) {
            Log.e(getLogTag(), "Error in ensureStorageFoldersInternal. Error=" + ex.getMessage());
        }
    }

    /**
     * Applies only to platform type 0. requestWindowFeature must come before setContentView,
     * because it throws once content has been added, which is why onCreate calls this first.
     */
    public void setFullScreen() {
        int platformType = AppHelper.detectPlatformType(this);
        if (platformType == 0) {
            try {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            catch (Exception ex) {
                Log.e("AppHelper", "Error in setFullScreen. Error=" + ex.getMessage());
            }
        }
    }

    /**
     * The order of steps matters. Window flags come before setContentView, the reminder check
     * comes before any other setup, and the JavaScript interfaces and players are registered
     * before loadUrl so the page can use them when it starts. Billing and the once-per-process
     * setup follow.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle bundle) {
        Log.i(getLogTag(), "onCreate");

        super.onCreate(bundle);

        setFullScreen();
        setContentView(R.layout.activity_main);

        String reminderJson = null;
        try {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            // The ReminderItem JSON is not sent now. It is parked on webInterface below, and an
            // empty or whitespace-only value is dropped at that step.
            if (extras != null && extras.containsKey("ReminderItem")) {
                reminderJson = extras.getString("ReminderItem");
            }
        }
        catch (Exception ex) {
            Log.e(getLogTag(), "Error in getReminderJson. Error=" + ex.getMessage());
        }

        boolean canStart = checkReminder(reminderJson);
        if (!canStart) return;

        try {
            Log.i(getLogTag(), "checkForAppUpdate");

            // Kept in the updateManager field so resumeAppUpdate can request fresh update info
            // later without building it again.
            updateManager = e.a(this).f.a();
            o<c.d.a.c.a.a.a_2> appUpdateInfoTask = updateManager.a();

            // 2: update available; start an immediate update when allowed
            c.d.a.c.a.h.b_2<c.d.a.c.a.a.a_2> onUpdateInfo = appUpdateInfo -> {
                if (((r) appUpdateInfo).c == 2
                        && appUpdateInfo.a(c_2.a(1)) != null)
                {
                    try {
                        Log.i(getLogTag(), "start update");
                        updateManager.a(appUpdateInfo, 1,
                                MainActivity.this, updateRequestCode);
                    }
                    catch (Exception ex) {
                        Log.e(getLogTag(), "Error in checkForAppUpdate/startUpdateFlowForResult. Error="
                                + ex.getMessage());
                    }
                }
            };

            appUpdateInfoTask.a(d_2.a, onUpdateInfo);
        }
        catch (Exception ex) {
            Log.e(getLogTag(), "Error in checkForAppUpdate. Error=" + ex.getMessage());
        }

        StoreRepository.getInstance().loadItems(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        webView = findViewById(R.id.webBrowser);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        // Lets page script start media without a user gesture.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setNeedInitialFocus(false);

        WebView.setWebContentsDebuggingEnabled(false);

        webView.setKeepScreenOn(true);

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);

        // Must exist before createJSPlayers, which reads device information from it and may save
        // the detected player type through it.
        webInterface = new JsWebInterface(this, webView);
        webView.addJavascriptInterface(webInterface, "WebInterface");

        // Created before any recording observer can start. startRecordingObserver and
        // stopFileObserver synchronize on it, so it must not be null.
        fileObservers = new ArrayList<FileObserver>();
        createJSPlayers();

        if (reminderJson != null && reminderJson.trim().length() > 0) {
            // Stored on webInterface instead of being sent now, because loadUrl has not run yet at
            // this point.
            webInterface.pendingStartupJson = reminderJson;
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Transparent background and software layer are applied again after every load,
                // keeping whatever is drawn behind the WebView visible.
                view.setBackgroundColor(Color.TRANSPARENT);
                view.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
                // The request-based overload delegates to the string overload, so one rule covers
                // both.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            // Only the app's own page loads here, so no other page reaches the native interfaces.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !url.startsWith("file:///android_asset/");
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster() {
                // An RGB_565 bitmap has no alpha channel, so the zero fill leaves the 5x5 image
                // black. It replaces the WebView's default poster shown before a video element
                // plays.
                final Bitmap defaultVideo = Bitmap.createBitmap(5, 5, Bitmap.Config.RGB_565);
                final Canvas canvas = new Canvas(defaultVideo);
                canvas.drawARGB(0, 0, 0, 0);
                return defaultVideo;
            }
        });

        Log.i(getLogTag(), "loading index.html");
        webView.loadUrl("file:///android_asset/Web/index.html");

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Built after webInterface. onResume depends on this field being set before it initializes
        // and connects billing.
        inAppManager = new InAppManager(this, webInterface, false, notificationManager);

        // AppHelper.initialized is static, so the channel and the alarm are set up once per
        // process, not on every activity recreation.
        if (!AppHelper.initialized) {
            try {
                // NotificationChannel exists only from API 26 (O), hence the version guard.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel("DuplexIPTVChannelID", "SampleMedia",
                            NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setDescription("SampleMedia Channel");
                    getSystemService(NotificationManager.class).createNotificationChannel(channel);
                }
            }
            catch (Exception ex) {
                Log.e("AppHelper", "Error in createNotificationChannel. Error=" + ex.getMessage());
            }

            // Fires the alarm receiver every minute
            try {
                // The first trigger is the current time, so the receiver fires at once. Because
                // the PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, setting it again
                // replaces the earlier alarm instead of adding a second one.
                Calendar calendar = Calendar.getInstance();
                PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0,
                        new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                ((AlarmManager) getSystemService(ALARM_SERVICE))
                        .setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS, alarmIntent);
            }
            catch (Exception ex) {
                Log.e("AppHelper", "Error in createAlarm. Error=" + ex.getMessage());
            }

            AppHelper.initialized = true;
        }

        int platformType = AppHelper.detectPlatformType(this);
        // Same platform-type-0 condition as setFullScreen. SoftKeyboardListener receives the first
        // child of the content view and this activity as its callback.
        if (platformType == 0) {
            try {
                View activityRootView = ((ViewGroup)this.findViewById(android.R.id.content)).getChildAt(0);
                if (activityRootView != null) {
                    ViewTreeObserver observer = activityRootView.getViewTreeObserver();
                    if (observer != null) {
                        ViewTreeObserver.OnGlobalLayoutListener listener =
                                new SoftKeyboardListener(this, activityRootView, this);
                        observer.addOnGlobalLayoutListener(listener);
                    }
                }
            }
            catch (Exception ex) {
                Log.e(getLogTag(), "Error in setKeyboardVisibilityListener. Error=" + ex.getMessage());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            Log.i("Main", "onResume");

            resumeAppUpdate();

            InAppManager inAppManager = this.inAppManager;
            // Billing is brought up in stages. With no billingClient, initialize runs first. Then
            // connected together with billingClient.a() decides the next step: if either is false,
            // startConnection runs; if both are true, pending purchases are processed.
            boolean isClientInit = inAppManager.billingClient != null;

            if (!isClientInit) {
                inAppManager.initialize();
            }

            inAppManager = this.inAppManager;
            boolean isReady = inAppManager.connected &&
                    inAppManager.billingClient.a();

            if (!isReady) {
                this.inAppManager.startConnection();
            }
            else {
                this.inAppManager.processPendingPurchases();
            }

            if (webView != null && webInterface != null) {
                // Main.onHostAppShown() is sent only once the page reports itself loaded, pairing
                // with Main.onHostAppHidden() in onPause.
                if (webInterface.isAppLoaded()) {
                    webView.evaluateJavascript("Main.onHostAppShown();", null);
                }

                if (players != null && players.size() > 0) {
                    for (int i = 0; i < players.size(); i++) {
                        NavigationController player = players.get(i);
                        // reattach undoes the stopAndDetach done in onStop.
                        player.reattach();
                    }
                }

                boolean hasStoragePermission = webInterface != null && webInterface.hasStorageAccessPermission();
                if (hasStoragePermission) {
                    // Running this on every resume picks up a storage permission granted outside
                    // the app and re-checks the legacy folder migration.
                    setupStorageFolders();
                }
            }
        }
        catch (Exception ex) {
            Log.e(getLogTag(), "Error in onResume. Error=" + ex.getMessage());
        }
    }

    /**
     * Same pattern as the check in onCreate, but it acts on status value 3. It reads updateManager
     * from onCreate, so when that field is null the exception is only logged.
     */
    public final void resumeAppUpdate() {
        try {
            Log.i(getLogTag(), "resumeAppUpdate");

            o<c.d.a.c.a.a.a_2> appUpdateInfoTask = updateManager.a();

            // 3: an update started earlier is still in progress
            c.d.a.c.a.h.b_2<c.d.a.c.a.a.a_2> onUpdateInfo = appUpdateInfo -> {
                if (((r) appUpdateInfo).c == 3)
                {
                    try {
                        Log.i(getLogTag(), "resume update");
                        updateManager.a(appUpdateInfo, 1,
                                MainActivity.this, updateRequestCode);
                    }
                    catch (Exception ex) {
                        Log.e(getLogTag(), "Error in resumeAppUpdate/startUpdateFlowForResult. Error="
                                + ex.getMessage());
                    }
                }
            };

            appUpdateInfoTask.a(d_2.a, onUpdateInfo);
        }
        catch (Exception ex){
            Log.e(getLogTag(), "Error in resumeAppUpdate. Error=" + ex.getMessage());
        }
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
        Log.i(getLogTag(), "onVisibilityChanged visible=" + visible);

        // Closing the keyboard also hides the system UI through AppHelper.hideSystemUI. Both
        // notifications are posted to webInterface.mainHandler instead of being called directly,
        // and are skipped when webInterface or its handler is null.
        if (!visible) {
            AppHelper.hideSystemUI(this);
            // Copied to a local so the lambda captures the instance present now.
            JsWebInterface jsWebInterface = webInterface;
            if (jsWebInterface != null) {
                Handler handler = jsWebInterface.mainHandler;
                if (handler != null) {
                    handler.post(() -> jsWebInterface.notifyKeyboardClosed());
                }
            }
        }
        else {
            JsWebInterface jsWebInterface = webInterface;
            if (jsWebInterface != null) {
                Handler handler = jsWebInterface.mainHandler;
                if (handler != null) {
                    handler.post(() -> jsWebInterface.notifyKeyboardOpened());
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == updateRequestCode) {
            // Any result other than RESULT_OK for the update request, a user cancel included,
            // finishes the activity. Other request codes are ignored.
            if (resultCode != RESULT_OK) {
                Log.i(getLogTag(), "Update flow failed! Result code: " + resultCode);
                finish();
            }
        }
    }

    @Override
    public void onStop() {
        // Players are stopped and detached only here, not in onPause, so playback carries on while
        // the activity is merely paused.
        super.onStop();

        try {
            if (players != null && players.size() > 0) {
                for (int i = 0; i < players.size(); i++) {
                    NavigationController player = players.get(i);
                    player.stopAndDetach();
                }
            }
        }
        catch (Exception ex) {
            Log.e(getLogTag(), "Error in onStop. Error=" + ex.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // Releases both players and empties the list. A later createJSPlayers builds a new list in
        // any case.
        super.onDestroy();

        try {
            if (players != null && players.size() > 0) {
                for (int i = 0; i < players.size(); i++) {
                    NavigationController player = players.get(i);
                    player.releaseResources();
                }

                players.clear();
            }
        }
        catch (Exception ex) {
            Log.e(getLogTag(), "Error in onDestroy. Error=" + ex.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            if (webView != null && webInterface != null) {
                if (webInterface.isAppLoaded()) {
                    webView.evaluateJavascript("Main.onHostAppHidden();", null);
                }
            }
        }
        catch (Exception ex) {
            Log.e(getLogTag(), "Error in onPause. Error=" + ex.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        try {
            // Only the first grant result is checked and requestCode is ignored, so any granted
            // request triggers setupStorageFolders.
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(getLogTag(), "Permission request granted");
                    setupStorageFolders();
                }
            }
        }
        catch (Exception ex) {
            Log.e(getLogTag(), "Error in onRequestPermissionsResult. Error=" + ex.getMessage());
        }
    }

    /* -------- اینترفیس playback -------- */

    @Override
    public void recreateJSPlayers() {
        // Releases and unregisters the current bridges before createJSPlayers builds new ones, so
        // a changed stored player type is applied. The interface names are removed only when the
        // list had entries.
        try {
            Log.i(getLogTag(), "recreateJSPlayers");

            if (players != null && players.size() > 0) {
                for (int i = 0; i < players.size(); i++) {
                    NavigationController player = players.get(i);
                    player.releaseResources();
                }

                players.clear();
                webView.removeJavascriptInterface("PlayerInterface1");
                webView.removeJavascriptInterface("PlayerInterface2");
            }

            createJSPlayers();
        }
        catch (Exception ex) {
            Log.e(getLogTag(), "Error in recreateJSPlayers. Error=" + ex.getMessage());
        }
    }

    @Override
    public void showPlayerBackground(boolean visible) {
        try {
            // If the layout lacks playerBackground, the resulting exception is logged rather than
            // thrown.
            FrameLayout playerBackground = findViewById(R.id.playerBackground);
            if (visible) {
                playerBackground.setVisibility(View.VISIBLE);
            }
            else {
                playerBackground.setVisibility(View.INVISIBLE);
            }
        }
        catch (Exception ex) {
            Log.e(getLogTag(), "Error in showPlayerBackground. Error=" + ex.getMessage());
        }
    }

    @Override
    public int startPurchaseFlow(int productType, String productId, String targetMAC, String targetKey) {
        InAppManager manager = inAppManager;
        // Result codes: 1 for no manager or an exception; 5 when billing is not ready or not
        // connected; 3 or 4 for a blank MAC or key; 9 for a null purchase ID; 6 for missing sku
        // details; 0 when the flow launches; 10 for any other response.
        int result = 1;
        if (manager == null) {
            return 1;
        }

        // Stored before any check, so the fallback fields hold the latest request even when the
        // flow aborts.
        manager.fallbackProductType = productType;
        manager.fallbackPlanName = productId;
        manager.fallbackTargetMAC = targetMAC;
        manager.fallbackTargetKey = targetKey;

        try {
            String error;
            // billingClient.a() is checked before connected. A null billingClient throws here, and
            // the catch returns the default 1.
            if (!manager.billingClient.a()) {
                error = "startPurchaseFlow aborted. client is not ready";
            }
            else if (manager.connected) {
                if (targetMAC == null || targetMAC.trim().length() == 0) {
                    Log.i("InAppManager", "startPurchaseFlow aborted. targetMAC is null");
                    return 3;
                }
                if (targetKey == null || targetKey.trim().length() == 0) {
                    Log.i("InAppManager", "startPurchaseFlow aborted. targetKey is null");
                    return 4;
                }

                // A null ID ends the flow with 9, before any sku lookup.
                String skuId = manager.getNotConsumedPurchaseID(productType);
                if (skuId == null) {
                    Log.i("InAppManager", "startPurchaseFlow has pending item productType=" + productType);
                    return 9;
                }

                k skuDetails = manager.findSkuDetails(skuId);
                if (skuDetails == null) {
                    Log.i("InAppManager", "startPurchaseFlow failed to get sku for " + skuId);
                    return 6;
                }

                manager.getOrCreateStoreItem(targetMAC, targetKey, skuId, productId);

                // Example: targetMAC "AA:BB" and targetKey "123" give "ACC-AA:BB-123". That string
                // and a one-item list holding skuDetails are set on the builder.
                String accountId = "ACC-" + targetMAC + "-" + targetKey;
                c.a.a.a.e.a_2 builder = new c.a.a.a.e.a_2(null);
                ArrayList<k> skuList = new ArrayList<>();
                skuList.add(skuDetails);
                builder.c = skuList;
                builder.a = accountId;
                c.a.a.a.e flowParams = builder.a();

                // Only field a of the returned object is read; 0 maps to 0 and any other value to
                // 10.
                int responseCode = manager.billingClient.a((Activity) manager.context, flowParams).a;
                Log.i("InAppManager", "startPurchaseFlow for productID=" + skuId + " returns " + responseCode);
                return responseCode == 0 ? 0 : 10;
            }
            else {
                error = "startPurchaseFlow aborted. client is not connected";
            }

            Log.e("InAppManager", error);
            result = 5;
        }
        catch (Exception ex) {
            Log.e("InAppManager", "Error in startPurchaseFlow. Error=" + ex.getMessage());
        }
        return result;
    }

    @Override
    public JsWebInterface getWebInterface() {
        return webInterface;
    }

    /**
     * Hides the loading overlay, then sets up storage when permitted, then prepares the players.
     * In this order the players get a recordings path from notifyStoragePaths before preparePlayer
     * runs.
     */
    @Override
    public void onAppLoaded() {
        try {
            FrameLayout loadingBackground = findViewById(R.id.loading_background);
            loadingBackground.setVisibility(View.INVISIBLE);

            ProgressBar progressBar = findViewById(R.id.loading_progress);
            progressBar.setVisibility(View.INVISIBLE);

            TextView textView = findViewById(R.id.loading_text);
            textView.setVisibility(View.INVISIBLE);
        }
        catch (Exception ex) {
            Log.e(getLogTag(), "Error in onAppLoaded. Error=" + ex.getMessage());
        }

        boolean hasStoragePermission = webInterface != null && webInterface.hasStorageAccessPermission();
        if (hasStoragePermission) {
            setupStorageFolders();
        }

        if (players != null && players.size() > 0) {
            for (int i = 0; i < players.size(); i++) {
                NavigationController player = players.get(i);
                player.preparePlayer();
            }
        }
    }

    /**
     * Opens a single-file picker rooted at /mnt. Type 1 limits the list to m3u and m3u8, and any
     * other type passes null extensions. Dismissing the dialog calls AppHelper.hideSystemUI again.
     */
    @Override
    public void openFileSelector(String title, int type) {
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = new File("/mnt");
        properties.error_dir = new File("/mnt");
        properties.offset = new File("/mnt");

        if (type == 1) {
            properties.extensions = new String[] { "m3u", "m3u8" };
        } else {
            properties.extensions = null;
        }

        FilePickerDialog filePickerDialog = new FilePickerDialog(this, properties);
        filePickerDialog.setTitle(title);

        DialogSelectionListener onSelectListener = new DialogSelectionListener()
        {
            @Override
            public void onSelectedFilePaths(String[] selectedFiles) {
                // SINGLE_MODE means index 0 is the chosen file. The fixed 0 and empty strings are
                // passed as the other notifyFileSelected arguments.
                webInterface.notifyFileSelected(selectedFiles[0], 0, "", "");
            }
        };
        filePickerDialog.setDialogSelectionListener(onSelectListener);

        filePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                AppHelper.hideSystemUI(MainActivity.this);
            }
        });

        filePickerDialog.show();
    }

    /**
     * The name is trimmed and lowercased before lookup, so " Night_Sky " looks up drawable
     * night_sky. An unknown name makes getIdentifier return 0, getDrawable then throws, and the
     * error is logged with the background left unchanged.
     */
    public final void setBackgroundImage(String imageName) {
        if (imageName == null) return;

        try {
            String lowerName = imageName.trim().toLowerCase();

            Resources resources = getResources();
            int bgId = resources.getIdentifier(lowerName, "drawable", getPackageName());

            Drawable bgDrawable = resources.getDrawable(bgId, null);
            FrameLayout mainLayout = findViewById(R.id.mainLayout);
            mainLayout.setBackground(bgDrawable);
        }
        catch (Exception ex) {
            Log.e(getLogTag(), "Error in setBackgroundImage. Error=" + ex.getMessage());
        }
    }

    /**
     * A non-empty color wins and the image is ignored; a null or empty color falls back to the
     * image. Example: ("#000000", "bg") sets black only, while ("", "bg") loads drawable bg. A
     * color that Color.parseColor rejects is logged, and the image is not tried.
     */
    @Override
    public void setBackground(String backgroundColor, String backgroundImage) {
        if (backgroundColor == null && backgroundImage == null) return;

        try {
            boolean isColor = backgroundColor != null && backgroundColor.length() > 0;
            if (isColor) {
                try {
                    int color = Color.parseColor(backgroundColor);
                    FrameLayout mainLayout = findViewById(R.id.mainLayout);
                    mainLayout.setBackgroundColor(color);
                }
                catch (Exception ex) {
                    Log.e(getLogTag(), "Error in setBackgroundColor. Error=" + ex.getMessage());
                }
            }
            else {
                setBackgroundImage(backgroundImage);
            }
        }
        catch (Exception ex) {
            Log.e(getLogTag(), "Error in setBackground. Error=" + ex.getMessage());
        }
    }

    /**
     * The observer is removed from the list under the lock before stopWatching. This also works
     * when the call comes from the observer's own event thread through handleFileObserverEvent.
     */
    public final void stopFileObserver(FileObserver observer) {
        try {
            Log.i(getLogTag(), "stopFileObserver");
            if (observer == null) return;

            synchronized (fileObservers) {
                fileObservers.remove(observer);
            }

            observer.stopWatching();
        }
        catch (Exception ex) {
            Log.e(getLogTag(), "Error in stopFileObserver. Error=" + ex.getMessage());
        }
    }

    /**
     * Watches one directory for a recording. API 29 (Q) and later use the File constructor and
     * earlier levels the String one. Each anonymous observer passes itself as `this`, so the
     * handler can stop and remove exactly that observer. Watching starts before the observer is
     * added to the list.
     */
    @Override
    public void startRecordingObserver(String path) {
        try {
            Log.i(getLogTag(), "startRecordingObserver watching " + path);

            final String watchPath = path;

            FileObserver recordingsObserver;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                recordingsObserver = new FileObserver(watchPath)
                {
                    @Override
                    public void onEvent(int event, final String path) {
                        handleFileObserverEvent(this, watchPath, event, path);
                    }
                };
            }
            else {
                recordingsObserver = new FileObserver(new File(watchPath))
                {
                    @Override
                    public void onEvent(int event, final String path) {
                        handleFileObserverEvent(this, watchPath, event, path);
                    }
                };
            }

            recordingsObserver.startWatching();
            synchronized (fileObservers) {
                fileObservers.add(recordingsObserver);
            }
        }
        catch (Exception ex) {
            Log.e(getLogTag(), "Error in startRecordingObserver. Error=" + ex.getMessage());
        }
    }

    // A finished VLC recording hands the file over and ends its observer.
    public void handleFileObserverEvent(FileObserver observer, String watchPath,
                                        int event, String path) {
        try {
            // Example: while watching dir, a CLOSE_WRITE for "vlc-record-1.ts" builds
            // dir/vlc-record-1.ts and hands it to renameRecordingFile. Events for other names or
            // other event types are ignored, and the observer keeps running.
            if (path != null && path.trim().startsWith("vlc-record") &&
                    event == FileObserver.CLOSE_WRITE) {
                File targetFile = new File(watchPath, path);
                webInterface.renameRecordingFile(targetFile);

                // Because the observer stops after its first match, each observer handles one
                // finished recording.
                stopFileObserver(observer);
            }
        }
        catch (Exception ex) {
            Log.e(getLogTag(), "Error in handleFileObserverEvent. Error=" + ex.getMessage());
        }
    }
}
