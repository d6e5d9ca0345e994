/*
 * Runnable that, once posted to the player's timerHandler, queues a position refresh on the UI
 * handler and reports the position to script through runScript. It then reposts itself one second
 * later until the player's stopped flag is set.
 */
package app.billing;

import android.os.Handler;

public class PlayerTimeTask implements Runnable
{
    public final JsExoMediaPlayer player;

    @Override
    public void run() {

        Handler handler = player.uiHandler;
        if (handler != null) {
            // post only queues refreshPosition, so the position read on the next line can still
            // hold the value from before this refresh.
            handler.post(() -> player.refreshPosition());
            player.runScript("PlayerGateway.onTimeChange(" + player.playerId + "," + player.position + ");");
        }

        // Reschedules itself every second until the player is stopped
        if (!player.stopped) {
            player.timerHandler.postDelayed(this, 1000L);
        }
    }

    public PlayerTimeTask(JsExoMediaPlayer player) {
        this.player = player;
    }
}
