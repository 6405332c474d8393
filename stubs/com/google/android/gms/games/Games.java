// Stand-in for Play Games' Games entry point: the stand-in game server's achievements and snapshots,
// kept in memory for the process (see Achievements and Snapshots), and the sign-in options.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games
{
    public static com.google.android.gms.games.achievement.Achievements Achievements =
            new com.google.android.gms.games.achievement.Achievements();
    public static com.google.android.gms.games.snapshot.Snapshots Snapshots =
            new com.google.android.gms.games.snapshot.Snapshots();

    private Games()
    {
    }

    /** The stand-in shows no popups, so there is nothing to place. */
    public static void setViewForPopups(GoogleApiClient client, View view)
    {
    }

    /** For tests: forgets every achievement and snapshot the stand-in server holds. */
    public static void reset()
    {
        Achievements = new com.google.android.gms.games.achievement.Achievements();
        Snapshots = new com.google.android.gms.games.snapshot.Snapshots();
    }

    public static final class GamesOptions
    {
        final boolean showConnectingPopup;

        private GamesOptions(boolean showConnectingPopup)
        {
            this.showConnectingPopup = showConnectingPopup;
        }

        public static Builder builder()
        {
            return new Builder();
        }

        public static final class Builder
        {
            private boolean showConnectingPopup = true;

            public Builder setShowConnectingPopup(boolean showConnectingPopup)
            {
                this.showConnectingPopup = showConnectingPopup;
                return this;
            }

            public GamesOptions build()
            {
                return new GamesOptions(showConnectingPopup);
            }
        }
    }
}
