/* Stand-in for ExoPlayer 2 (stubs/): only what JsExoMediaPlayer and the layout use; it decodes nothing. */
package com.google.android.exoplayer2;

public interface Player
{
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface Listener
    {
        default void onPlaybackStateChanged(int playbackState)
        {
        }

        default void onIsPlayingChanged(boolean isPlaying)
        {
        }

        default void onPlayerError(PlaybackException error)
        {
        }

        default void onTracksChanged(Tracks tracks)
        {
        }
    }
}
