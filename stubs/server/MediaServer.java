/*
 * Stands in for the media download server the app names (www.vendor.example, plain HTTP on port 80),
 * which can't be had here. It serves the packs of levels 2 and 3 made by tools/make_media.py
 * (stubs/server/media), their MD5s and the test file of the check dialog:
 *   GET /download/download-4.php?media=mp3|jpg&diff=L&version=R&lang=hr&type=data|patch
 *       the pack type + L + ("_" + R when R > 0 or a patch) + "." + media, or 404 when there is none
 *   the same with &checksum=true
 *       that pack's MD5, 32 lowercase hex digits
 *   GET /download/check_download.php
 *       "FEL" on the first line
 * The host name reaches this machine through the hosts file given to the JVM (src/test/resources/hosts),
 * which points it at 127.0.0.1: the server binds that address, so others may use the same port on other ones.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class MediaServer
{
    public static final String DEFAULT_DIR = "stubs/server/media";

    /** Starts serving the packs in dir on the port; stop it with stop(0). */
    public static HttpServer start(final File dir, int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/download/download-4.php", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
                int version = Integer.parseInt(query.getOrDefault("version", "0"));
                String type = query.getOrDefault("type", "data");
                File pack = new File(dir, type + query.get("diff")
                        + (version > 0 || type.equals("patch") ? "_" + version : "") + "." + query.get("media"));

                if (!pack.isFile())
                {
                    send(exchange, 404, "no such file".getBytes(StandardCharsets.US_ASCII));
                    return;
                }

                byte[] bytes = Files.readAllBytes(pack.toPath());
                send(exchange, 200, "true".equals(query.get("checksum")) ? md5(bytes) : bytes);
            }
        });
        server.createContext("/download/check_download.php", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                send(exchange, 200, "FEL\n".getBytes(StandardCharsets.US_ASCII));
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> parse(String query)
    {
        Map<String, String> ret = new HashMap<>();

        if (query != null)
        {
            for (String pair : query.split("&"))
            {
                int eq = pair.indexOf('=');
                ret.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }

        return ret;
    }

    private static byte[] md5(byte[] bytes)
    {
        try
        {
            StringBuilder hex = new StringBuilder();

            for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
            {
                hex.append(String.format("%02x", b));
            }

            return hex.toString().getBytes(StandardCharsets.US_ASCII);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(code, body.length);

        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    /** java -cp target/classes server.MediaServer [dir [port]] */
    public static void main(String[] args) throws IOException
    {
        File dir = new File(args.length > 0 ? args[0] : DEFAULT_DIR);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        start(dir, port);
        System.out.println("Media server on port " + port + ", serving " + dir.getAbsolutePath());
    }
}
