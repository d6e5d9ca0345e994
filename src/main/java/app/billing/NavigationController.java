package app.billing;

/**
 * What the activity asks of each player as it starts, stops and ends; only setRootRecordingsPath
 * takes an argument, the recordings folder.
 */
public interface NavigationController
{
	void preparePlayer();
	void setRootRecordingsPath(String path);
	void stopAndDetach();
	void releaseResources();
	void reattach();
}
