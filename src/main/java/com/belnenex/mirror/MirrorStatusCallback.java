package com.belnenex.mirror;

/** Status of a mirror session: 0 started, 1 ended by the box, any other code a failure. */
public interface MirrorStatusCallback {
    void onStatusCode(int code);
}
