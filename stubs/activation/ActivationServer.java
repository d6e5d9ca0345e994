/* Stand-in for the activation server (stubs/): a small HTTP server on loopback, not the real service. */
package activation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Answers POST API/Main/AddRenewalSubscription: a JSON body that carries a non-empty "value" gets
 * {"Status":status} (0 unless set), any other body {"Status":1}. Each value received is kept.
 * Run by itself with: java activation.ActivationServer [port] (default 8085).
 */
public class ActivationServer
{
    public final HttpServer server;
    public final List<String> values = Collections.synchronizedList(new ArrayList<>());
    public volatile int status = 0;

    public ActivationServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/API/Main/AddRenewalSubscription", this::handle);
    }

    /** The services end point the page hands the app: http://127.0.0.1:port/ */
    public String endPoint()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        int answer = 1;
        try (InputStream in = exchange.getRequestBody())
        {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String value = new JSONObject(body).optString("value", "");
            if ("POST".equals(exchange.getRequestMethod()) && value.trim().length() > 0)
            {
                values.add(value);
                answer = status;
            }
        }
        catch (Exception e)
        {
            answer = 1;
        }
        byte[] response = ("{\"Status\":" + answer + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, response.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(response);
        }
    }

    public static void main(String[] args) throws IOException
    {
        ActivationServer server = new ActivationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        server.start();
        System.out.println("Activation server stand-in on " + server.endPoint());
    }
}
