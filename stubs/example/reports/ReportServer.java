// Stand-in for the word-report server (http://reports.example/report/report.php): an HTTP server on this
// machine that stores the query of each GET it is sent as one report and answers 202. The test JVM's
// hosts file points reports.example at 127.0.0.2, the address it binds, so the media server's port 80
// on 127.0.0.1 stays free.
package example.reports;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReportServer
{
    private final HttpServer server;
    private final List<Map<String, String>> reports = new ArrayList<>();

    public ReportServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("reports.example"), port), 0);
        server.createContext("/report/report.php", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                if (!"GET".equals(exchange.getRequestMethod()))
                {
                    exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_METHOD, -1);
                }
                else
                {
                    store(exchange.getRequestURI().getRawQuery());
                    exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, -1);
                }
                exchange.close();
            }
        });
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    private synchronized void store(String query)
    {
        Map<String, String> report = new LinkedHashMap<>();
        if (query != null)
        {
            for (String pair : query.split("&"))
            {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                report.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        reports.add(report);
    }

    public synchronized List<Map<String, String>> getReports()
    {
        return new ArrayList<>(reports);
    }
}
