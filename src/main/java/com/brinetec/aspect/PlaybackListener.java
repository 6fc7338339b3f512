/*
 * Receives a player's stop notice and its numeric state changes.
 */
package com.brinetec.aspect;

public abstract class PlaybackListener {
    abstract void onStopped();
    abstract void onStateChanged(int state);
}
