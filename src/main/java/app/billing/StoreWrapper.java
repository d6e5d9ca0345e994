package app.billing;

import c.a.a.a.m;

public class StoreWrapper implements m
{
    public final InAppManager manager;

    public StoreWrapper(InAppManager manager)
    {
        this.manager = manager;
    }
}
