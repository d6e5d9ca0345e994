package app.billing;

/**
 * Player contract; startPlayback takes the stream URL, a parameters JSON string and a token
 * together.
 */
public interface PlaybackController
{
	void releasePlayer();
	void setMuted(boolean mute);
	int startPlayback(int startIndex, String url, String parametersJson, String token);
	void stopPlayback();
	void seekTo(String positionString, int seekToMillisOrNegative);
	void setStreamUrl(String url);
	void setHeader(String headerName, String headerValue);
	JsWebInterface getPlayerState();
}
