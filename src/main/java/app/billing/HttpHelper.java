/*
 * Sends a byte array as a JSON POST through HttpURLConnection and returns the status code and
 * message, plus the body for a 200 reply, in an HttpResponse. Any exception is logged and turns
 * into a null return, so callers must check for null before reading fields.
 */
package app.billing;

import app.logging.LogHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper
{
    /**
     * Any reply the server sends sets statusCode and statusMessage, but body stays null unless the
     * code is 200. A null contents throws inside the try and so yields null.
     */
    public static HttpResponse postMessage(String url, byte[] contents)
    {
        try
        {
            HttpResponse result = new HttpResponse();

            URL objUrl = new URL(url);
            HttpURLConnection con = (HttpURLConnection)objUrl.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json; utf-8");
            con.setRequestProperty("Accept", "application/json");
            con.setDoOutput(true);
            con.setDoInput(true);

            // send body
            try(OutputStream os = con.getOutputStream())
            {
                os.write(contents, 0, contents.length);
            }

            // get response code
            result.statusCode = con.getResponseCode();
            result.statusMessage = con.getResponseMessage();

            // get response
            if(result.statusCode == HttpURLConnection.HTTP_OK)
            {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"))) {
                    StringBuilder body = new StringBuilder();
                    String responseLine = null;
                    while ((responseLine = br.readLine()) != null) {
                        // Lines are trimmed and joined with no separator, so the lines "{", "
                        // \"a\": 1", "}" become "{\"a\": 1}".
                        body.append(responseLine.trim());
                    }
                    result.body = body.toString();
                }
            }

            con.disconnect();

            return result;
        }
        catch (Exception e)
        {
            LogHelper.logError(e, "Error in postMessage. Error=", "HttpHelper");
        }

        return null;
    }
}
