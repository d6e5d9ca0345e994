/*
 * Checks what launching the main activity sets up: the loaded page and which URLs stay in the
 * WebView, the bridge objects placed on it, the player type chosen and stored, the notification
 * channel and the repeating alarm. A phone start with no stored type picks VLC, a television start
 * picks Exo, and a stored type overrides detection. describe() prints a summary of the screen to
 * standard output.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import com.duplexiptv.AlarmReceiver;
import com.duplexiptv.TVMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** The start. Also the README's start command, which prints what the screen holds. */
public class StartTest extends AppTestBase
{
    @Test
    public void phoneStartLoadsThePageWithItsBridgeAndVlcPlayers()
    {
        start(null);
        describe("NormalMainActivity");

        assertEquals("file:///android_asset/Web/index.html", page().getLastLoadedUrl());
        // Links inside the bundled page stay in the WebView (false); an outside http page is
        // intercepted (true).
        assertFalse(page().getWebViewClient().shouldOverrideUrlLoading(activity.webView, "file:///android_asset/Web/index.html#home"));
        assertTrue(page().getWebViewClient().shouldOverrideUrlLoading(activity.webView, "http://example.com/page.html"));
        assertTrue(bridge("WebInterface") instanceof JsWebInterface);
        assertTrue(bridge("PlayerInterface1") instanceof JsVlcMediaPlayer);
        assertTrue(bridge("PlayerInterface2") instanceof JsVlcMediaPlayer);
        assertEquals("VLC", prefs().getString("PlayerType", null));
        // With VLC chosen, the Exo view is kept INVISIBLE.
        assertEquals(View.INVISIBLE, activity.findViewById(com.duplexiptv.R.id.exo_player_view1).getVisibility());

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("DuplexIPTVChannelID"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm repeats every 60000 ms and targets AlarmReceiver, the same alarm that
        // ReminderTest fires by hand.
        assertEquals(60000L, alarm.interval);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertNotNull(activity.updateManager);
        // The page counts as loaded only once it calls onAppLoaded, which this test never does.
        assertFalse(web().isAppLoaded());
    }

    @Test
    @Config(qualifiers = "television")
    public void tvStartChoosesExoPlayers()
    {
        Context app = RuntimeEnvironment.getApplication();
        // Both the television qualifier and the UiModeManager mode are set before TVMainActivity
        // is launched directly.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        launch(Robolectric.buildActivity(TVMainActivity.class));
        describe("TVMainActivity");

        // Flags reach the page as ints, 1 here, not booleans.
        assertEquals(1, web().isTVDevice());
        assertEquals("EXO", web().getPlayerType());
        assertTrue(bridge("PlayerInterface1") instanceof JsExoMediaPlayer);
        assertTrue(bridge("PlayerInterface2") instanceof JsExoMediaPlayer);
    }

    @Test
    public void storedPlayerTypeWinsOverDetection()
    {
        // "EXO" is stored on a phone configuration, so Exo is used only because the stored value
        // wins.
        start("EXO");

        assertTrue(bridge("PlayerInterface1") instanceof JsExoMediaPlayer);
        assertEquals(View.INVISIBLE, activity.findViewById(com.duplexiptv.R.id.vlc_player_view1).getVisibility());
    }

    private void describe(String name)
    {
        System.out.println("== " + name + " started in Robolectric (" + RuntimeEnvironment.getQualifiers() + ")");
        System.out.println("URL loaded: " + page().getLastLoadedUrl());
        for (String object : new String[] { "WebInterface", "PlayerInterface1", "PlayerInterface2" })
        {
            Object registered = bridge(object);
            // A bridge object that is missing prints as null instead of throwing.
            System.out.println("on the WebView: " + object + " = " + (registered == null ? null : registered.getClass().getSimpleName()));
        }
        System.out.println("player type: " + web().getPlayerType());
        System.out.println("loading views shown: " + (activity.findViewById(com.duplexiptv.R.id.loading_background).getVisibility() == View.VISIBLE));
    }
}
