/* Stand-in for ExoPlayer 2 (stubs/): only what JsExoMediaPlayer and the layout use; it decodes nothing. */
package com.google.android.exoplayer2;

public class PlaybackException extends Exception
{
    public static final int ERROR_CODE_IO_FILE_NOT_FOUND = 2005;

    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode)
    {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
