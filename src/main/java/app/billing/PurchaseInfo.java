package app.billing;

public class PurchaseInfo
{
    public String token = "";
    public boolean enabled = true;
    public boolean active = true;
    public String error = null;
}
