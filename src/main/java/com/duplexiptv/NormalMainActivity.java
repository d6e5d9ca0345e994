/*
 * Runs all of MainActivity and only supplies the tag its log lines carry.
 */
package com.duplexiptv;

import app.billing.MainActivity;

/**
 * The launcher activity on phones and tablets.
 */
public class NormalMainActivity extends MainActivity
{
    @Override
    public String getLogTag() {
        return "NormalMainActivity";
    }
}
