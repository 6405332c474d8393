// Stand-in for Play services' GoogleApiClient: the connection to the stand-in game services.
// connect() signs the local player in at once and reports onConnected posted on the main looper;
// disconnect() signs out.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * This stub needs no added API, and connect always succeeds one main-looper turn later; Play
 * services requires addApi before build, and its connection may fail or ask for sign-in.
 */
public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);
    }

    public static class Builder
    {
        private final Context context;
        private ConnectionCallbacks callbacks;

        public Builder(Context context)
        {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
        {
            this.callbacks = callbacks;
            return this;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Context context, ConnectionCallbacks callbacks)
    {
        this.context = context;
        this.callbacks = callbacks;
    }

    public Context getContext()
    {
        return context;
    }

    public void connect()
    {
        if (connecting || connected)
        {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!connecting)
                {
                    return;
                }
                connecting = false;
                connected = true;
                if (callbacks != null)
                {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect()
    {
        connecting = false;
        connected = false;
    }

    public boolean isConnected()
    {
        return connected;
    }
}
