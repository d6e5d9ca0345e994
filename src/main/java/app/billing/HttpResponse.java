/*
 * Holder that HttpHelper.postMessage fills; body is null unless the status is 200.
 */
package app.billing;

public class HttpResponse
{
    public int statusCode;
    public String body;
    public String statusMessage;
}
