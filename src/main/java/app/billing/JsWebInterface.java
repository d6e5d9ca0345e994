/*
 * Bridges a WebView page and its Android host activity in both directions. Page script calls the
 * @JavascriptInterface methods to read device, package and storage facts, persist values into
 * shared preferences, and list, read or write files. Native code calls back into page globals Main
 * and Platform.appManager through executeJavascript. Bridge calls arrive off the main thread, so
 * work that touches the activity, preferences or WebView is posted to mainHandler, while plain
 * getters read fields directly. File access is held to the recordings and backups folders, or to
 * shared-storage roots, by canonical-path checks. Asynchronous reads answer through
 * notifyDispatcherResult, keyed by a caller-supplied guid.
 */
package app.billing;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.InputDevice;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import app.repository.ReminderRepository;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The public fields are the state shared by the page-facing getters, the host activity and the
 * posted callbacks. Most page-driven writes happen inside mainHandler posts, while getters read
 * the fields directly on the bridge thread.
 */
public class JsWebInterface {
    /**
     * Target of every executeJavascript call; when it is null, each callback into the page
     * silently does nothing.
     */
    public WebView webView;
    public Activity activity;
    /**
     * Bound to the main looper; every method that checks it for null returns without acting when
     * it is absent, though the constructor always sets it.
     */
    public Handler mainHandler;
    public String packageName;
    public String packageTitle;
    /**
     * Filled once by setMAC at construction; stays null when there is no wlan0 interface or it
     * reports no hardware address.
     */
    public String deviceMac;
    /**
     * Persisted player type, loaded from ReminderRepository at construction and replaced only
     * through savePlayerType.
     */
    public String playerType = null;
    /**
     * Set to true by onAppLoaded and never reset anywhere in this class.
     */
    public Boolean appLoaded = false;
    public String appData;
    /**
     * One-shot value: pullPendingStartupJson hands it to the page and then clears it.
     */
    public String pendingStartupJson;
    /**
     * Rebuilt from scratch on every synchronizeAppSettings call; null until the first call.
     */
    public PurchaseInfo settings;
    /**
     * Returned as-is by getLastKeyCode and starts at 0; this class never assigns it.
     */
    public int lastKeyCode = 0;
    /**
     * Root for recordings. getRecordedFiles and fixRecordingFiles bail out while it is null or
     * blank.
     */
    public String recordingsPath = null;
    /**
     * Root for backups. The backup list, read and write methods bail out while it is null or
     * blank.
     */
    public String backupsPath = null;

    /**
     * Reads playerType first, then captures the MAC and package details once. setMAC and setPInfo
     * catch their own exceptions, leaving deviceMac or packageTitle null rather than failing
     * construction.
     */
    public JsWebInterface(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.playerType = ReminderRepository.getInstance().getPlayerType(activity);
        this.setMAC();
        this.setPInfo();
    }

    /**
     * Resolves this app's own package name and its user-visible label through PackageManager.
     */
    private void setPInfo(){
        try {
            if(this.activity != null) {
                this.packageName = this.activity.getPackageName();
                PackageManager packageManager = this.activity.getPackageManager();
                ApplicationInfo applicationInfo;
                applicationInfo = packageManager.getApplicationInfo(packageName,0);
                // getApplicationLabel returns a CharSequence. The cast throws when the label is
                // not a String; the catch then leaves packageTitle null, while packageName is
                // already set.
                final String title = (String)
                        (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "");
                this.packageTitle = title;
            }
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in setPInfo. Error=" + e.getMessage());
        }
    }

    private void setMAC(){
        String macAddr = null;
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0 is considered, case-insensitively; if none
                // exists, macAddr stays null.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] macBytes = nif.getHardwareAddress();
                // A wlan0 with no hardware address ends the search, and deviceMac becomes null.
                if (macBytes == null) {
                    break;
                }
                StringBuilder macBuilder = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two uppercase hex digits plus a colon, so bytes 0x0A,0x1B
                    // give "0A:1B:" before the trailing colon is removed.
                    macBuilder.append(String.format("%02X:",b));
                }
                // Removes the final colon; the guard skips this for a zero-length address, which
                // yields "".
                if (macBuilder.length() > 0) {
                    macBuilder.deleteCharAt(macBuilder.length() - 1);
                }
                macAddr = macBuilder.toString();
                break;
            }
        } catch (Exception ex) {
            Log.e("JSWebInterface", "Error in getMacAddr. Error=" + ex.getMessage());
        }
        this.deviceMac = macAddr;
    }

    @JavascriptInterface
    public int getLastKeyCode(){
        return this.lastKeyCode;
    }

    @JavascriptInterface
    public boolean isAppLoaded(){
        return this.appLoaded;
    }

    /**
     * Parses page settings on the main thread. Any key that is missing or JSON null resets its
     * field to null or false, because settings is replaced by a fresh PurchaseInfo on every call.
     */
    @JavascriptInterface
    public void synchronizeAppSettings(String data, boolean isChanged) {
        if(this.mainHandler == null)
            return;

        this.mainHandler.post(() -> {
            try {
                Log.i("JSWebInterface", "synchronizeAppSettingsInternal isChanged=" + isChanged);
                // A new object each time, so values from an earlier call never leak into this one;
                // blank data also leaves this fresh default object in place.
                this.settings = new PurchaseInfo();
                if(data != null && data.trim().length() != 0) {
                    Gson gson = new Gson();
                    // Malformed JSON, or text that is not an object, throws here; the catch logs
                    // it and settings keeps the defaults.
                    JsonObject jsonObject = gson.fromJson(data, JsonObject.class);
                    JsonElement playerTypeElement = jsonObject.get("playerType");
                    if (playerTypeElement != null && !playerTypeElement.isJsonNull()) {
                        this.settings.playerType = playerTypeElement.getAsString();
                    }else{
                        this.settings.playerType = null;
                    }
                    JsonElement userAgentTypeElement = jsonObject.get("userAgent");
                    if (userAgentTypeElement != null && !userAgentTypeElement.isJsonNull()) {
                        this.settings.userAgent = userAgentTypeElement.getAsString();
                    }else{
                        this.settings.userAgent = null;
                    }

                    JsonElement enableHWAcc = jsonObject.get("enableHWAcc");
                    if (enableHWAcc != null && !enableHWAcc.isJsonNull()) {
                        // A value that is an object or array throws here and aborts the remaining
                        // keys, leaving castKeepConnected at its default.
                        this.settings.forceHwAcceleration = enableHWAcc.getAsBoolean();
                    }else{
                        this.settings.forceHwAcceleration = false;
                    }
                    JsonElement castKeepConnected = jsonObject.get("castKeepConnected");
                    if (castKeepConnected != null && !castKeepConnected.isJsonNull()) {
                        this.settings.castKeepConnected = castKeepConnected.getAsBoolean();
                    }else{
                        this.settings.castKeepConnected = false;
                    }
                    Log.i("JSWebInterface", "Settings playerType=" + this.settings.playerType);
                    Log.i("JSWebInterface", "Settings userAgent=" + this.settings.userAgent);
                    Log.i("JSWebInterface", "Settings enableHWAcc=" + this.settings.forceHwAcceleration);
                    Log.i("JSWebInterface", "Settings castKeepConnected=" + this.settings.castKeepConnected);

                    // Persists only a non-null type that differs from the current one. With
                    // current "a" and incoming "b", "b" is saved; incoming "a" or a missing key
                    // changes nothing.
                    if(this.settings.playerType != null && !Objects.equals(this.playerType, this.settings.playerType)) {
                        savePlayerType(this.settings.playerType);
                        // Players are rebuilt only when the page flags the change and the host is
                        // a PlaybackController; otherwise the new type waits until the players are
                        // next created.
                        if(isChanged){
                            if (this.activity instanceof PlaybackController) {
                                ((PlaybackController) this.activity).recreateJSPlayers();
                            }
                        }
                    }
                } else {
                    Log.e("JSWebInterface", "synchronizeAppSettingsInternal got empty settings");
                }
            } catch (Exception e) {
                Log.e("JSWebInterface", "Error in synchronizeAppSettingsInternal. Error=" + e.getMessage());
            }
        });
    }

    /**
     * Both fields are set on the bridge thread before the post, so isAppLoaded returns true even
     * before the activity's onAppLoaded has run.
     */
    @JavascriptInterface
    public void onAppLoaded(String data) {
        this.appLoaded = true;
        this.appData = data;
        if(this.mainHandler == null)
            return;

        this.mainHandler.post(() -> {
            if (this.activity instanceof PlaybackController) {
                ((PlaybackController) this.activity).onAppLoaded();
            }
        });
    }

    /**
     * commit writes synchronously. The in-memory playerType is updated even when the write throws,
     * so the field and the stored value can differ until the next save.
     */
    public void savePlayerType(String type) {
        try {
            SharedPreferences.Editor editor = this.activity.getSharedPreferences("DuplexIPTVFile", Context.MODE_PRIVATE).edit();
            editor.putString("PlayerType", type);
            editor.commit();
        } catch (Exception e) {
            Log.e("AppRepository", "Error in SavePlayerType. Error=" + e.getMessage());
        }
        this.playerType = type;
    }

    /**
     * Calls executeJavascript directly, so callers must already be on the main thread, because
     * WebView.evaluateJavascript requires the UI thread.
     */
    public void notifyKeyboardClosed() {
        try {
            String fn = "Main.onNativeKeyboardClosed();";
            this.executeJavascript(fn);
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in onNativeKeyboardClosedInternal. Error=" + e.getMessage());
        }
    }

    public void notifyKeyboardOpened() {
        try {
            String fn = "Main.onNativeKeyboardOpened();";
            this.executeJavascript(fn);
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in onNativeKeyboardOpenedInternal. Error=" + e.getMessage());
        }
    }

    /**
     * Builds a call such as Main.onFileSelected('/storage/a/it\'s.ts',90,'3','1'); seconds is
     * inlined as a bare number. Like the keyboard notifiers, it must run on the main thread.
     */
    public void notifyFileSelected(String path, int seconds, String episode, String season) {
        try {
            String fn = "Main.onFileSelected('" + escapeJs(path) + "'," + seconds + ",'" + escapeJs(episode) + "','" + escapeJs(season) + "');";
            this.executeJavascript(fn);
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in onFileSelectedInternal. Error=" + e.getMessage());
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private String escapeJs(String value) {
        // Returns null, which string concatenation then turns into the text null inside the
        // quotes, so the page receives the string 'null' rather than a JS null.
        if (value == null)
            return null;
        // Backslashes are doubled first, so the backslashes added for quotes are not doubled
        // again. For example, a\b'c becomes a\\b\'c; in the other order the quote's escape would
        // be doubled and would end the literal early.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Entry point that is safe from any thread: it hands off to dispatchSubscriptionCompleted on
     * the main thread, or drops the call when there is no handler.
     */
    public void notifySubscriptionProcessCompleted(int result, String productId, String orderId, String purchaseToken, String message, int extra) {
        if(this.mainHandler == null)
            return;

        this.mainHandler.post(() -> {
            this.dispatchSubscriptionCompleted(result, productId, orderId, purchaseToken, message, extra);
        });
    }

    /**
     * Runs on the main thread. It produces, for example,
     * Main.onSubscriptionProcessCompleted(1,'p','o','t','',0); with the numeric arguments inlined
     * and the strings escaped.
     */
    public final void dispatchSubscriptionCompleted(int result, String productId, String orderId, String purchaseToken, String message, int extra) {
        try {
            String fn = "Main.onSubscriptionProcessCompleted(" + result + ",'" + escapeJs(productId) + "','" + escapeJs(orderId) + "','" + escapeJs(purchaseToken) + "','" + escapeJs(message) + "'," + extra + ");";
            this.executeJavascript(fn);
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in onSubscriptionProcessCompletedInternal. Error=" + e.getMessage());
        }
    }

    /**
     * The colour and image strings pass through untouched; only a PlaybackController host acts on
     * them.
     */
    @JavascriptInterface
    public void setBackground(String color, String image){
        if(this.mainHandler == null)
            return;

        this.mainHandler.post(() -> {
            if (this.activity instanceof PlaybackController){
                ((PlaybackController)this.activity).setBackground(color, image);
            }
        });
    }

    /**
     * The raw JSON is handed to ReminderRepository on the main thread; parsing and storage happen
     * there.
     */
    @JavascriptInterface
    public void onReminderItemsChanged(String data) {
        if(this.mainHandler == null)
            return;

        this.mainHandler.post(() -> ReminderRepository.getInstance().saveRemindersFromJson(this.activity,data));
    }

    /**
     * All three values go into one editor and one commit, so SharedPreferences applies them
     * together rather than one by one.
     */
    @JavascriptInterface
    public void onSynchronizeJSDevice(String deviceMAC, String deviceKey, String deviceRID) {
        if(this.mainHandler == null)
            return;

        this.mainHandler.post(() -> {
            try {
                SharedPreferences.Editor editor = this.activity.getSharedPreferences("DuplexIPTVFile", Context.MODE_PRIVATE).edit();
                editor.putString("deviceMAC", deviceMAC);
                editor.putString("deviceKey", deviceKey);
                editor.putString("deviceRID", deviceRID);
                editor.commit();
            } catch (Exception e) {
                Log.e("AppRepository", "Error in saveDeviceData. Error=" + e.getMessage());
            }
        });
    }

    /**
     * Both endpoints are committed together in one editor, as with the device values.
     */
    @JavascriptInterface
    public void onSynchronizeJSEndPoints(String servicesEndPoint, String epgEndPoint) {
        if(this.mainHandler == null)
            return;

        this.mainHandler.post(() -> {
            try {
                SharedPreferences.Editor editor = this.activity.getSharedPreferences("DuplexIPTVFile", Context.MODE_PRIVATE).edit();
                editor.putString("servicesEndPoint", servicesEndPoint);
                editor.putString("epgEndPoint", epgEndPoint);
                editor.commit();
            } catch (Exception e) {
                Log.e("AppRepository", "Error in saveEndPoints. Error=" + e.getMessage());
            }
        });
    }

    /**
     * Stores the page's clock beside the native clock in one commit. A pair such as JSTime 1000
     * and NativeTime 1250 shows a 250 ms offset between them.
     */
    @JavascriptInterface
    public void onSynchronizeJSTime(long JSTime) {
        if(this.mainHandler == null)
            return;

        this.mainHandler.post(() -> {
            try {
                SharedPreferences.Editor editor = this.activity.getSharedPreferences("DuplexIPTVFile", Context.MODE_PRIVATE).edit();
                editor.putLong("JSTime", JSTime);
                // The native time is taken when the posted task runs, a little after the page made
                // the call, so the pair includes that posting delay.
                editor.putLong("NativeTime", System.currentTimeMillis());
                editor.commit();
            } catch (Exception e) {
                Log.e("AppRepository", "Error in saveSynchronizedDateTime. Error=" + e.getMessage());
            }
        });
    }

    /**
     * Safe from any thread: it serializes the result, strips line breaks, and posts the page
     * callback to the main thread. Without a handler, the result is dropped.
     */
    public final void notifyDispatcherResult(String guid, JSONObject result) {
        try {
            String data = result.toString();
            // Removes real CR/LF characters; JSONObject.toString escapes newlines that appear
            // inside values, so this mainly guards against raw ones.
            data = data.replaceAll("(\r\n|\n)", "");
            // Inside the Java string, \\r and \\n become the regex escapes \r and \n, so this
            // pattern matches the same characters as the line above.
            data = data.replaceAll("(\\r\\n|\\n)", "");
            // Matches the two-character text sequences backslash-n and backslash-r-backslash-n, so
            // a value serialized as "a\nb" reaches the page as "ab".
            data = data.replaceAll("(\\\\r\\\\n|\\\\n)", "");

            // escapeJs is applied to the JSON text itself, so its quotes and backslashes survive
            // inside the single-quoted literal, and the page receives JSON text to parse.
            String fn = "Platform.appManager.onDispatchFunctionResult('" + escapeJs(guid) + "','" + escapeJs(data) + "'); ";

            if(this.mainHandler != null)
                this.mainHandler.post(() -> this.executeJavascript(fn));
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in notifyDispatcherResult " + e.getMessage());
        }
    }

    /**
     * Passes a null callback, so any return value of the script is discarded; exceptions are
     * logged and not rethrown.
     */
    public final void executeJavascript(String script) {
        try {
            if(webView == null)
                return;

            webView.evaluateJavascript(script, null);
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in executeJSFunctionInternal " + e.getMessage());
        }
    }

    /**
     * Read-and-clear: the first call returns the stored JSON and any later call returns null until
     * the field is set again.
     */
    @JavascriptInterface
    public String pullPendingStartupJson() {
        String json = this.pendingStartupJson;
        this.pendingStartupJson = null;
        return json;
    }

    /**
     * Sends the error response for an async read: status -1, the message, and no content.
     */
    public final void notifyReadTextFileError(final String guid, String errorMessage) {
        try {
            JSONObject response = new JSONObject();
            response.put("status", -1);
            response.put("errorMessage", errorMessage);
            // org.json removes a key when it is given null, so the response has no content64 key
            // at all rather than a null one.
            response.put("content64", null);
            this.notifyDispatcherResult(guid, response);
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in notifyReadTextFileAsyncError " + e.getMessage());
        }
    }

    /**
     * Base64 with NO_WRAP turns the UTF-8 bytes into a single line with no quotes or backslashes,
     * so the stripping and quoting in notifyDispatcherResult cannot alter the content.
     */
    public final void notifyReadTextFileSuccess(final String guid, String contents) {
        try {
            String contentsBase64 = Base64.encodeToString(contents.getBytes("UTF-8"), Base64.NO_WRAP);

            JSONObject response = new JSONObject();
            response.put("status", 0);
            response.put("errorMessage", "");
            response.put("content64", contentsBase64);
            this.notifyDispatcherResult(guid, response);
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in notifyReadTextFileAsyncSuccess " + e.getMessage());
        }
    }

    @JavascriptInterface
    public String getPName() {
        return this.packageName;
    }

    @JavascriptInterface
    public String getPTitle() {
        return this.packageTitle;
    }

    /**
     * Static, returning for example "33-13" from the SDK level and release; null if reading the
     * build fields throws.
     */
    @JavascriptInterface
    public static String getSDKVersion() {
        String result = null;
        try {
            result = Build.VERSION.SDK_INT + "-" + Build.VERSION.RELEASE;
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in getSDKVersion. Error=" + e.getMessage());
        }
        return result;
    }

    @JavascriptInterface
    public int getSDKVersionValue() {
        int result = 0;
        try {
            result = Build.VERSION.SDK_INT;
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in getSDKVersionValue. Error=" + e.getMessage());
        }
        return result;
    }

    /**
     * BASE_OS is cut to 16 characters and its punctuation collapsed to dashes; an empty or blank
     * value comes back as "".
     */
    @JavascriptInterface
    public String getOSVersion() {
        String result = null;
        try {
            result = Build.VERSION.BASE_OS;
            result = this.sanitizeFileName(result, 16);
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in getOSVersion. Error=" + e.getMessage());
        }
        return result;
    }

    /**
     * Total device RAM in bytes from ActivityManager.MemoryInfo; 0 on any failure.
     */
    @JavascriptInterface
    public long getDeviceMemory() {
        long result = 0;
        try {
            ActivityManager actManager = (ActivityManager) this.activity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            result = memInfo.totalMem;
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in getDeviceMemory. Error=" + e.getMessage());
        }
        return result;
    }

    /**
     * -2 means the lookup threw, -1 means no UiModeManager, and any other value is the platform UI
     * mode type.
     */
    @JavascriptInterface
    public int getDeviceMode() {
        int result = -2;
        try {
            UiModeManager uiModeManager = (UiModeManager) this.activity.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager == null) {
                result = -1;
            } else {
                result = uiModeManager.getCurrentModeType();
            }
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in getDeviceMode. Error=" + e.getMessage());
        }
        return result;
    }

    /**
     * Manufacturer "google" with model "Pixel 7" gives "Google Pixel 7"; model "googlePixel"
     * starts with "google" and gives "GooglePixel".
     */
    @JavascriptInterface
    public String getDeviceName() {
        String result = null;
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // The prefix test is case-sensitive, and this branch skips sanitizing and the
            // 48-character limit.
            if (model.startsWith(manufacturer)) {
                result = capitalizeWords(model);
            } else {
                result = sanitizeFileName(capitalizeWords(manufacturer) + " " + model, 48);
            }
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in getDeviceName. Error=" + e.getMessage());
        }
        return result;
    }

    /**
     * Cuts the text to maxAllowed characters, then replaces each run of listed punctuation with
     * one dash. A maxAllowed of zero or less skips the cut.
     */
    public final String sanitizeFileName(String fileName, int maxAllowed) {
        String result = fileName;
        // Null, empty or whitespace-only input returns "" rather than null, which getOSVersion and
        // getDeviceName pass straight to the page.
        if(fileName == null || fileName.trim().length() == 0) {
            return "";
        }
        try {
            if(maxAllowed > 0) {
                if (fileName.length() > maxAllowed) {
                    fileName = fileName.substring(0, maxAllowed);
                }
            }
            // "A.B//C" becomes "A-B-C". Because the cut happens first and each run shrinks to one
            // character, the result never exceeds maxAllowed.
            result = fileName.replaceAll("[-\\[\\]^/,'*:.!><~@#$%+=?|\"\\\\()]+", "-");
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in FixString. Error=" + e.getMessage());
            result = fileName;
        }
        return result;
    }

    /**
     * Uppercases the first letter of each whitespace-separated word and leaves every other
     * character as it is; empty or null input returns unchanged.
     */
    public final String capitalizeWords(String word) {
        String result = word;
        if (TextUtils.isEmpty(word)) {
            return result;
        }

        char[] arr = word.toCharArray();
        boolean capitalize = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            // Non-letters do not clear the flag, so "7a (tv" becomes "7A (Tv": the first letter
            // after whitespace is uppercased even when digits or symbols come before it.
            if (capitalize && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalize = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalize = true;
            }
            phrase.append(c);
        }
        result = phrase.toString();
        return result;
    }

    /**
     * Always reports 1.
     */
    @JavascriptInterface
    public int getIsOfficial() {
        return 1;
    }

    /**
     * Delegates to ReminderRepository; 0 when that throws.
     */
    @JavascriptInterface
    public int getHomeMigrationStatus() {
        int result = 0;
        try {
            result = ReminderRepository.getInstance().getHomeMigrationStatus(this.activity);
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in getHomeMigrationStatus. Error=" + e.getMessage());
        }
        return result;
    }

    /**
     * Builds an identifier from this package's signing certificates: their SHA-1 digests joined by
     * dashes, or "" on any failure.
     */
    @JavascriptInterface
    public String getPublisherID() {
        String result = "";
        try {
            PackageInfo packageInfo = null;
            PackageManager pm = this.activity.getPackageManager();
            String packageName = this.activity.getPackageName();
            Signature[] signatures = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                if (packageInfo != null && packageInfo.signingInfo != null) {
                    // With several signers, every current signer is used; otherwise the
                    // certificate history is used, which can hold more than one past certificate
                    // and so give several digests.
                    if (packageInfo.signingInfo.hasMultipleSigners()) {
                        signatures = packageInfo.signingInfo.getApkContentsSigners();
                    } else {
                        signatures = packageInfo.signingInfo.getSigningCertificateHistory();
                    }
                }
            } else {
                packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                // Before API 28 the older signatures field is used, but only when its first entry
                // exists; otherwise signatures stays null and the digest is "".
                if (packageInfo != null && packageInfo.signatures != null && packageInfo.signatures.length != 0 && packageInfo.signatures[0] != null) {
                    signatures = packageInfo.signatures;
                }
            }
            result = computeSignatureDigest(signatures);
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in getPublisherID. Error=" + e.getMessage());
            result = "";
        }
        return result;
    }

    /**
     * Null or empty input gives "". If any digest step throws, the whole result is "", never a
     * partial list.
     */
    public final String computeSignatureDigest(Signature[] signatures){
        String result = "";
        try {
            if( signatures == null || signatures.length == 0){
                return "";
            }

            for (Signature signature : signatures) {
                MessageDigest messagedigest = MessageDigest.getInstance("SHA1");
                messagedigest.update(signature.toByteArray());
                // Base64.DEFAULT ends the output with a newline, which trim removes; a 20-byte
                // SHA-1 gives 28 characters.
                String signatureStr = Base64.encodeToString(messagedigest.digest(), Base64.DEFAULT).trim();
                // The dash goes only between entries, so two signatures give "X-Y" and one gives
                // "X".
                if(result.trim().length() > 0)
                    result += "-";
                result += signatureStr;
            }
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in getSignatureDigest. Error=" + e.getMessage());
            result = "";
        }
        return result;
    }

    /**
     * Lists every input device as id-sources pairs joined by commas, for example "2-257,6-769".
     */
    @JavascriptInterface
    public String getInputDevicesIDs() {
        String result = "";
        try {
            int[] ids = InputDevice.getDeviceIds();
            for (int id : ids) {
                if(result != ""){
                    result += ",";
                }
                result += id + "-";
                // If a device disappears between getDeviceIds and getDevice, getDevice returns
                // null, the call throws, and the whole result becomes "".
                result += InputDevice.getDevice(id).getSources();
            }
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in getInputDevicesIDs. Error=" + e.getMessage());
            result = "";
        }
        return result;
    }

    /**
     * The package that installed this app, or "" when the platform reports none or the lookup
     * throws.
     */
    @JavascriptInterface
    public String getInstallerName() {
        String result = "";
        try {
            PackageManager pm = this.activity.getPackageManager();
            String installer = pm.getInstallerPackageName(this.activity.getPackageName());
            if(installer != null) {
                result = installer;
            }
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in getInstallerName. Error=" + e.getMessage());
        }
        return result;
    }

    /**
     * Returns AppHelper's int answer for the named feature unchanged.
     */
    @JavascriptInterface
    public int hasFeature(String feature){
        return AppHelper.hasFeature(this.activity, feature);
    }

    @JavascriptInterface
    public int hasRemoteControl(){
        return AppHelper.hasRemoteControl();
    }

    @JavascriptInterface
    public int isTVDevice(){
        return AppHelper.isTVDevice(this.activity);
    }

    /**
     * 1 with a touchscreen feature, 0 without, and -1 when the check throws.
     */
    @JavascriptInterface
    public int isTouchSupported() {
        int result = -1;
        try {
            boolean hasTouchscreen = this.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
            if (hasTouchscreen) {
                result = 1;
            } else {
                result = 0;
            }
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in isTouchSupported. Error=" + e.getMessage());
        }
        return result;
    }

    /**
     * Returns the value captured at construction; it is not re-read from the interfaces.
     */
    @JavascriptInterface
    public String getDeviceMAC() {
        String result = null;
        try {
            result = this.deviceMac;
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in getDeviceMAC. Error=" + e.getMessage());
        }
        return result;
    }

    /**
     * Reads Settings.Secure.ANDROID_ID; null when there is no activity or the lookup fails.
     */
    @JavascriptInterface
    public String getDeviceID() {
        String result = null;
        try {
            if(this.activity == null)
                return result;

            ContentResolver cR = this.activity.getContentResolver();
            result = Settings.Secure.getString(cR, Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in getDeviceID. Error=" + e.getMessage());
        }
        return result;
    }

    /**
     * Returns a JSON array of path and size for the regular files directly in the recordings root.
     * It is "" when the root is unset, and "[]" when the root cannot be listed.
     */
    @JavascriptInterface
    public String getRecordedFiles() {
        String result = "";
        try {
            if(this.recordingsPath == null || this.recordingsPath.trim().length() == 0) {
                Log.e("JSWebInterface", "getRecordedFiles aborted. rootRecordingsPath is null");
                return result;
            }

            // Flattens the per-folder recordings first, so files that were still in subfolders
            // appear in this same listing.
            fixRecordingFiles();

            JSONArray outputJson = new JSONArray();
            File root = new File(this.recordingsPath);
            File[] dirs = root.listFiles();
            if (dirs == null) {
                return outputJson.toString();
            }

            for (int ii = 0; ii < dirs.length; ii++) {
                File entry = dirs[ii];
                // Folders are skipped, including any left behind after flattening.
                if(!entry.isDirectory()){
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("path", entry.getAbsolutePath());
                    jsonObj.put("size", entry.length());
                    outputJson.put(jsonObj);
                }
            }

            result = outputJson.toString();
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in getRecordedFiles. Error=" + e.getMessage());
        }

        return result;
    }

    /**
     * Returns a JSON array describing the backup files in the backups root. It is "" when the root
     * is unset, and "[]" when the root cannot be listed.
     */
    @JavascriptInterface
    public String getBackupsFiles() {
        String result = "";
        try {
            if (this.backupsPath == null || this.backupsPath.trim().length() == 0) {
                Log.e("JSWebInterface", "getBackupsFiles aborted. rootBackupsPath is null");
                return result;
            }

            File root = new File(this.backupsPath);
            File[] dirs = root.listFiles();
            JSONArray outputJson = new JSONArray();
            if (dirs == null) {
                return outputJson.toString();
            }
            for (int ii = 0; ii < dirs.length; ii++) {

                File entry = dirs[ii];
                if(!entry.isDirectory()){
                    // The extension runs from the last dot, including the dot, so "home.tar.x"
                    // gives ".x"; a name without a dot is skipped.
                    String ext = entry.getName().lastIndexOf(".") < 0 ? "" : entry.getName().substring(entry.getName().lastIndexOf("."));
                    if(ext == null || ext.trim().length() == 0)
                        continue;

                    // Compared in lower case, so any capitalization of the backup extension
                    // matches.
                    if (Objects.equals(ext.trim().toLowerCase(), ".duplexBAK".toLowerCase())) {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("name", entry.getName());
                        jsonObj.put("path", entry.getAbsolutePath());
                        jsonObj.put("size", entry.length());
                        // createdAt actually carries the last-modified time in epoch milliseconds.
                        jsonObj.put("createdAt", entry.lastModified());
                        outputJson.put(jsonObj);
                    }
                }
            }
            result = outputJson.toString();
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in getBackupsFiles. Error=" + e.getMessage());
        }

        return result;
    }

    /**
     * Goes exactly one level deep: files directly in the root stay untouched, each file inside a
     * first-level folder is moved up, and deeper folders are ignored.
     */
    public void fixRecordingFiles() {
        try {
            if(this.recordingsPath == null || this.recordingsPath.trim().length() == 0) {
                Log.e("JSWebInterface", "fixRecordingFiles aborted. rootRecordingsPath is null");
                return;
            }

            File root = new File(this.recordingsPath);
            File[] dirs = root.listFiles();
            // listFiles returns null for an unreadable folder; the resulting exception is caught
            // and ends the whole pass.
            for (int ii = 0; ii < dirs.length; ii++) {
                File entry = dirs[ii];
                if(entry.isDirectory()){
                    File[] files = entry.listFiles();
                    for (int kk = 0; kk < files.length; kk++) {
                        File subEntry = files[kk];
                        if(!subEntry.isDirectory()){
                            renameRecordingFile(subEntry);
                        }
                    }
                }
            }
        }catch (Exception e){
            Log.e("JSWebInterface", "Error in fixRecordingFiles. Error=" + e.getMessage());
        }
    }

    /**
     * Moves one file up out of its folder into the recordings root, with a timestamped name built
     * from the folder name, then tries to delete that folder.
     */
    public void renameRecordingFile(File file) {
        try {
            Log.i("JSWebInterface", "onRecordingFinished file " + file.getAbsolutePath());
            if (!file.exists()) {
                return;
            }

            // Holds the full file name; ext takes everything from the last dot, or "" when there
            // is none.
            String nameWoExt = file.getName();
            File parent = file.getParentFile();
            if(parent == null) {
                return;
            }
            String parentName = parent.getName();
            if (parentName == null || parentName.trim().length() == 0) {
                return;
            }

            String parentPath = parent.getParent();
            String ext = nameWoExt.lastIndexOf(".") < 0 ? "" : nameWoExt.substring(nameWoExt.lastIndexOf("."));


            // A file rec.ts inside folder News becomes ddMMyyyy-HHmmssSSS-News.ts; the
            // 18-character time part is the local clock to the millisecond.
            String currentDateTime = new SimpleDateFormat("ddMMyyyy-HHmmssSSS").format(new Date());
            String newName = currentDateTime + "-" + parentName + ext;

            // parentPath is the folder's own parent, so the file lands one level up, beside the
            // folder it came from.
            File renamed = new File(parentPath, newName);
            if(file.renameTo(renamed)){
                // delete only succeeds on an empty folder. With several files, the folder remains
                // until the last one has been moved, and the failures in between are only logged.
                if(!parent.delete()){
                    Log.i("JSWebInterface", "onRecordingFinished failed to remove parent folder " + parent.getAbsolutePath());
                }
                Log.i("JSWebInterface", "onRecordingFinished renamed to " + renamed.getAbsolutePath());
            }else{
                Log.i("JSWebInterface", "onRecordingFinished failed to rename to " + renamed.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in onRecordingFinished. Error=" + e.getMessage());
        }
    }

    /**
     * Deletes a file only when its canonical path lies inside the recordings or backups folder;
     * anything else is logged and left alone.
     */
    @JavascriptInterface
    public void removeFile(String filePath) {
        try {
            Log.i("JSWebInterface", "removeFile file " + filePath);
            File file = new File(filePath);
            if (!isInsideFolder(new File(this.recordingsPath), file) && !isInsideFolder(new File(this.backupsPath), file)) {
                Log.e("JSWebInterface", "removeFile aborted. file is outside recordings and backups folders");
                return;
            }
            if (!file.exists()) {
                return;
            }

            if(!file.delete()){
                Log.i("JSWebInterface", "removeFile failed to remove " + file.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in removeFile. Error=" + e.getMessage());
        }
    }

    /**
     * Returns a backup's text, or null on any failure. The name is resolved inside the backups
     * root and must include its extension, as in the name field from getBackupsFiles.
     */
    @JavascriptInterface
    public String ReadBackupFile(String fileName) {
        String result = "";

        try {
            Log.i("JSWebInterface", "ReadBackupFile file " + fileName);
            if (this.backupsPath == null || this.backupsPath.trim().length() == 0) {
                Log.e("JSWebInterface", "ReadBackupFile aborted. rootBackupsPath is null");
                return null;
            }
            if (fileName == null || fileName.trim().length() == 0) {
                Log.e("JSWebInterface", "ReadBackupFile aborted. fileName is null");
                return null;
            }

            // A name such as ../x resolves outside the root, and the canonical check below rejects
            // it.
            File file = new File(this.backupsPath, fileName);
            if (!isInsideFolder(new File(this.backupsPath), file)) {
                Log.e("JSWebInterface", "ReadBackupFile aborted. file is outside backups folder");
                return null;
            }
            if (file.exists() == false) {
                Log.e("JSWebInterface", "ReadBackupFile aborted. file not exists");
                return null;
            }

            // The whole file is read into memory sized by its length and decoded with the platform
            // default charset, UTF-8 on Android.
            byte content[] = new byte[(int) file.length()];
            try (FileInputStream inStream = new FileInputStream(file)) {
                inStream.read(content);
            }
            String data = new String(content);
            result = data;
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in ReadBackupFile. Error=" + e.getMessage());
            result = null;

        }

        return result;
    }

    /**
     * Writes data to name plus the backup extension in the backups root and returns the absolute
     * path, or null when the root, name or data is blank, or when writing fails.
     */
    @JavascriptInterface
    public String WriteBackupFile(String fileName, String data) {
        String result = null;

        try {
            Log.i("JSWebInterface", "WriteBackupFile file " + fileName);
            if (this.backupsPath == null || this.backupsPath.trim().length() == 0) {
                Log.e("JSWebInterface", "WriteBackupFile aborted. rootBackupsPath is null");
                return null;
            }
            if (fileName == null || fileName.trim().length() == 0) {
                Log.e("JSWebInterface", "WriteBackupFile aborted. fileName is null");
                return null;
            }
            if (data == null || data.trim().length() == 0) {
                Log.e("JSWebInterface", "WriteBackupFile aborted. data is null");
                return null;
            }

            // The extension is added before the path check, so callers pass a bare name, and the
            // result matches what getBackupsFiles lists.
            fileName += ".duplexBAK";

            File file = new File(this.backupsPath, fileName);
            if (!isInsideFolder(new File(this.backupsPath), file)) {
                Log.e("JSWebInterface", "WriteBackupFile aborted. file is outside backups folder");
                return null;
            }
            // An existing backup of the same name is replaced, not appended to.
            if (file.exists())
                file.delete();


            try (FileOutputStream fout = new FileOutputStream(file)) {
                // Encodes with the default charset, which matches the decoding in ReadBackupFile.
                fout.write(data.getBytes());
            }

            result = file.getAbsolutePath();
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in WriteBackupFile. Error=" + e.getMessage());
            result = null;
        }

        return result;
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the prefix test.
     */
    private boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        // The trailing separator stops a sibling from matching: folder /a/rec would otherwise
        // accept /a/recordings2/x.
        if (!folderPath.endsWith(File.separator)) {
            folderPath += File.separator;
        }
        return file.getCanonicalPath().startsWith(folderPath);
    }

    // The page reads files only from shared storage, the volumes under /storage, and /mnt, where the file
    // picker opens; the app's own files stay out of its reach.
    private boolean isInsideStorage(File file) throws IOException {
        // Each root is canonicalized too, so a path reached through a symlinked storage mount
        // still matches its real location.
        return isInsideFolder(Environment.getExternalStorageDirectory(), file) || isInsideFolder(new File("/storage"), file)
                || isInsideFolder(new File("/mnt"), file);
    }

    /**
     * Lists a folder given relative to external storage as a JSON array of name, path, isDir and
     * size. It returns null for a null or missing path or on error, and "[]" for an empty or
     * unreadable folder.
     */
    @JavascriptInterface
    public String listFolderItems(String path) {
        String result = "";

        try {
            Log.i("JSWebInterface", "listFolderItems path " + path);
            if (path == null) {
                Log.e("JSWebInterface", "listFolderItems aborted. path is null");
                return null;
            }

            File file = Environment.getExternalStorageDirectory();
            // "", "/" and "//" all mean the storage root itself; any other value, such as
            // "Movies", is appended to it.
            if (!Objects.equals(path, "") && !Objects.equals(path, "/") && !Objects.equals(path, "//")) {
                file = new File(file.getPath(), path);
            }
            if (file.exists() == false) {
                Log.e("JSWebInterface", "listFolderItems aborted. path not exists");
                return null;
            }

            JSONArray outputJson = new JSONArray();
            File[] dirs = file.listFiles();
            if (dirs == null || dirs.length == 0) {
                result = outputJson.toString();
                return result;
            }

            for (int ii = 0; ii < dirs.length; ii++) {
                File entry = dirs[ii];
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("name", entry.getName());
                jsonObj.put("path", entry.getPath());
                // Folders report isDir 1 and size 0; files report isDir 0 and their length in
                // bytes.
                if (entry.isDirectory() == true) {
                    jsonObj.put("isDir", 1);
                    jsonObj.put("size", 0);
                } else {
                    jsonObj.put("isDir", 0);
                    jsonObj.put("size", entry.length());
                }
                outputJson.put(jsonObj);
            }

            result = outputJson.toString();
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in listFolderItems. Error=" + e.getMessage());
            result = null;
        }

        return result;
    }

    /**
     * Reads a whole file as text; null on failure. The path is absolute and must lie inside one of
     * the storage roots.
     */
    @JavascriptInterface
    public String readTextFile(String filePath) {
        String result = "";

        try {
            Log.i("JSWebInterface", "readTextFile filePath " + filePath);
            if (filePath == null || filePath.trim().length() == 0) {
                Log.e("JSWebInterface", "readTextFile aborted. filePath is null");
                return null;
            }

            File file = new File(filePath);
            // The location check comes before the existence check, so a path outside storage is
            // rejected whether or not it exists.
            if (!isInsideStorage(file)) {
                Log.e("JSWebInterface", "readTextFile aborted. file is outside storage");
                return null;
            }
            if (file.exists() == false) {
                Log.e("JSWebInterface", "readTextFile aborted. file not exists");
                return null;
            }

            byte fileContent[] = new byte[(int) file.length()];
            try (FileInputStream inStream = new FileInputStream(file)) {
                inStream.read(fileContent);
            }
            String data = new String(fileContent);
            result = data;
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in readTextFile. Error=" + e.getMessage());
            result = null;
        }

        return result;
    }

    /**
     * params must be a JSON object with filePath. The outcome, success or error, always goes back
     * through notifyDispatcherResult under the same guid.
     */
    @JavascriptInterface
    public void readTextFileAsync(final String guid, String params) {
        try {
            String filePath = null;
            JSONObject paramsJson = new JSONObject(params);
            // getString throws when the key is missing; the catch then reports that exception's
            // message as the error.
            filePath = paramsJson.getString("filePath");
            Log.i("JSWebInterface", "readTextFile filePath " + filePath);
            if (filePath == null || filePath.trim().length() == 0) {
                Log.e("JSWebInterface", "readTextFile aborted. filePath is null");
                this.notifyReadTextFileError(guid, "FilePath is null");
                return;
            }

            File file = new File(filePath);
            if (!isInsideStorage(file)) {
                Log.e("JSWebInterface", "readTextFile aborted. file is outside storage");
                this.notifyReadTextFileError(guid, "File is outside storage");
                return;
            }
            if (file.exists() == false) {
                Log.e("JSWebInterface", "readTextFile aborted. file not exists");
                this.notifyReadTextFileError(guid, "File not exists");
                return;
            }

            byte fileContent[] = new byte[(int) file.length()];
            try (FileInputStream inStream = new FileInputStream(file)) {
                inStream.read(fileContent);
            }
            // The read itself happens during this bridge call; only the delivery of the result to
            // the page is posted to the main thread.
            this.notifyReadTextFileSuccess(guid, new String(fileContent));
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in readTextFile. Error=" + e.getMessage());
            this.notifyReadTextFileError(guid, e.getMessage());
        }
    }

    @JavascriptInterface
    public String getPlayerType() {
        return this.playerType;
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE with request code 1; the user's answer goes to the
     * activity's permission callback, not back to the page.
     */
    @JavascriptInterface
    public void requestStorageAccessPermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissions = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this.activity, permissions, 1);
            }
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in requestStorageAccessPermission. Error=" + e.getMessage());
        }
    }

    /**
     * Below API 23 the permission counts as granted at install, so the method returns true; false
     * also covers a failed check.
     */
    @JavascriptInterface
    public boolean hasStorageAccessPermission() {
        boolean result = false;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Marshmallow+
                if (activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Log.i("JSWebInterface", "Permission granted SDK>=23");
                    result = true;
                } else {
                    result = false;
                    Log.i("JSWebInterface", "Permission not granted SDK>=23. Needs to request it");
                }
            } else {
                Log.i("JSWebInterface", "Permission granted SDK<23.");
                result = true;
            }
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in hasStorageAccessPermission. Error=" + e.getMessage());
        }

        return result;
    }

    /**
     * Vibrates for time milliseconds; from API 26 a one-shot effect with amplitude 5 on the
     * platform's 1 to 255 scale is used.
     */
    @JavascriptInterface
    public void vibrate(int time) {
        try {
            Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(time, 5));
            } else {
                //deprecated in API 26
                v.vibrate(time);
            }
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in vibrate. Error=" + e.getMessage());
        }
    }

    /**
     * Runs the purchase flow on the main thread. If the activity is not a PlaybackController, the
     * cast throws and the catch only logs it.
     */
    @JavascriptInterface
    public void startSubscriptionProcess(int productType, String planName, String targetMAC, String targetKey) {
        if(this.mainHandler == null)
            return;

        this.mainHandler.post(() -> {
            try {
                int res = ((PlaybackController) this.activity).startPurchaseFlow(productType, planName, targetMAC, targetKey);
                // Codes 0 and 10 return without any page callback; every other code is reported to
                // the page at once.
                if(res == 0 || res == 10){
                    return;
                }
                // The page receives productType as the result, planName as the product id,
                // targetMAC as the order id, targetKey as the token, an empty message, and the
                // code as the extra value.
                this.dispatchSubscriptionCompleted(productType, planName, targetMAC, targetKey, "", res);
            } catch (Exception e) {
                Log.e("JSWebInterface", "Error in startSubscriptionProcessInternal. Error=" + e.getMessage());
            }
        });
    }

    /**
     * Posted to the main thread; only a PlaybackController host opens the selector.
     */
    @JavascriptInterface
    public void openFileSelector(String title, int type) {
        if(this.mainHandler == null)
            return;

        this.mainHandler.post(() -> {
            if (this.activity instanceof PlaybackController) {
                ((PlaybackController) this.activity).openFileSelector(title, type);
            }
        });
    }

    /**
     * Opens the system details screen for this app's own package in a new task.
     */
    @JavascriptInterface
    public void openDeviceSettings() {
        try {
            Intent intent = new Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + this.activity.getPackageName())
            );
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.activity.startActivity(intent);
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in openDeviceSettings. Error=" + e.getMessage());
        }
    }

    /**
     * Finishes the hosting activity; no effect without one.
     */
    @JavascriptInterface
    public void terminateApp() {
        try {
            if(this.activity == null)
                return;

            this.activity.finish();
        } catch (Exception e) {
            Log.e("JSWebInterface", "Error in terminateApp. Error=" + e.getMessage());
        }
    }
}
