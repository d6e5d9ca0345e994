/*
 * Checks MainActivity against Robolectric's lifecycle, key, keyboard, permission and update calls.
 * Results are read from the scripts sent to the page, the bridge objects the page sees, and the
 * folders made under the emulated external storage. The VLC player type is stored before each
 * start, so the player bridges are JsVlcMediaPlayer instances whose detached, released and
 * attachedLayout state can be read.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.KeyEvent;

import org.junit.Test;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;

/** Lifecycle, keys, soft keyboard, storage and app update. */
public class MainActivityTest extends AppTestBase
{
    @Test
    public void lifecycleConnectsBillingTellsThePageAndStopsThenReleasesPlayers()
    {
        start("VLC");
        assertTrue(activity.inAppManager.connected);
        // The first resume sends no Main.onHostAppShown; only a later return does.
        assertFalse(scripts().contains("Main.onHostAppShown();"));

        web().onAppLoaded("{}");
        idle();
        JsVlcMediaPlayer player = (JsVlcMediaPlayer) bridge("PlayerInterface1");
        // Pausing tells the page the app is hidden. Stopping then detaches the player and leaves
        // the VLC player with no attached layout.
        controller.pause();
        assertTrue(scripts().contains("Main.onHostAppHidden();"));
        controller.stop();
        assertTrue(player.detached);
        assertEquals(null, player.mediaPlayer.attachedLayout);

        // Restarting and resuming tells the page the app is shown again and reattaches the player.
        controller.restart().resume();
        assertTrue(scripts().contains("Main.onHostAppShown();"));
        assertFalse(player.detached);

        // References are taken before destroy, which must release both the media player and
        // LibVLC.
        MediaPlayer vlcPlayer = player.mediaPlayer;
        LibVLC libVlc = player.libVlc;
        controller.pause().stop().destroy();
        assertTrue(vlcPlayer.released);
        assertTrue(libVlc.released);
    }

    @Test
    public void backKeyGoesToThePageOtherKeysAreKept()
    {
        start("VLC");

        // Back goes to the page instead of finishing the activity; other keys are recorded for
        // getLastKeyCode.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));

        assertTrue(scripts().contains("Main.sendBackKey();"));
        assertFalse(activity.isFinishing());
        assertEquals(KeyEvent.KEYCODE_DPAD_UP, web().getLastKeyCode());
    }

    @Test
    public void softKeyboardOpeningAndClosingReachThePage()
    {
        start("VLC");

        activity.onKeyboardVisibilityChanged(true);
        activity.onKeyboardVisibilityChanged(false);

        // Both calls arrive last and in order: opened, then closed.
        assertEquals("Main.onNativeKeyboardOpened();", scripts().get(scripts().size() - 2));
        assertEquals("Main.onNativeKeyboardClosed();", scripts().get(scripts().size() - 1));
    }

    @Test
    public void grantedStorageMigratesTheLegacyFolderAndMakesTheFolders() throws Exception
    {
        // A legacy folder holding one backup file exists before start, so the grant has something
        // to move.
        File root = Environment.getExternalStorageDirectory();
        File legacy = new File(root, "DuplexIPTV");
        assertTrue(legacy.mkdirs());
        assertTrue(new File(legacy, "old.duplexBAK").createNewFile());
        start("VLC");
        // No backups path is set before storage is granted.
        assertEquals(null, web().backupsPath);

        web().requestStorageAccessPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric grants nothing on request, so the test grants the permission itself before
        // delivering the result.
        grantStorage();
        activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });

        // The legacy folder's file now sits in the new folder and the old folder is gone. The
        // status reads 2, and the recordings path also reaches the second VLC player.
        File app = new File(root, "DuplexPlay");
        assertTrue(new File(app, "old.duplexBAK").exists());
        assertFalse(legacy.exists());
        assertEquals(2, web().getHomeMigrationStatus());
        assertEquals(new File(app, "Recordings").getAbsolutePath(), web().recordingsPath);
        assertEquals(new File(app, "Backups").getAbsolutePath(), web().backupsPath);
        assertTrue(new File(web().backupsPath).isDirectory());
        assertEquals(web().recordingsPath, ((JsVlcMediaPlayer) bridge("PlayerInterface2")).rootRecordingsPath);
    }

    @Test
    public void deniedStorageMakesNoFolders()
    {
        start("VLC");

        // A denial for request code 1 leaves the paths null and creates no app folder.
        activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });

        assertEquals(null, web().recordingsPath);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "DuplexPlay").exists());
    }

    @Test
    public void availableUpdateStartsTheFlowAndAFailedFlowEndsTheActivity()
    {
        // With availability set to 2, the start begins one update flow, and a cancelled result for
        // updateRequestCode finishes the activity.
        c.d.a.c.a.a.b_2.availability = 2;
        start("VLC");
        assertEquals(1, c.d.a.c.a.a.b_2.startedFlows);

        activity.onActivityResult(activity.updateRequestCode, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateInProgressResumesOnResumeOnly()
    {
        c.d.a.c.a.a.b_2.availability = 3;
        start("VLC");
        // the start's check passes over it (not "available"); the resume picks it up
        assertEquals(1, c.d.a.c.a.a.b_2.startedFlows);
        assertNotNull(activity.updateManager);

        // An OK result for the update request leaves the activity running.
        activity.onActivityResult(activity.updateRequestCode, Activity.RESULT_OK, null);
        assertFalse(activity.isFinishing());
    }
}
