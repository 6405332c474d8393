// Stand-in for Play Games' Snapshot: an opened copy of a saved game, with the revision it was opened at.
package com.google.android.gms.games.snapshot;

public final class Snapshot
{
    final String name;
    final int revision;
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    Snapshot(String name, int revision, long progressValue, byte[] data)
    {
        this.name = name;
        this.revision = revision;
        this.metadata = new SnapshotMetadata(progressValue);
        this.contents = new SnapshotContents(data.clone());
    }

    public SnapshotMetadata getMetadata()
    {
        return metadata;
    }

    public SnapshotContents getSnapshotContents()
    {
        return contents;
    }
}
