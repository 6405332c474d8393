// Stand-in for Play Games' SnapshotContents: the bytes of an opened snapshot, written back on commit.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public final class SnapshotContents
{
    byte[] data;

    SnapshotContents(byte[] data)
    {
        this.data = data;
    }

    public byte[] readFully() throws IOException
    {
        return data.clone();
    }

    public boolean writeBytes(byte[] content)
    {
        data = content.clone();
        return true;
    }
}
