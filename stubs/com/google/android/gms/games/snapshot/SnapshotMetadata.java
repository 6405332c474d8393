// Stand-in for Play Games' SnapshotMetadata: the progress value a snapshot was saved with.
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadata
{
    private final long progressValue;

    SnapshotMetadata(long progressValue)
    {
        this.progressValue = progressValue;
    }

    public long getProgressValue()
    {
        return progressValue;
    }
}
