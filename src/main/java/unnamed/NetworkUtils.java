package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Network state and reachability of hosts.
 */
public class NetworkUtils
{
    /**
     * Learns whether a host answers. The answer arrives on the main thread.
     */
    public interface ReachabilityListener
    {
        void onReachabilityTestResult(boolean reachable);

        /**
         * Called after onReachabilityTestResult.
         */
        default void onReachabilityChecked()
        {
        }

        Context getContext();
    }

    private static final String DEFAULT_HOST = "www.vendor.example";
    private static final int HTTP_PORT = 80;
    private static final int TIMEOUT_MS = 3000;

    /**
     * Listeners waiting for an answer, one entry per pending check. Touched on the main thread only.
     */
    private static final List<ReachabilityListener> pending = new ArrayList<>();

    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Returns null when the name does not resolve. Blocks, so call it off the main thread.
     */
    public static InetAddress resolveHost(String host)
    {
        try
        {
            return InetAddress.getByName(host);
        }
        catch (UnknownHostException e)
        {
            return null;
        }
    }

    /**
     * True when a connection to the port opens within the timeout. Blocks, so call it off the
     * main thread.
     */
    public static boolean isReachable(InetAddress address, int port)
    {
        Socket socket = new Socket();
        try
        {
            socket.connect(new InetSocketAddress(address, port), TIMEOUT_MS);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
        finally
        {
            try
            {
                socket.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    public static void checkReachability(ReachabilityListener listener)
    {
        checkReachability(listener, DEFAULT_HOST);
    }

    /**
     * Call on the main thread. Without a network the answer is false at once (still posted);
     * otherwise the host's HTTP port is tried on a pool thread.
     */
    public static void checkReachability(ReachabilityListener listener, String host)
    {
        pending.add(listener);
        new ReachabilityTask(listener, isNetworkAvailable(listener.getContext())).execute(host);
    }

    /**
     * Drops the answers still due to the listener.
     */
    public static void removeReachabilityListener(ReachabilityListener listener)
    {
        pending.removeAll(Collections.singleton(listener));
    }

    static final class ReachabilityTask extends BackgroundTask<String, Void, Boolean>
    {
        private final ReachabilityListener listener;
        private final boolean networkAvailable;

        ReachabilityTask(ReachabilityListener listener, boolean networkAvailable)
        {
            this.listener = listener;
            this.networkAvailable = networkAvailable;
        }

        @Override
        protected Boolean doInBackground(String... hosts)
        {
            if (!networkAvailable)
            {
                return false;
            }
            InetAddress address = resolveHost(hosts[0]);
            return address != null && isReachable(address, HTTP_PORT);
        }

        @Override
        protected void onPostExecute(Boolean reachable)
        {
            if (pending.remove(listener))
            {
                listener.onReachabilityTestResult(reachable);
                listener.onReachabilityChecked();
            }
        }
    }
}
