/*
 * Holds settings with defaults: an empty user agent, cast keep-connected and forced hardware
 * acceleration on, and no player type.
 */
package app.billing;

public class PurchaseInfo
{
    public String userAgent = "";
    public boolean castKeepConnected = true;
    public boolean forceHwAcceleration = true;
    public String playerType = null;
}
