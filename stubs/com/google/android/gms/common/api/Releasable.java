// Stand-in for Play services' Releasable: a result holding data to be freed after use.
package com.google.android.gms.common.api;

public interface Releasable
{
    void release();
}
