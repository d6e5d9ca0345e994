/*
 * Static Android helpers for classifying the device platform, encrypting and decrypting text with
 * AES in CBC mode, checking foreground state, trimming paths and entering immersive full screen.
 * detectPlatformType combines hasRemoteControl, hasFeature and isTVDevice, which return int codes
 * where 1 means yes, 0 means no and negative values report a failure. encryptText and decryptText
 * both call deriveCibKey and deriveCkbKey with offset 0, and those helpers rebuild byte arrays
 * from string resources through parseByteList, so both directions use the same key and IV as long
 * as the resources stay the same. Apart from fileNameOf, parseByteList and the two key helpers,
 * every method catches its exceptions and returns a sentinel value instead of throwing.
 */
package app.billing;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.Base64;
import android.util.Log;
import android.view.InputDevice;
import android.view.View;

import app.logging.LogHelper;

import com.duplexiptv.R;

import java.io.File;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AppHelper
{
    public static int notificationId = 1;
    public static boolean initialized = false;

    public static int detectPlatformType(Activity activity) {
        String tag = "AppHelper";

        try {
            int hasRemote = hasRemoteControl();
            boolean hasLiveTV = (hasFeature(activity, PackageManager.FEATURE_LIVE_TV) == 1);
            boolean hasFireTV = (hasFeature(activity, "amazon.hardware.fire_tv") == 1);

            Log.i(tag, "detectAndroidPlatformType hasRemote=" + hasRemote + " hasLiveTV=" + hasLiveTV + " hasFireTV=" + hasFireTV);

            int type = 1;
            boolean isTV = (isTVDevice(activity) == 1);

            // TV mode gives 3 on Fire TV and 1 otherwise; outside TV mode a remote or live TV gives 2, else 0
            if (isTV) {
                type = hasFireTV ? 3 : 1;
            } else if (hasRemote == 1 || hasLiveTV) {
                type = 2;
            } else {
                type = 0;
            }

            Log.i(tag, "detectAndroidPlatformType platformType=" + type);

            return type;

        } catch (Exception e) {
            LogHelper.logError(e, LogHelper.newBuilder("Error in detectAndroidPlatformType. Error="), tag);
            // Any exception gives 0, the same result as a device with no TV mode, no remote and no
            // live TV.
            return 0;
        }
    }

    /**
     * Returns 1 at the first non-virtual input device whose sources include the D-pad source, 0 if
     * no such device exists, and -1 if enumeration throws.
     */
    public static int hasRemoteControl() {
        String tag = "AppHelper";

        try {
            int[] deviceIds = InputDevice.getDeviceIds();
            for (int id : deviceIds) {
                InputDevice device = InputDevice.getDevice(id);
                if (!device.isVirtual()) {
                    int sources = device.getSources();
                    int requiredSource = InputDevice.SOURCE_DPAD;
                    // The mask test requires every bit of SOURCE_DPAD, so a device that shares
                    // only some of those bits does not count as a remote.
                    if ((sources & requiredSource) == requiredSource) {
                        return 1;
                    }
                }
            }
            return 0;
        } catch (Exception e) {
            LogHelper.logError(e, LogHelper.newBuilder("Error in hasRemoteControl. Error="), tag);
            return -1;
        }
    }

    /**
     * Returns 1 when the feature is present, 0 when it is absent and -1 when the package manager
     * call throws. Callers compare the result with 1, so they treat a failure as absent.
     */
    public static int hasFeature(Activity activity, String featureName) {
        String tag = "AppHelper";

        try {
            return activity.getPackageManager().hasSystemFeature(featureName) ? 1 : 0;
        } catch (Exception e) {
            LogHelper.logError(e, LogHelper.newBuilder("Error in hasFeature. Error="), tag);
            return -1;
        }
    }

    /**
     * Reverses encryptText: Base64-decodes the input, decrypts it with the resource-derived key
     * and IV, and reads the bytes back as UTF-8. Null, empty or whitespace-only input returns null
     * before any key work is done. Bad Base64, a padding failure or a missing resource also ends
     * in the catch and returns null, so callers cannot tell these cases apart.
     */
    public static String decryptText(Context context, String encrypted) {
        String tag = "AppHelper";

        try {
            if (encrypted == null || encrypted.trim().length() == 0) {
                Log.e(tag, "decryptTextV2 aborted. data is null");
                return null;
            }

            // Both this method and encryptText pass offset 0, so each resolves the same IV and key
            // arrays. If either array were different, doFinal would usually fail on the padding.
            byte[] ivKey = deriveCibKey(context, 0);
            byte[] aesKey = deriveCkbKey(context, 0);

            IvParameterSpec ivSpec = new IvParameterSpec(ivKey);
            SecretKeySpec keySpec = new SecretKeySpec(aesKey, "AES");

            byte[] encryptedBytes = Base64.decode(encrypted, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            return new String(decryptedBytes, "UTF-8");

        } catch (Exception e) {
            String msg = LogHelper.newBuilder("Error in decryptTextV2. Error=").append(e.getMessage()).toString();
            Log.e(tag, msg);
            return null;
        }
    }

    /**
     * Matches running processes by this app's uid and returns true only when one of them has
     * exactly foreground importance. A visible but lower importance process gives false, and so
     * does any exception.
     */
    public static boolean isAppInForeground(Context context) {
        String tag = "AppHelper";

        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.uid == context.getApplicationInfo().uid) {
                    if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            LogHelper.logError(e, LogHelper.newBuilder("Error in isAppInForground. Error="), tag);
            return false;
        }
    }

    // Builds the cipher IV from the cib1..cib4 resource byte lists
    public static byte[] deriveCibKey(Context context, int offset) {
        byte[] cib1Bytes = parseByteList(context.getString(R.string.cib1));
        byte[] cib2Bytes = parseByteList(context.getString(R.string.cib2));
        byte[] cib3Bytes = parseByteList(context.getString(R.string.cib3));
        byte[] cib4Bytes = parseByteList(context.getString(R.string.cib4));

        // ANDs each cib1 byte with the matching cib2 byte in place, and returns cib1 early as soon
        // as a result exceeds the cib2 byte. On signed bytes this can only happen when the cib2
        // byte is negative; for example, 5 AND -4 gives 4, which is greater than -4. cib2 must be
        // at least as long as cib1, and an empty resource makes parseByteList return null, so
        // .length throws here. These errors are not caught in this method, and encryptText and
        // decryptText turn them into a null result.
        for (int j = 0; j < cib1Bytes.length; j++) {
            cib1Bytes[j] = (byte) (cib1Bytes[j] & cib2Bytes[j]);
            if (cib1Bytes[j] > cib2Bytes[j]) {
                return cib1Bytes;
            }
        }

        // Runs the same step on cib2 against cib4. cib2 already went through the first loop
        // unchanged, so early returns here depend only on cib2 and cib4.
        for (int k = 0; k < cib2Bytes.length; k++) {
            cib2Bytes[k] = (byte) (cib2Bytes[k] & cib4Bytes[k]);
            if (cib2Bytes[k] > cib4Bytes[k]) {
                return cib2Bytes;
            }
        }

        // Both callers pass 0, and 0 + 7 > 16 is false, so the fall-through result is cib3Bytes;
        // cib4Bytes is chosen only for an offset of 10 or more. The returned array becomes the IV,
        // and AES-CBC init throws unless it is 16 bytes long.
        byte[] result = offset + 7 > 16 ? cib4Bytes : cib3Bytes;
        return result;
    }

    // Parses a comma-separated list of byte values
    public static byte[] parseByteList(String input) {
        if (input == null || input.trim().length() == 0) {
            return null;
        }

        // Each part must be a decimal value from -128 to 127 with no spaces around it, or
        // Byte.parseByte throws an uncaught NumberFormatException. For example, "1,-2,3" becomes
        // {1, -2, 3}.
        String[] parts = input.split(",");
        byte[] bytes = new byte[parts.length];

        for (int i = 0; i < parts.length; i++) {
            bytes[i] = Byte.parseByte(parts[i]);
        }

        return bytes;
    }

    /**
     * Encrypts the UTF-8 bytes with AES/CBC and PKCS7 padding, then Base64-encodes the result.
     * Null or blank input, and any exception, give null.
     */
    public static String encryptText(Context context, String plainText) {
        String tag = "AppHelper";

        try {
            if (plainText == null || plainText.trim().length() == 0) {
                Log.e(tag, "encryptTextV2 aborted. data is null");
                return null;
            }

            byte[] ivKey = deriveCibKey(context, 0);
            byte[] aesKey = deriveCkbKey(context, 0);

            IvParameterSpec ivSpec = new IvParameterSpec(ivKey);
            SecretKeySpec keySpec = new SecretKeySpec(aesKey, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // Mode 1 is Cipher.ENCRYPT_MODE.
            cipher.init(1, keySpec, ivSpec);

            byte[] encryptedBytes = cipher.doFinal(plainText.getBytes("UTF-8"));
            // Base64.DEFAULT wraps lines and ends with a newline. trim removes only the outer
            // whitespace, so longer outputs keep inner line breaks, which the same flag in
            // decryptText accepts.
            String encoded = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);

            return (encoded != null) ? encoded.trim() : null;
        } catch (Exception e) {
            String msg = LogHelper.newBuilder("Error in encryptTextV2. Error=").append(e.getMessage()).toString();
            Log.e(tag, msg);
            return null;
        }
    }

    /**
     * Splits on the platform separator, so "a/b/c.txt" gives "c.txt". A path with no separator is
     * returned whole, and null or blank input gives null.
     */
    public static String fileNameOf(String filePath) {
        if (filePath == null || filePath.trim().length() == 0) {
            return null;
        }

        int lastSeparator = filePath.lastIndexOf(File.separatorChar);
        if (lastSeparator < 0) {
            return filePath;
        }

        return filePath.substring(lastSeparator + 1);
    }

    public static void hideSystemUI(Activity activity) {
        String tag = "AppHelper";

        try {
            // The LAYOUT_* flags keep content laid out behind the hidden bars, so the content does
            // not shift when the sticky immersive mode lets the bars reappear briefly.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (Exception e) {
            LogHelper.logError(e, LogHelper.newBuilder("Error in hideSystemUI. Error="), tag);
        }
    }

    /**
     * Runs the same UI-mode check as isTVDevice but returns a boolean, so both a failure and a
     * non-TV mode give false.
     */
    public static boolean isTVActivity(Context context) {
        String tag = "AppHelper";

        try {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            int modeType = uiModeManager.getCurrentModeType();
            return modeType == Configuration.UI_MODE_TYPE_TELEVISION;
        } catch (Exception e) {
            LogHelper.logError(e, LogHelper.newBuilder("Error in isTVActivity. Error="), tag);
            return false;
        }
    }

    public static int platformType = 1;
    // Builds the AES key from the ckb1..ckb4 resource byte lists
    public static byte[] deriveCkbKey(Context context, int offset) {
        // Follows the same steps as deriveCibKey over ckb1 to ckb4; with offset 0 the fall-through
        // result is ckb3Bytes. The result is the AES key, so cipher init throws unless its length
        // is 16, 24 or 32 bytes.
        byte[] ckb1Bytes = parseByteList(context.getString(R.string.ckb1));
        byte[] ckb2Bytes = parseByteList(context.getString(R.string.ckb2));
        byte[] ckb3Bytes = parseByteList(context.getString(R.string.ckb3));
        byte[] ckb4Bytes = parseByteList(context.getString(R.string.ckb4));

        for (int j = 0; j < ckb1Bytes.length; j++) {
            ckb1Bytes[j] = (byte) (ckb1Bytes[j] & ckb2Bytes[j]);
            if (ckb1Bytes[j] > ckb2Bytes[j]) {
                return ckb1Bytes;
            }
        }

        for (int k = 0; k < ckb2Bytes.length; k++) {
            ckb2Bytes[k] = (byte) (ckb2Bytes[k] & ckb4Bytes[k]);
            if (ckb2Bytes[k] > ckb4Bytes[k]) {
                return ckb2Bytes;
            }
        }

        byte[] result = offset + 7 > 16 ? ckb4Bytes : ckb3Bytes;
        return result;
    }

    /**
     * Returns 1 for a television UI mode, 0 for any other mode, -1 when the UI mode service is
     * unavailable and -2 on an exception.
     */
    public static int isTVDevice(Activity activity) {
        String tag = "AppHelper";

        try {
            UiModeManager uiModeManager = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager == null) {
                return -1;
            }

            int modeType = uiModeManager.getCurrentModeType();
            return modeType == Configuration.UI_MODE_TYPE_TELEVISION ? 1 : 0;

        } catch (Exception e) {
            LogHelper.logError(e, LogHelper.newBuilder("Error in isTVDevice. Error="), tag);
            return -2;
        }
    }
}
