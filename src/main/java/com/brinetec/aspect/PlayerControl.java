/*
 * Playback operations: loading a source, start, pause, seek, position query, reset and release.
 */
package com.brinetec.aspect;

import android.net.Uri;

public interface PlayerControl {

    void release();

    void seekTo(int position);

    void pause();

    int getPosition();

    void reset();

    boolean setDataSource(String dataSource, Uri uri);

    void start();

    void setTitle(String title);

}
