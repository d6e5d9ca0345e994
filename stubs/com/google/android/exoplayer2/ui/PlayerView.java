/* Stand-in for ExoPlayer 2 (stubs/): only what JsExoMediaPlayer and the layout use; it decodes nothing. */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

/** The view a player draws into; it draws nothing here. */
public class PlayerView extends FrameLayout
{
    private Player player;
    private boolean useController = true;

    public PlayerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Only stores the player; ExoPlayer also wires up its surface and listener.
     */
    public void setPlayer(Player player)
    {
        this.player = player;
    }

    public void setUseController(boolean useController)
    {
        this.useController = useController;
    }
}
