/*
 * Reuses MainActivity unchanged, apart from the tag its log lines use.
 */
package com.duplexiptv;

import app.billing.MainActivity;

/**
 * The launcher activity on TV devices.
 */
public class TVMainActivity extends MainActivity
{
    @Override
    public String getLogTag() {
        return "TVMainActivity";
    }
}
