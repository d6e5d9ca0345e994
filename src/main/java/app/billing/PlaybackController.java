package app.billing;

/**
 * What the web interface and the players ask of the activity; startPurchaseFlow takes the product
 * type, the plan name and the target device's MAC and key together.
 */
public interface PlaybackController
{
	void recreateJSPlayers();
	void showPlayerBackground(boolean visible);
	int startPurchaseFlow(int productType, String planName, String targetMAC, String targetKey);
	void onAppLoaded();
	void openFileSelector(String title, int type);
	void startRecordingObserver(String path);
	void setBackground(String color, String image);
	JsWebInterface getWebInterface();
}
