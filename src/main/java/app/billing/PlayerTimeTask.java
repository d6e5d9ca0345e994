package app.billing;

import android.os.Handler;

public class PlayerTimeTask implements Runnable
{
    public final PlayerGateway player;

    @Override
    public void run() {

        Handler handler = player.uiHandler;
        if (handler != null) {
            handler.post(() -> player.refreshPosition());
            player.runScript("PlayerGateway.onTimeChange(" + player.position + "," + player.duration + ");");
        }

        // Reschedules itself every second until the player is stopped
        if (!player.stopped) {
            player.timerHandler.postDelayed(this, 1000L);
        }
    }

    public PlayerTimeTask(PlayerGateway player) {
        this.player = player;
    }
}
