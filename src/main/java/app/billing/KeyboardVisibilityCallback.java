/*
 * Called by SoftKeyboardListener only when its guess about keyboard visibility flips.
 */
package app.billing;

public interface KeyboardVisibilityCallback
{
	void onKeyboardVisibilityChanged(boolean keyboardVisible);
}
