/*
 * Guesses on each global layout pass whether the soft keyboard is shown. It compares the root
 * view's height with the height of the window's visible frame. The callback is notified only when
 * that guess changes, and errors are logged under the host's tag.
 */
package app.billing;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

import app.logging.LogHelper;

public class SoftKeyboardListener implements ViewTreeObserver.OnGlobalLayoutListener
{
	public final MainActivity host;
	public final View view;
	public final KeyboardVisibilityCallback listener;
	public final int thresholdDp;
	public final Rect visibleFrame = new Rect();
	public boolean keyboardVisible = false;

	public SoftKeyboardListener(MainActivity host, View view, KeyboardVisibilityCallback listener)
	{
		this.host = host;
		this.view = view;
		this.listener = listener;
		// minimum height difference in dp that counts as a visible keyboard
		this.thresholdDp = 48 + 100;
	}

	@Override
	public void onGlobalLayout()
	{
		try
		{
			DisplayMetrics dm = view.getResources().getDisplayMetrics();
			// The 148 dp threshold is turned into pixels for the current screen density on every
			// pass.
			int thresholdPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.thresholdDp, dm);

			view.getWindowVisibleDisplayFrame(visibleFrame);
			// With a root of 1920 px and a visible frame 1000 px tall, the gap is 920 px. At
			// density 3.0 the threshold is 444 px, so the keyboard counts as visible.
			boolean visible = (view.getRootView().getHeight() - (visibleFrame.bottom - visibleFrame.top)) >= thresholdPx;

			// keyboardVisible starts false, so the first callback comes only when a keyboard
			// appears, and repeated layouts with the same state are ignored.
			if (visible == keyboardVisible){
				return;
			}

			keyboardVisible = visible;
			listener.onKeyboardVisibilityChanged(keyboardVisible);
		}
		catch (Exception e)
		{
			String tag = host.getLogTag();
			LogHelper.logError(e, "Error in onGlobalLayout. Error=", tag);
		}
	}
}
