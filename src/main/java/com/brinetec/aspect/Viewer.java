/*
 * A custom View that draws a track frame through TrackInfoPainter and drives spectrogram analysis
 * as the app's play state changes. The first size change records the view size and reports
 * INITIALIZING, and the next draw places the separate Drawer overlay over the frame bounds and
 * reports INITIALIZED. load and setShadowAudioParm choose between the source audio and a decoded
 * WAV shadow copy held by MainActivity. On RUNNING, onPlayStateChanged builds a SpectrogramBuilder
 * over that choice, can write a new copy, and feeds its samples to the drawer. The context is cast
 * to MainActivity throughout, so the view must live in one.
 */
package com.brinetec.aspect;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class Viewer extends View {

    /**
     * Kept so the menu handler and play-state code can cast it to MainActivity and ResultCallback.
     */
    private Context context;
    enum WindowType {Hann, Hamming, Blackman_Harris}

    /**
     * Channels are numbered from 1; the menu offers 1 to audioInfo.channels.
     */
    private int channel = 1;
    private WindowType window = WindowType.Hann;
    private int viewWidth;
    private int viewHeight;

    private Rect visibleRect;
    private Rect frameRect;

    private TextPaint textPaint;
    private TrackInfoPainter frame;
    private Uri sourceUri;
    private Uri currentUri;
    private AudioDecoder audioInfo;
    private AudioDecoder shadowInfo;
    SpectrogramBuilder analyzer;
    private Drawer drawer;
    /**
     * Static, so each new Viewer's init replaces the palette seen by all instances.
     */
    static ColorPalette palette;
    MainActivity.StateListener stateListener;
    private FileOutputStream outputStream;
    /**
     * Set from shadowExists on RUNNING and FINISHED, and reset to false whenever the source audio
     * is used instead.
     */
    private boolean shadowAudio;

    protected int getChannel() {return channel;}
    protected void setChannel(int c) {
        // The assignment stores the channel and hands it to the frame in one step; the drawer is
        // cleared because its content belongs to the old channel. Needs setDrawer to have been
        // called.
        frame.setChannelIndex(channel = c);
        drawer.clear();
        postInvalidate();
    }

    public Viewer(Context context) {
        super(context);init(context, null, 0);
    }
    public Viewer(Context context, AttributeSet attrs) {
        super(context, attrs);init(context, attrs, 0);
    }
    public Viewer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);init(context, attrs, defStyle);
    }
    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.Viewer, defStyle, 0);
        a.recycle();
        textPaint = new TextPaint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // 11 sp converted to pixels for the current display metrics.
        float fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, context.getResources().getDisplayMetrics());
        palette = new ColorPalette();
        // The same 4096 is given to SpectrogramBuilder on RUNNING.
        frame = new TrackInfoPainter(4096, palette, fontSize);
        GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
            // Returning true consumes the down event, so the view keeps receiving the rest of the
            // gesture.
            public boolean onDown(MotionEvent e) {
                return true;
            }
            public boolean onDoubleTap(MotionEvent event) {
                return true;
            }
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                showChannelMenu(context, e);
            }
        });
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {return detector.onTouchEvent(event);}});
    }

    void setStateListener(MainActivity.StateListener listener) {
        stateListener = listener;
    }

    // Draw the Frame ----------------------------------------------------------
    private void drawFrame(Canvas canvas, Rect rect) {
        // The overlay sits one pixel inside the frame bounds and is shifted down by rect.top. For
        // example, bounds 0,0,1080,600 with rect.top 150 give 1,151,1079,749.
        visibleRect = frame.getBounds();
        if (MainActivity.state == MainActivity.State.INITIALIZING ||
                MainActivity.toolbarMoved) {
            layoutOverlay(visibleRect.left + 1,visibleRect.top + rect.top + 1,
                          visibleRect.right - 1,  visibleRect.bottom + rect.top - 1);
            // INITIALIZED is reported only on the initializing pass, not after toolbar moves.
            if(stateListener != null && MainActivity.state == MainActivity.State.INITIALIZING) {
                stateListener.onStateChanged(MainActivity.State.INITIALIZED);
            }
        }
        // Cleared on every draw, so the overlay is laid out again only after the next toolbar
        // move.
        MainActivity.toolbarMoved = false;

        if(frame != null) {
            frame.draw(canvas);
        }
    }
    protected void layoutOverlay(int left, int top, int right, int bottom) {
        // Size is the span between the corners, e.g. left 1 and right 1079 give width 1078. The
        // drawer moves only if setDrawer has been called.
        int height = bottom - top;
        int width = right - left;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height, Gravity.TOP);
        layoutParams.height = height;
        layoutParams.width = width;
        layoutParams.setMargins(left, top, right, bottom);
        if(drawer != null) {
            drawer.setLayoutParams(layoutParams);
        }
    }
    protected void setDrawerLayout(FrameLayout frame) {
    }

    // Long press detected ------------------------------------------------------------------------
    void showChannelMenu(final Context context, final MotionEvent activator) {
        // Menus open only for presses inside the frame while no run is in progress.
        if(!frame.containsPoint(activator.getX(), activator.getY())
                || !(MainActivity.state == MainActivity.State.READY
                    ||  MainActivity.state == MainActivity.State.STOPPED
                    ||  MainActivity.state == MainActivity.State.FINISHED)){
            return;
        }
        // A 1x1 anchor at the press x and the frame's top y places the popup; the parent must be a
        // ViewGroup, and the dismiss listener removes the anchor again.
        final ViewGroup parent = (ViewGroup) getParent();
        final View anchor = new View(context);
        anchor.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        anchor.setX(activator.getX());
        anchor.setY(frame.getTopY());
        parent.addView(anchor);
        ContextThemeWrapper ctw = new ContextThemeWrapper( context, R.style.myPopup);
        PopupMenu popupMenu = new PopupMenu(ctw, anchor, Gravity.TOP | Gravity.END);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Titles carry 20 leading spaces (see below), so they are trimmed before parsing,
                // giving 2 for a padded "2".
                int i = Integer.parseInt(item.getTitle().toString().trim());
                // Picking the current channel does nothing. Otherwise playback stops and the
                // shadow copy is deleted before the selection, frame and channel change.
                if (i != channel) {
                    ((MainActivity)Viewer.this.context).stopPlayback();
                    ((MainActivity)Viewer.this.context).deleteShadowCopy();
                    drawer.resetSelection(audioInfo);
                    frame.updateTrack(audioInfo, i, audioInfo.channels);
                    setChannel(i);
                }
                return true;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                if(parent != null && anchor != null) {
                    parent.removeView(anchor);
                }
            }
        });
        // Formatting an empty string to %-20s yields 20 spaces, so each title is those spaces
        // followed by the channel number.
        String margin = String.format(Locale.ENGLISH, "%-20s", "");
        for(int i = 1; i <= audioInfo.channels; i++) {
            popupMenu.getMenu().add(margin+i);
        }
        popupMenu.show();
    }

    // File selected ------------------------------------------------------------------------------
    protected void load(String caption, Uri uri, AudioDecoder info, boolean isExternal) {
        // audioInfo must be set before setShadowAudioParm, which copies timing from it and falls
        // back to it.
        sourceUri = uri;
        audioInfo = info;
        setShadowAudioParm(((MainActivity)context).shadowExists());
        // The frame shows shadowInfo, which is either the WAV copy or the source info itself.
        frame.updateTrack(shadowInfo, channel, info.channels);
        drawer.clear();
        postInvalidate();
    }
    void setShadowAudioParm(boolean rebuild) {
        // The copy's header is read from getShadowUri, and duration, seek position and gap are
        // taken from the source. On OK the copy is used and shadowAudio is left as is. Any other
        // status deletes the copy and falls through to the source.
        if(rebuild) {
            shadowInfo = new AudioDecoder();
            currentUri = ((MainActivity)context).getShadowUri();
            WavReader.readFile(context, currentUri, shadowInfo);
            shadowInfo.durationSeconds = audioInfo.durationSeconds;
            shadowInfo.seekPosition = audioInfo.seekPosition;
            shadowInfo.gapSeconds = audioInfo.gapSeconds;
            if(shadowInfo.status == AudioDecoder.DecodeResult.OK) {
                shadowInfo.path = audioInfo.path;
                shadowInfo.tag = "audio/x-wav"; // decoded audio is always Wav
                frame.updateTrack(shadowInfo, channel, audioInfo.channels);
                return;
            }
            ((MainActivity)context).deleteShadowCopy();
        }
        // Fallback: analysis and display use the source audio and its Uri.
        shadowAudio = false;
        shadowInfo = audioInfo;
        currentUri = sourceUri;
    }

    // Player state changed -----------------------------------------------------------------------
    void onPlayStateChanged(MainActivity.State oldState, MainActivity.State newState) {
        switch (newState) {
            case RUNNING:
                try {
                    // Any earlier analyzer is stopped before a new one is built.
                    if (analyzer != null) {
                        analyzer.stop();
                    }
                    // The analysis width is the frame width, or the drawer's own width in popup
                    // mode.
                    int calculatorWidth = frame.getBounds().width();
                    shadowAudio = ((MainActivity)context).shadowExists();
                    setShadowAudioParm(shadowAudio);
                    if (MainActivity.inPopup) {
                        calculatorWidth = drawer.getViewWidth();
                    }
                    // A new copy is written only when saving is enabled and no usable copy exists.
                    // Any file with the same name is replaced, starting with a header from
                    // createWavHeader(0), and the open stream goes to the analyzer.
                    boolean makeShadow = MainActivity.saveDecoded && !shadowAudio;
                    if (makeShadow) {
                        String shadowName = ((MainActivity)context).getShadowFileName();
                        File file = new File(context.getFilesDir(), shadowName);
                        if (file.exists()) file.delete();
                        outputStream = new FileOutputStream(file);
                        byte[] header = audioInfo.createWavHeader(0);
                        outputStream.write(header);
                    } else
                        outputStream = null;
                    // Each batch of samples the builder produces is forwarded to the drawer.
                    analyzer = new SpectrogramBuilder(
                            4096,
                            calculatorWidth,
                            5,
                            channel,
                            window,
                            outputStream,
                            shadowInfo,
                            context,
                            currentUri,
                            samples -> drawer.appendSamples(samples));
                } catch (Exception e) {
                    // On failure the copy being written is closed and the error goes to the
                    // context as a ResultCallback. The break skips clear and start.
                    if (outputStream != null)
                        try { outputStream.close(); } catch (IOException ignored) {}
                    // The failure goes to the context as a ResultCallback, so it must implement
                    // that interface.
                    if (context != null)
                        ((ResultCallback) context).onResult(e);
                    break;}
                // The drawer is cleared only after the builder was made, then analysis starts.
                drawer.clear();
                analyzer.start();
                break;
            // STOPPED and ERROR stop the analyzer and wait 150 ms; exceptions here, including
            // interrupts, are ignored before falling through.
            case STOPPED:
            case ERROR:
                try {
                    if(analyzer != null) {
                        analyzer.stop();
                        Thread.sleep(150);
                    }
                } catch (Exception e) {}
                // falls through
            case FINISHED:
                // A finished run keeps its copy: the shadow choice is refreshed so the new WAV can
                // be used, the view redraws, and the method returns. STOPPED and ERROR go on to
                // delete the copy. Other states do nothing.
                if (newState == MainActivity.State.FINISHED) {
                    shadowAudio = ((MainActivity)context).shadowExists();
                    setShadowAudioParm(shadowAudio);
                    postInvalidate();
                    return;
                }
                ((MainActivity)context).deleteShadowCopy();
        }
    }

    // Draw ---------------------------------------------------------------------------------------
    @Override
    protected void onDraw(Canvas canvas) {
        // The frame is drawn first, then its content on top.
        drawFrame(canvas, frameRect);
        frame.drawContent(canvas);
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first sizing, from 0x0, records the size, builds frameRect, lays out the frame
        // and reports INITIALIZING; later size changes are ignored here.
        if(oldh == 0 && oldw == 0) {
            this.viewWidth = getMeasuredWidth();
            this.viewHeight = getMeasuredHeight();
            frameRect = new Rect(0, getTop(), viewWidth, viewHeight);
            frame.layout(0, 0, viewWidth, viewHeight);
            if(stateListener != null) {
                stateListener.onStateChanged(MainActivity.State.INITIALIZING);
            }
        }
    }

    /**
     * Needs frameRect, which exists only after the first size change.
     */
    protected void setMainFrameTop(int top){frameRect.top = top;}
    TrackInfoPainter getFrame() {return frame;}
    void setDrawer(Drawer drawer) {
        this.drawer = drawer;
    }
    /**
     * The palette number is the ordinal of the palette's current enum value.
     */
    int getPaletteNum() {return palette.palette.ordinal();}
}
