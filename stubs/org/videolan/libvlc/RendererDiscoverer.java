/* Stand-in for LibVLC (stubs/): its natives cannot load under Robolectric; it decodes nothing. */
package org.videolan.libvlc;

/**
 * Finds cast renderers. Nothing is on a network here: a renderer exists only when given with
 * addItem, which reports it to the listener while the discoverer is started.
 */
public class RendererDiscoverer
{
    public final LibVLC libVlc;
    public final String name;
    public EventListener listener;
    public boolean started = false;
    public boolean released = false;

    public RendererDiscoverer(LibVLC libVlc, String name)
    {
        this.libVlc = libVlc;
        this.name = name;
    }

    public void setEventListener(EventListener listener)
    {
        this.listener = listener;
    }

    public boolean start()
    {
        started = !released;
        return started;
    }

    public void stop()
    {
        started = false;
    }

    public void release()
    {
        started = false;
        released = true;
    }

    public boolean isReleased()
    {
        return released;
    }

    public void addItem(RendererItem item)
    {
        if (started && listener != null)
        {
            // Reported synchronously here; LibVLC posts discoverer events through a handler.
            listener.onEvent(new Event(Event.ItemAdded, item));
        }
    }

    public interface EventListener
    {
        void onEvent(Event event);
    }

    public static class Event
    {
        public static final int ItemAdded = 0x502;
        /**
         * Never sent here, because no item is ever removed.
         */
        public static final int ItemDeleted = 0x503;

        public final int type;
        public final RendererItem item;

        public Event(int type, RendererItem item)
        {
            this.type = type;
            this.item = item;
        }

        public RendererItem getItem()
        {
            return item;
        }
    }
}
