// Stand-in for Play Games' SnapshotMetadataChange: the progress value to save with a snapshot.
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange
{
    final Long progressValue;

    private SnapshotMetadataChange(Long progressValue)
    {
        this.progressValue = progressValue;
    }

    public static final class Builder
    {
        private Long progressValue;

        public Builder setProgressValue(long progressValue)
        {
            this.progressValue = progressValue;
            return this;
        }

        public SnapshotMetadataChange build()
        {
            return new SnapshotMetadataChange(progressValue);
        }
    }
}
