package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * The connection to the game services for the games service manager: it connects the services' client and tells its
 * listener the outcome. A sign-in answer that comes back to the activity under its request code ends the attempt.
 */
public class GameClient
{
    public interface GameClientListener
    {
        void onConnected();

        void onConnectionFailed();
    }

    private final int requestCode;
    private final GoogleApiClient apiClient;
    private boolean autoSignIn;
    private GameClientListener listener;

    public GameClient(Activity activity, int requestCode)
    {
        this.requestCode = requestCode;
        apiClient = new GoogleApiClient.Builder(activity.getApplicationContext())
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
                {
                    @Override
                    public void onConnected(Bundle connectionHint)
                    {
                        if (listener != null)
                        {
                            listener.onConnected();
                        }
                    }
                })
                .build();
    }

    /**
     * The services show no connecting popup, so the options change nothing here.
     */
    public void setOptions(Games.GamesOptions options)
    {
    }

    /**
     * With it, connect(Activity) connects; without it, only reconnect() does.
     */
    public void setAutoSignIn(boolean autoSignIn)
    {
        this.autoSignIn = autoSignIn;
    }

    /**
     * The services show no popups, so there is nothing to switch.
     */
    public void setShowPopup(boolean showPopup)
    {
    }

    public void setListener(GameClientListener listener)
    {
        this.listener = listener;
    }

    public GoogleApiClient getApiClient()
    {
        return apiClient;
    }

    public boolean isConnected()
    {
        return apiClient.isConnected();
    }

    public void connect(Activity activity)
    {
        if (autoSignIn)
        {
            apiClient.connect();
        }
    }

    /**
     * Connects unless connected or connecting already.
     */
    public void reconnect()
    {
        apiClient.connect();
    }

    /**
     * Takes the answer to a sign-in started under this client's request code: accepted connects, anything else
     * fails the attempt. Returns false for other requests.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != this.requestCode)
        {
            return false;
        }
        if (resultCode == Activity.RESULT_OK)
        {
            apiClient.connect();
        }
        else if (listener != null)
        {
            listener.onConnectionFailed();
        }
        return true;
    }

    public void disconnect()
    {
        apiClient.disconnect();
    }

    public void release()
    {
        apiClient.disconnect();
        listener = null;
    }
}
