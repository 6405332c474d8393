// Stand-in for Play Games' Snapshots API: the stand-in server's saved games, in memory for the process,
// returned as they were last written. Each save has a revision; committing a copy opened at the
// current revision replaces the save, committing one opened at an older revision (another copy was
// committed in between) is kept as a conflict, which the next open reports until resolveConflict
// picks the version to keep.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;

/**
 * This stub ignores the client, creates a missing save with empty contents, and keeps at most one
 * conflicting copy, so a later stale commit replaces an earlier one; Play Games detects conflicts
 * on its server, and its calls can fail.
 */
public class Snapshots
{
    public static final class OpenSnapshotResult implements Result
    {
        private final Status status;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;
        private final String conflictId;

        OpenSnapshotResult(int statusCode, Snapshot snapshot, Snapshot conflictingSnapshot, String conflictId)
        {
            this.status = new Status(statusCode);
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
            this.conflictId = conflictId;
        }

        @Override
        public Status getStatus()
        {
            return status;
        }

        public Snapshot getSnapshot()
        {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot()
        {
            return conflictingSnapshot;
        }

        public String getConflictId()
        {
            return conflictId;
        }
    }

    public static final class CommitSnapshotResult implements Result
    {
        private final Status status;

        CommitSnapshotResult(int statusCode)
        {
            this.status = new Status(statusCode);
        }

        @Override
        public Status getStatus()
        {
            return status;
        }
    }

    private static final class Version
    {
        final byte[] data;
        final long progressValue;

        Version(byte[] data, long progressValue)
        {
            this.data = data;
            this.progressValue = progressValue;
        }
    }

    private static final class Save
    {
        Version current = new Version(new byte[0], 0);
        Version conflict;
        int revision;
    }

    private final Map<String, Save> saves = new HashMap<>();

    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName,
            boolean createIfNotFound)
    {
        Save save = saves.get(fileName);
        if (save == null)
        {
            if (!createIfNotFound)
            {
                return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND,
                        null, null, null));
            }
            save = new Save();
            saves.put(fileName, save);
        }
        return new PendingResult<>(opened(fileName, save));
    }

    public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
            SnapshotMetadataChange change)
    {
        Save save = saves.get(snapshot.name);
        long progressValue = change.progressValue != null ? change.progressValue
                : snapshot.getMetadata().getProgressValue();
        Version version = new Version(snapshot.getSnapshotContents().data.clone(), progressValue);
        if (snapshot.revision == save.revision)
        {
            save.current = version;
            save.revision++;
        }
        else
        {
            save.conflict = version;
        }
        return new PendingResult<>(new CommitSnapshotResult(GamesStatusCodes.STATUS_OK));
    }

    /** Closes an opened copy without writing it; the stand-in keeps no list of opened copies, so nothing changes. */
    public synchronized void discardAndClose(GoogleApiClient client, Snapshot snapshot)
    {
    }

    /**
     * This stub finds the save by the snapshot's name and ignores conflictId, while Play Games
     * resolves the conflict that this id names.
     */
    public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId,
            Snapshot snapshot)
    {
        Save save = saves.get(snapshot.name);
        save.current = new Version(snapshot.getSnapshotContents().data.clone(),
                snapshot.getMetadata().getProgressValue());
        save.conflict = null;
        save.revision++;
        return new PendingResult<>(opened(snapshot.name, save));
    }

    private static OpenSnapshotResult opened(String fileName, Save save)
    {
        Snapshot snapshot = new Snapshot(fileName, save.revision, save.current.progressValue, save.current.data);
        if (save.conflict != null)
        {
            Snapshot conflicting = new Snapshot(fileName, save.revision, save.conflict.progressValue,
                    save.conflict.data);
            // The conflict id is built here from the name and revision, for example save#3, while
            // Play Games issues ids of its own.
            return new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, snapshot, conflicting,
                    fileName + "#" + save.revision);
        }
        return new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, snapshot, null, null);
    }
}
