// Stand-in for the promo-code server www.promo-check.example, a licence server that can't be had here:
// an HTTPS server that refuses every code. GET /download/promocode/check_promo_code.php?pc=<code> answers
// HTTP 513, the app's "invalid code" answer; other paths answer 404 and other methods 405. The name reaches
// it through the test run's hosts file; its certificate is made by the build and trusted by the run.
package example.promo_check;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PromoCodeServer
{
    static final String PATH = "/download/promocode/check_promo_code.php";

    /** The answer to every code: 512 + PromoCodeResult.PCR_INVALID. */
    static final int INVALID_CODE = 513;

    private final HttpsServer server;

    private PromoCodeServer(HttpsServer server)
    {
        this.server = server;
    }

    /** Listens on this machine's port 443 with the key pair in a PKCS12 key store. */
    public static PromoCodeServer start(String keyStorePath, char[] password) throws IOException, GeneralSecurityException
    {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath))
        {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                int status = 404;
                if (PATH.equals(exchange.getRequestURI().getPath()))
                {
                    status = "GET".equals(exchange.getRequestMethod()) ? INVALID_CODE : 405;
                }
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            }
        });
        server.start();
        return new PromoCodeServer(server);
    }

    public void stop()
    {
        server.stop(0);
    }
}
