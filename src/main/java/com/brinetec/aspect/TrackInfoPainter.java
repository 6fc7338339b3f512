/*
 * Draws the frame and legends around a spectrogram area: a dB colour strip with labels, time and
 * frequency axes, the file name, and the channel and format text. The constructor derives every
 * padding and offset from the text size. `layout` must run before `draw`, `getBounds`, `getTopY`
 * or `containsPoint`, because it builds `bounds` and `volumeBounds`. `updateTrack` copies track
 * details into fields that `drawContent` reads. `textPaint` is shared by all drawing steps, so
 * methods that change its alignment or colour set it back afterwards.
 */
package com.brinetec.aspect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.Arrays;
import java.util.Locale;

@SuppressWarnings({"WeakerAccess", "FieldCanBeLocal"})
class TrackInfoPainter {

    private int sampleRate = 0;

    private int left, top, bottom, right;

    private int bitrate = 0;

    private int channelNumber = 0, channelCount;

    // When `stopSeconds` is 0, `drawContent` uses `durationSeconds` as the end of the time axis.
    private float durationSeconds = 0.0f, startSeconds = 0.0f, stopSeconds = 0.0f;

    // `gradientSegments` is the number of colour bands in the dB strip. `bitmapHeight` is the
    // strip height and the span of the dB labels.
    private int bitmapHeight, gradientSegments;
    private int[] gradientPixels;

    private ColorPalette palette;

    private int textSize;

    private float scaleFactor = 1.0f;

    private Rect bounds, volumeBounds;

    private String fileName = "";

    // Copied from `MainActivity.shadowExists`. When set, the info text is drawn dimmed and in
    // parentheses.
    private boolean highlighted;

    private int
            labelWidth,     // x offset of left labels (frequency, time)
            topPadding,     // padding of top quad of data rect
            rightPadding,   // padding of right side
            bottomPadding,   // padding of bottom
            gradientInset,  // inset of gradient strip relative to padding
            gradientGap,    // gap between gradient strip and numbers
            titleY, infoY,  // baseline y of title and info
            gradientWidth,  // width of gradient strip
            hzX, dbX;        // X of frequency label and level units

    private String formatName = "";

    private Paint textPaint, linePaint;

    // Adds 0.5, scales by 100, and integer-divides by 100, which truncates. For example, 2.3 gives
    // 280 / 100 = 2 and 2.6 gives 310 / 100 = 3, so non-negative values round to the nearest whole
    // number.
    private float roundToWhole(float value) {
        return ((long) Math.round((value + 0.5) * 100.0)) / 100;
    }

    private int roundToWhole(double value) {
        return ((int) Math.round((value + 0.5) * 100.0)) / 100;
    }

    private String ellipsize(String text, int maxWidth) {
        int length = text.length();
        while ((length > 1 && textPaint.measureText(text, 0, length) > maxWidth)) length--;
        // When the text is cut, two more characters, where there are two, are dropped to make room
        // for the "...".
        return length == text.length() ? text : text.substring(0, Math.max(0, length - 2)) + "...";
    }

    private void drawFileName(Canvas canvas, String fileName) {
        // For "/music/song.mp3", the slash is at 6 and the dot at 11, giving "song". For
        // "/a.b/track", the dot comes before the slash, giving "track". With neither, the whole
        // string is used.
        int i = fileName.length() - 1, dotPos; // SKIP extension
        if ((dotPos = fileName.lastIndexOf('.')) < 0) i++;
        int slashPos = fileName.lastIndexOf('/');
        // A dot before the last slash belongs to a directory, not an extension, so the name runs
        // to the end.
        if (slashPos > dotPos) {
            dotPos = -1;
            i = fileName.length();
        }
        String name = fileName.substring(slashPos + 1, dotPos >= 0 ? dotPos : i);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(ellipsize(name, left + right - labelWidth - rightPadding), left + labelWidth, this.top + titleY, textPaint);
    }

    private static String formatHz(int hz) {
        return String.format(Locale.ENGLISH, "%d", hz);
    }

    private void drawFormatInfo(Canvas canvas) {
        if (!formatName.isEmpty()) {
            // The bitrate is rounded to Kbps, so 128400 gives (128400 + 500) / 1000 = 128 and
            // 128600 gives 129. A zero bitrate or the "WAVE" format omits it.
            String text = bitrate > 0 && !formatName.equals("WAVE") ? String.format(Locale.ENGLISH, "%s, %d Kbps, %d Hz", formatName, (bitrate + 500) / 1000, sampleRate) : String.format(Locale.ENGLISH, "%s, %d Hz", formatName, sampleRate);
            textPaint.setColor(highlighted ? 0x80cccccc : Color.WHITE);
            if (highlighted) text = "(" + text + ")";
            // Right-aligned at the inner edge of the right padding, then set back to left
            // alignment for the other text on the shared paint.
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(ellipsize(text, left + right - labelWidth - rightPadding), this.left + right - rightPadding, this.top + this.infoY + this.textSize, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(Color.WHITE);
        }
    }

    Rect getBounds() {
        return bounds;
    }

    TrackInfoPainter(int gradients, ColorPalette palette, float textSize) {

        // For example, 24 gradients give 13 segments.
        gradientSegments = gradients / 2 + 1;
        this.palette = palette;
        this.textSize = (int) textSize;
        // Text size 20 gives a factor of 1 and a `labelWidth` of 90. Text size 40 gives 0.5 and a
        // `labelWidth` of 180, so the layout grows with the text.
        scaleFactor = 20.0f / textSize;

        labelWidth = (int) (90 / scaleFactor);
        topPadding = (int) (85 / scaleFactor);
        rightPadding = (int) (90 / scaleFactor);
        bottomPadding = (int) (65 / scaleFactor);
        gradientInset = (int) (15 / scaleFactor);
        gradientGap = (int) (10 / scaleFactor);
        // Adds the text size because `drawText` places text by its baseline.
        titleY = (int) (15 / scaleFactor + textSize);
        infoY = (int) (25 / scaleFactor + textSize);
        hzX = (int) (30 / scaleFactor);
        dbX = (int) (55 / scaleFactor);
        gradientWidth = (int) (20 / scaleFactor);


        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(Color.WHITE);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);

    }

    void setChannelIndex(int channelIndex) {
        this.channelNumber = channelIndex;
    }

    void layout(int left, int top, int right, int bottom) {

        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;

        // Here `bottom` is added to `top`, so it acts as a height, matching `bitmapHeight`.
        // `right` is used as an absolute x.
        bounds = new Rect(this.left + labelWidth, this.top + topPadding, right - rightPadding, this.top + bottom - bottomPadding);
        // `volumeBounds` is the area right of the data rectangle and above its top padding, and
        // `containsPoint` tests against it.
        volumeBounds = new Rect(right - rightPadding, this.top, right, this.top + topPadding);
        bitmapHeight = this.bottom - topPadding - bottomPadding;

    }

    void draw(Canvas canvas) {

        canvas.drawRect(bounds, linePaint);
        // Each segment fills its share of the array's elements, so the strip spans the whole
        // height of the dB labels.
        gradientPixels = new int[gradientWidth * bitmapHeight];
        for (int i = 0; i < gradientSegments; i++)
            Arrays.fill(gradientPixels, i * gradientPixels.length / gradientSegments, (i + 1) * gradientPixels.length / gradientSegments, palette.getColor(((double) (gradientSegments - i)) / gradientSegments));
        // The strip is built anew on each call and placed `gradientInset` to the right of the data
        // rectangle.
        canvas.drawBitmap(Bitmap.createBitmap(gradientPixels, gradientWidth, bitmapHeight, Bitmap.Config.RGB_565), right - rightPadding + gradientInset, top + topPadding, linePaint);
        textPaint.setTypeface(Typeface.DEFAULT);

        // Thirteen labels from 0 to −120 dB are spread evenly over the strip height. Each is
        // shifted down half a text size.
        float step = (float) bitmapHeight / 12;
        for (int y = 0; y <= 12; y++)
            canvas.drawText(String.format(Locale.ENGLISH, "-%3d", 10 * y), right - rightPadding + gradientInset + gradientWidth + gradientGap, top + topPadding + (int) (y * step) + (textSize / 2), textPaint);

        canvas.drawText("dB", right - rightPadding + dbX, this.top + topPadding + bitmapHeight + textSize * 2 + gradientGap, textPaint);

    }

    void resetSelection(AudioDecoder track) {
        // Reuses the stored channel number and count. A null track only refreshes `highlighted`.
        updateTrack(track, channelNumber, channelCount);
    }

    void updateTrack(AudioDecoder track, int channelNumber, int channelCount) {
        highlighted = MainActivity.shadowExists;
        if (track != null) {
            fileName = track.path;
            String codecName, upperCaseExtension = MainActivity.PathUtils.getExtension(fileName).toUpperCase(Locale.ENGLISH);
            // An empty tag leaves `formatName` unchanged. While it is empty, `drawFormatInfo`
            // draws nothing.
            if (!track.tag.isEmpty()) {
                formatName = codecName = upperCaseExtension;
                if (track.endOfStream) formatName = "WAV/RIFF directly";
                else {
                    if (!track.outputMime.isEmpty())
                        formatName = codecName.isEmpty() ? track.outputMime.replace("audio/", "") : track.outputMime.replace("audio", codecName);
                    if (track.isGoogleDecoder) formatName += "(G)";
                }
            }
            durationSeconds = (float) track.durationSeconds;
            startSeconds = (float) track.seekPosition;
            stopSeconds = (float) track.gapSeconds;
            sampleRate = track.sampleRate;
            // A "WAV" extension zeroes the bitrate, so the info line omits Kbps.
            bitrate = upperCaseExtension.contentEquals("WAV") ? 0 : track.bitrate;
            this.channelNumber = channelNumber;
            this.channelCount = channelCount;
        }
    }

    private static String formatTime(int seconds) {
        // For example, 125 seconds gives "2:05".
        return String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60);
    }

    boolean containsPoint(float x, float y) {
        return volumeBounds.contains((int) x, (int) y);
    }

    float getTopY() {
        // The top padding is added only when the toolbar is not at the bottom.
        return bounds.top + (MainActivity.toolbarAtBottom ? 0 : topPadding);
    }


    void drawContent(Canvas c) {

        if (fileName != null && !fileName.isEmpty()) {
            // The axis is drawn only for a positive duration. Its scale is width over seconds, so
            // 900 px over 0..180 s gives 5 px per second.
            if (durationSeconds>0){
                int[] secondsArr;
                secondsArr = new int[]{1, 2, 5, 10, 20, 30, 60, 120, 300, 600, 1200, 1800, 0};
                new AxisTickRenderer(
                        left + labelWidth,
                        top + bottom - bottomPadding,
                        AxisTickRenderer.Side.BOTTOM,
                        "00:00",
                        secondsArr,
                        roundToWhole((double) startSeconds),
                        roundToWhole((double) (stopSeconds == 0 ? durationSeconds : stopSeconds)),
                        1.5f,
                        (float) (right - labelWidth - rightPadding) / ((stopSeconds == 0 ? durationSeconds : stopSeconds) - startSeconds),
                        0.0f,
                        TrackInfoPainter::formatTime
                ).draw(c, textSize);
            }
        }

        if (fileName != null && !fileName.isEmpty()) {

            // Half the sample rate is the top frequency, so 44100 gives 22050 Hz, and the axis
            // scale is the data height divided by that value.
            int binCount = sampleRate / 2;
            if (sampleRate > 0) {
                int[] freqArr = new int[]{1000, 2000, 5000, 10000, 20000, 0};
                int axisX = left + labelWidth;
                int hzOffset = 0;
                new AxisTickRenderer(axisX, top + topPadding, AxisTickRenderer.Side.LEFT, "0000000", freqArr, 0, binCount, 3f, (float) (bottom - topPadding - bottomPadding) / binCount, hzOffset, TrackInfoPainter::formatHz).draw(c, textSize);
                // " Hz" is drawn at the same y as the "dB" label below the strip.
                c.drawText(" Hz", hzX, this.top + this.topPadding + this.bitmapHeight + this.textSize * 2 + gradientGap, textPaint);
            }

            drawFileName(c, fileName);
            textPaint.setColor(Color.YELLOW);
            c.drawText("Channel", right - rightPadding + gradientInset, top + titleY, textPaint);
            textPaint.setColor(highlighted ? 0x80cccccc : Color.WHITE);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
            textPaint.setTextAlign(Paint.Align.LEFT);
            // Shows the stored channel number, which `setChannelIndex` can change without a track
            // update.
            c.drawText(String.format(Locale.ENGLISH, "%d of %d", this.channelNumber, this.channelCount), right - rightPadding + gradientInset, this.top + infoY + textSize, textPaint);
            drawFormatInfo(c);
        }
    }
}
