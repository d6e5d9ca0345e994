/*
 * Robolectric WebView shadow that appends each evaluated script to a list before normal handling.
 */
package app.billing;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Keeps every script handed to the WebView, where ShadowWebView keeps only the last. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView
{
    /**
     * Kept in call order, so tests take the last entry as the latest callback to the page.
     */
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback)
    {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
