/*
 * Gives each Robolectric test a fresh app. resetAppState clears static state that would otherwise
 * leak between tests, and start launches NormalMainActivity through its full startup. The helpers
 * reach the page's bridge objects and the scripts captured by the RecordingWebView shadow. Work
 * posted to the main looper runs only when idle drains it, so scripts() drains first.
 */
package app.billing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import app.repository.ReminderRepository;
import app.repository.StoreRepository;

import com.duplexiptv.NormalMainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.List;

/** Starts the app as Android does and reads what it hands the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public abstract class AppTestBase
{
    public ActivityController<? extends MainActivity> controller;
    public MainActivity activity;

    @Before
    public void resetAppState()
    {
        AppHelper.initialized = false;
        StoreRepository.instance = null;
        ReminderRepository.instance = null;
        c.d.a.c.a.a.b_2.availability = 1;
        c.d.a.c.a.a.b_2.startedFlows = 0;
    }

    public static SharedPreferences prefs()
    {
        // This is the preferences file the app reads at startup, so a value written here is seen
        // by the next launch.
        return RuntimeEnvironment.getApplication().getSharedPreferences("DuplexIPTVFile", Context.MODE_PRIVATE);
    }

    public static void grantStorage()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts and resumes NormalMainActivity with the player type stored first (null: detected). */
    public MainActivity start(String playerType)
    {
        if (playerType != null)
        {
            // commit writes synchronously, so the value is stored before the activity is built.
            prefs().edit().putString("PlayerType", playerType).commit();
        }
        return launch(Robolectric.buildActivity(NormalMainActivity.class));
    }

    public MainActivity launch(ActivityController<? extends MainActivity> built)
    {
        // setup() takes the activity through create, start, postCreate, resume and visible.
        controller = built.setup();
        activity = controller.get();
        idle();
        return activity;
    }

    public static void idle()
    {
        // Robolectric's paused main looper holds posted runnables until idle runs them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public JsWebInterface web()
    {
        return (JsWebInterface) bridge("WebInterface");
    }

    public Object bridge(String name)
    {
        return page().getJavascriptInterface(name);
    }

    public RecordingWebView page()
    {
        return Shadow.extract(activity.webView);
    }

    /** Every script handed to the page so far, after the queued ones ran. */
    public List<String> scripts()
    {
        idle();
        return page().scripts;
    }
}
