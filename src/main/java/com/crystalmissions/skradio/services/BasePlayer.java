/*
 * Abstract player the service drives: it sets metadata, calls loadUri to start, then pause,
 * resume, stop, interrupt or reset, and reads state back. The constructor keeps nothing from its
 * Context.
 */
package com.crystalmissions.skradio.services;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;

/** A player of one stream, driven by the player service. */
public abstract class BasePlayer {

    public BasePlayer(Context context) {
    }

    /**
     * Protected, yet PlayerService calls it from the same package; metadata must be set before
     * each loadUri.
     */
    protected abstract void setMetadata(MediaMetadataCompat metadata);

    public abstract MediaMetadataCompat getMetadata();

    public abstract int getState();

    public abstract boolean isPaused();

    public abstract boolean isPlaying();

    protected abstract void stop();

    protected abstract void play();

    public abstract void reset();

    public abstract void pause();

    public abstract void resume();

    public abstract void loadUri();

    public abstract void setVolume(float volume);

    public abstract void interrupt();

    protected abstract void updateNotification();
}
