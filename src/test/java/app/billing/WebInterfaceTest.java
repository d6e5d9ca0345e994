package app.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.repository.ReminderRepository;

import com.duplexiptv.R;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.model.FileListItem;
import com.github.angads25.filepicker.view.FilePickerDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The page's native bridge, WebInterface. */
public class WebInterfaceTest extends AppTestBase
{
    @Test
    public void appLoadedHidesTheLoadingViewsSetsUpStorageAndStartsThePlayers()
    {
        grantStorage();
        start("VLC");

        // After load, all three loading views are INVISIBLE, the recordings folder exists, and the
        // VLC player is initialized with its default user agent.
        web().onAppLoaded("https://source.example/list");
        idle();

        assertTrue(web().isAppLoaded());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading_background).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading_progress).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading_text).getVisibility());
        assertTrue(new File(web().recordingsPath).isDirectory());
        JsVlcMediaPlayer player = (JsVlcMediaPlayer) bridge("PlayerInterface1");
        assertTrue(player.playerInitialized);
        assertEquals("samsung", player.libVlc.userAgent);
    }

    @Test
    public void changedPlayerTypeIsSavedAndRecreatesThePlayers()
    {
        start("VLC");

        // Changing the type to EXO saves it to preferences, replaces both bridge objects with Exo
        // players, and copies the other keys into settings; enableHWAcc maps to
        // forceHwAcceleration.
        web().synchronizeAppSettings("{\"playerType\":\"EXO\",\"userAgent\":\"TestAgent\",\"enableHWAcc\":true,\"castKeepConnected\":true}", true);
        idle();

        assertEquals("EXO", prefs().getString("PlayerType", null));
        assertEquals("EXO", web().getPlayerType());
        assertTrue(bridge("PlayerInterface1") instanceof JsExoMediaPlayer);
        assertTrue(bridge("PlayerInterface2") instanceof JsExoMediaPlayer);
        assertEquals("TestAgent", web().settings.userAgent);
        assertTrue(web().settings.forceHwAcceleration);
        assertTrue(web().settings.castKeepConnected);
    }

    @Test
    public void settingsWithoutChangeReachTheVlcPlayers()
    {
        start("VLC");
        JsVlcMediaPlayer player = (JsVlcMediaPlayer) bridge("PlayerInterface1");

        web().synchronizeAppSettings("{\"playerType\":\"VLC\",\"userAgent\":\"TestAgent\",\"enableHWAcc\":true}", true);
        idle();
        web().onAppLoaded("{}");
        idle();
        player.play("http://127.0.0.1/stream.ts", 1);
        idle();

        assertTrue(bridge("PlayerInterface1") == player);
        assertEquals("TestAgent", player.libVlc.userAgent);
        assertTrue(player.mediaPlayer.media.hwDecoderEnabled);
        assertTrue(player.isForceHwAcceleration());
        // castKeepConnected was not sent, so it reads false.
        assertFalse(player.isCastKeepConnected());
    }

    @Test
    public void deviceAndAppFacts()
    {
        Context app = RuntimeEnvironment.getApplication();
        // The touchscreen feature and normal UI mode are set before start, so isTouchSupported
        // gives 1 and isTVDevice gives 0.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.touchscreen", true);
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        start("VLC");
        JsWebInterface web = web();

        assertEquals("com.duplexiptv", web.getPName());
        assertEquals("SampleMedia", web.getPTitle());
        assertEquals(35, web.getSDKVersionValue());
        // getSDKVersion begins with the same SDK number followed by a dash.
        assertTrue(JsWebInterface.getSDKVersion().startsWith("35-"));
        assertEquals(1, web.getDeviceMode());
        assertEquals(1, web.getIsOfficial());
        assertEquals(0, web.isTVDevice());
        assertEquals(0, web.hasFeature("android.software.live_tv"));
        assertEquals(0, web.hasRemoteControl());
        assertEquals(1, web.isTouchSupported());
        assertEquals(0, web.getHomeMigrationStatus());
        assertEquals("VLC", web.getPlayerType());
        // With no installer recorded, the result is an empty string rather than null.
        assertEquals("", web.getInstallerName());
        assertEquals(Settings.Secure.getString(activity.getContentResolver(), "android_id"), web.getDeviceID());
        assertTrue(web.getDeviceMemory() >= 0);
        assertFalse(web.getDeviceName().isEmpty());
        assertFalse(web.isAppLoaded());
    }

    @Test
    public void synchronizedValuesAreStoredForBillingAndReminders()
    {
        start("VLC");
        // The page clock runs one hour ahead of the device.
        long pageTime = System.currentTimeMillis() + 3_600_000L;

        web().onSynchronizeJSDevice("AA:BB:CC", "key1", "rid1");
        web().onSynchronizeJSEndPoints("http://127.0.0.1:9/services", "http://127.0.0.1:9/epg");
        web().onSynchronizeJSTime(pageTime);
        idle();

        assertEquals("AA:BB:CC", activity.inAppManager.getDeviceMAC());
        assertEquals("key1", activity.inAppManager.getDeviceKey());
        assertEquals("rid1", activity.inAppManager.getDeviceRID());
        // The renewal URL is the services endpoint with a fixed API path appended.
        assertEquals("http://127.0.0.1:9/services/API/Main/AddRenewalSubscription", activity.inAppManager.getRenewalSubscriptionUrl());
        long offset = ReminderRepository.getInstance().getSynchronizedDateTime(activity).getTime() - System.currentTimeMillis();
        // The synchronized time keeps the one-hour offset; a 60 s margin absorbs the time taken
        // between calls.
        assertTrue(Math.abs(offset - 3_600_000L) < 60_000L);
    }

    @Test
    public void backupsAreWrittenReadAndListedInsideTheirFolderOnly() throws Exception
    {
        grantStorage();
        start("VLC");
        web().onAppLoaded("{}");
        idle();

        String path = web().WriteBackupFile("settings", "{\"a\":1}");
        // The ".duplexBAK" extension is appended and the absolute path returned; reading then
        // takes the full file name.
        assertEquals(new File(web().backupsPath, "settings.duplexBAK").getAbsolutePath(), path);
        assertEquals("{\"a\":1}", web().ReadBackupFile("settings.duplexBAK"));
        Files.write(new File(web().backupsPath, "notes").toPath(), new byte[] { 1 });
        JSONArray listed = new JSONArray(web().getBackupsFiles());
        // "notes" has no backup extension, so only the written backup is listed.
        assertEquals(1, listed.length());
        assertEquals("settings.duplexBAK", listed.getJSONObject(0).getString("name"));

        // A name with ".." returns null and writes nothing beside the backups folder; reading
        // through ".." also gives null.
        assertNull(web().WriteBackupFile("../outside", "{}"));
        assertFalse(new File(new File(web().backupsPath).getParentFile(), "outside.duplexBAK").exists());
        assertNull(web().ReadBackupFile("../Recordings"));
        // An empty name and a missing file both give null rather than throwing.
        assertNull(web().WriteBackupFile("", "{}"));
        assertNull(web().ReadBackupFile("missing.duplexBAK"));
    }

    @Test
    public void finishedRecordingsAreRenamedBeforeListingAndCanBeRemoved() throws Exception
    {
        grantStorage();
        start("VLC");
        web().onAppLoaded("{}");
        idle();
        // This mimics a finished recording: a folder named "news" holding a 3-byte VLC record
        // file.
        File folder = new File(web().recordingsPath, "news");
        assertTrue(folder.mkdirs());
        Files.write(new File(folder, "vlc-record-1.ts").toPath(), new byte[] { 1, 2, 3 });

        JSONArray listed = new JSONArray(web().getRecordedFiles());

        assertEquals(1, listed.length());
        String path = listed.getJSONObject(0).getString("path");
        assertTrue(path.endsWith("-news.ts"));
        assertEquals(3, listed.getJSONObject(0).getLong("size"));
        assertFalse(folder.exists());
        File kept = new File(RuntimeEnvironment.getApplication().getFilesDir(), "kept.txt");
        Files.write(kept.toPath(), new byte[] { 1 });
        // A file outside the recordings folder is left in place by removeFile.
        web().removeFile(kept.getAbsolutePath());
        assertTrue(kept.exists());
        web().removeFile(path);
        // Once the last recording is removed, the list is "[]", an empty JSON array.
        assertEquals("[]", web().getRecordedFiles());
    }

    @Test
    public void filesAreListedAndReadAlsoAsynchronously() throws Exception
    {
        start("VLC");
        File root = Environment.getExternalStorageDirectory();
        File list = new File(root, "list.m3u");
        Files.write(list.toPath(), "#EXTM3U".getBytes(StandardCharsets.UTF_8));

        // "/" lists the external storage root, where list.m3u sits; isDir is an int, 0 for a file.
        JSONArray items = new JSONArray(web().listFolderItems("/"));
        assertEquals("list.m3u", items.getJSONObject(0).getString("name"));
        assertEquals(0, items.getJSONObject(0).getInt("isDir"));
        assertNull(web().listFolderItems("missing"));
        assertEquals("#EXTM3U", web().readTextFile(list.getAbsolutePath()));
        assertNull(web().readTextFile(""));
        File own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "own.txt");
        Files.write(own.toPath(), "own".getBytes(StandardCharsets.UTF_8));
        // The app's private files directory lies outside external storage, so the read gives null,
        // and the async read reports status -1 with "File is outside storage".
        assertNull(web().readTextFile(own.getAbsolutePath()));
        web().readTextFileAsync("g0", new JSONObject().put("filePath", own.getAbsolutePath()).toString());
        assertTrue(scripts().get(scripts().size() - 1).startsWith("Platform.appManager.onDispatchFunctionResult('g0','{\"status\":-1,\"errorMessage\":\"File is outside storage\""));

        web().readTextFileAsync("g1", new JSONObject().put("filePath", list.getAbsolutePath()).toString());
        web().readTextFileAsync("g2", new JSONObject().put("filePath", new File(root, "missing.m3u").getAbsolutePath()).toString());

        String content64 = Base64.encodeToString("#EXTM3U".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // A success carries status 0, an empty errorMessage and the content as NO_WRAP Base64; the
        // whole script, including the trailing space, must match.
        assertTrue(scripts().contains("Platform.appManager.onDispatchFunctionResult('g1','"
                + new JSONObject().put("status", 0).put("errorMessage", "").put("content64", content64) + "'); "));
        // g2 was requested after g1 and its error is the latest script, so results arrive in
        // request order.
        assertTrue(scripts().get(scripts().size() - 1).startsWith("Platform.appManager.onDispatchFunctionResult('g2','{\"status\":-1,\"errorMessage\":\"File not exists\""));
    }

    @Test
    public void fileSelectorOpensOnMntWithPlaylistsOnlyForTypeOneAndHandsThePickToThePage() throws Exception
    {
        // Only read permission is granted here, not the fuller grantStorage().
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        start("VLC");
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lists");
        assertTrue(folder.mkdirs());
        for (String name : new String[] { "adults.m3u", "kids.m3u8", "notes.txt" })
        {
            Files.write(new File(folder, name).toPath(), "#EXTM3U".getBytes(StandardCharsets.UTF_8));
        }

        // Type 1 opens a single-file picker at /mnt, filtered to m3u and m3u8 playlists.
        web().openFileSelector("Choose a playlist", 1);
        idle();
        FilePickerDialog dialog = (FilePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Choose a playlist", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        DialogProperties properties = dialog.getProperties();
        assertEquals(DialogConfigs.SINGLE_MODE, properties.selection_mode);
        assertEquals(DialogConfigs.FILE_SELECT, properties.selection_type);
        assertEquals(new File("/mnt"), properties.root);
        assertEquals(new File("/mnt"), properties.offset);
        assertArrayEquals(new String[] { "m3u", "m3u8" }, properties.extensions);

        // The same picker on a folder of the test's own, as /mnt holds nothing of it
        properties.root = folder;
        properties.offset = folder;
        dialog.setProperties(properties);
        dialog.dismiss();
        dialog.show();
        idle();
        ListView list = dialog.findViewById(R.id.fileList);
        // notes.txt is filtered out, leaving two entries, with kids.m3u8 second after adults.m3u.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("kids.m3u8", ((FileListItem) list.getAdapter().getItem(1)).getFilename());
        // Clicking the item and then Select closes the dialog and calls Main.onFileSelected with
        // the absolute path, 0 and two empty strings.
        dialog.onItemClick(list, list.getAdapter().getView(1, null, list), 1, 1);
        dialog.findViewById(R.id.select).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("Main.onFileSelected('" + new File(folder, "kids.m3u8").getAbsolutePath() + "',0,'','');", scripts().get(scripts().size() - 1));

        web().openFileSelector("Choose a file", 0);
        idle();
        // Type 0 sets no extension filter at all, so extensions is null.
        assertNull(((FilePickerDialog) ShadowDialog.getLatestDialog()).getProperties().extensions);
    }

    @Test
    public void backgroundIsAColourElseADrawableByName()
    {
        start("VLC");
        View main = activity.findViewById(R.id.mainLayout);

        web().setBackground("#FF0000", null);
        idle();
        // The colour string becomes opaque red, ARGB 0xFFFF0000.
        assertEquals(0xFFFF0000, ((ColorDrawable) main.getBackground()).getColor());

        // With an empty colour the drawable is looked up by the name "Logo" instead.
        web().setBackground("", "Logo");
        idle();
        assertTrue(main.getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void vibrateSettingsTerminateAndStartupJson()
    {
        start("VLC");
        // The pending JSON is set directly, without the reminder tap that fills it in
        // ReminderTest.
        web().pendingStartupJson = "{\"type\":0}";

        web().vibrate(200);
        web().openDeviceSettings();

        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Device settings open the app details screen for this package, with "package:" plus the
        // package name as data.
        assertEquals("package:com.duplexiptv", settings.getDataString());
        assertEquals("{\"type\":0}", web().pullPendingStartupJson());
        // The pending JSON is handed out once; the second pull returns null.
        assertNull(web().pullPendingStartupJson());

        web().terminateApp();
        // terminateApp finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
