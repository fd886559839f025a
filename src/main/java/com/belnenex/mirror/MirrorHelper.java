package com.belnenex.mirror;

import android.media.projection.MediaProjection;

/** Hands the screen-capture consent from MainActivity to the mirror service, and tells whether it runs. */
public class MirrorHelper {
    private static final MirrorHelper instance = new MirrorHelper();
    private MediaProjection projection;
    private volatile boolean running;

    public static MirrorHelper getInstance() {
        return instance;
    }

    public boolean isRunning() {
        return running;
    }

    void setRunning(boolean running) {
        this.running = running;
    }

    public void setProjection(MediaProjection projection) {
        this.projection = projection;
    }

    MediaProjection getProjection() {
        return projection;
    }
}
