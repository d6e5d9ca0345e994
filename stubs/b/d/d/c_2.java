/* Replacement for the support library's notification builder under its obfuscated name (stubs/): hands on to android.app.Notification.Builder. */
package b.d.d;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

/** M holds the icon and vibration pattern, l the priority, f the content intent. */
public class c_2
{
    public final Context context;
    public final String channelId;
    public final Notification M = new Notification();
    public int l;
    public PendingIntent f;
    public CharSequence title;
    public CharSequence text;
    public Uri sound;
    public boolean autoCancel;

    public c_2(Context context, String channelId)
    {
        this.context = context;
        this.channelId = channelId;
    }

    public c_2 b(CharSequence title)
    {
        this.title = title;
        return this;
    }

    public c_2 a(CharSequence text)
    {
        this.text = text;
        return this;
    }

    public c_2 a(Uri sound)
    {
        this.sound = sound;
        return this;
    }

    public c_2 a(boolean autoCancel)
    {
        this.autoCancel = autoCancel;
        return this;
    }

    public Notification a()
    {
        return new Notification.Builder(context, channelId)
                .setSmallIcon(M.icon)
                .setContentTitle(title)
                .setContentText(text)
                .setSound(sound)
                .setAutoCancel(autoCancel)
                .setContentIntent(f)
                .setPriority(l)
                .setVibrate(M.vibrate)
                .build();
    }
}
