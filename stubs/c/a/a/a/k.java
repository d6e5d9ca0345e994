/* Stand-in for the Play Billing library under its obfuscated name (stubs/, not the library). */
package c.a.a.a;

import org.json.JSONException;
import org.json.JSONObject;

/** Product details, read from their JSON: b is the parsed object, a() the product id. */
public class k
{
    public final JSONObject b;

    public k(String json) throws JSONException
    {
        this.b = new JSONObject(json);
    }

    public String a()
    {
        return b.optString("productId");
    }
}
