/* Stand-in for the Play Billing library under its obfuscated name (stubs/, not the library). */
package c.a.a.a;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, read from its JSON: a is the raw JSON, c the parsed object. a() gives the
 * purchaseState field (1 purchased, 2 pending, 0 unknown).
 */
public class i
{
    public final String a;
    public final JSONObject c;

    public i(String json) throws JSONException
    {
        this.a = json;
        this.c = new JSONObject(json);
    }

    public int a()
    {
        return c.optInt("purchaseState", 0);
    }

    public String b()
    {
        return c.optString("purchaseToken");
    }

    public String c()
    {
        return c.optString("productId");
    }

    /** A purchases query result: a is the list of purchases. */
    public static class a_2
    {
        public final List<i> a;

        public a_2(List<i> a)
        {
            this.a = a;
        }
    }
}
