/*
 * Maps a value in 0..1 to an opaque RGB colour through one of three palettes: a banded
 * blue-green-red ramp, a grey ramp, or a sine-shaped spectrum that ends in white. Each instance
 * starts with the palette in `MainActivity.paletteType`, and `getColor` picks the mapping from the
 * current `palette` field. `nextPalette` steps that field through the enum in declaration order
 * and wraps around, so repeated calls cycle through all three palettes.
 */
package com.brinetec.aspect;

import android.graphics.Color;

class ColorPalette {

    enum PaletteType {PALETTE_SPECTRUM, PALETTE_SOX, PALETTE_MONO}

    private static final int paletteCount = PaletteType.values().length;

    PaletteType palette = MainActivity.paletteType;

    /**
     * The input is scaled by 0.6625 so that 0..1 spans the five bands, and any scaled value
     * outside 0..0.6625 gives black. For example, x = 0.5 scales to 0.33125 and lands in the
     * fourth band: r = 0.00625 / 0.175 ≈ 0.036, g = 1, b = 0, which gives rgb(9, 255, 0).
     */
    private int paletteSox(double x){

        x *= 0.6625d;

        double r, g, b;

        if (x >= 0.0d && x < 0.15d) {
            r = (0.15d - x) / 0.225d;
            g = 0.000d;
            b = 1.000d;
        } else if (x >= 0.15d && x < 0.275d) {
            r = 0.000d;
            g = (x - 0.15d) / 0.125d;
            b = 1.000d;
        } else if (x >= 0.275d && x < 0.325d) {
            r = 0.000d;
            g = 1.000d;
            b = (0.325d - x) / 0.050d;
        } else if (x >= 0.325d && x < 0.5d) {
            r = (x - 0.325d) / 0.175d;
            g = 1.000d;
            b = 0.000d;
        } else if (x >= 0.5d && x < 0.6625d) {
            r = 1.000d;
            g = (0.6625d - x) / 0.1625d;
            b = 0.000d;
        } else {
            r = 0.000d;
            g = 0.000d;
            b = 0.000d;
        }

        // Below a scaled value of 0.1 the colour fades linearly toward black, so 0.05 gives half
        // brightness and 0 gives black.
        double brightness = x >= 0.0d && x < 0.1d ? x / 0.1d : 1.0d; // Magnitude scaling by brightness
        brightness *= 255.0d;
        return Color.rgb((int) (r * brightness + 0.5d), (int) (g * brightness + 0.5d), (int) (b * brightness + 0.5d)); // Color: combine integer RGB values into integer ARGB value
    }

    private int paletteMono(double x){
        // Rounds to the nearest level, so 0.5 gives 128. The input is not clamped here.
        int level = (int) (x * 0xff + 0.5d);
        return Color.rgb(level, level, level);
    }

    /**
     * Red rises as a quarter sine over 0.13..0.73 and green over 0.6..0.91. Blue is a half-sine
     * bump that peaks at 0.5 when x = 0.3, is zero from 0.6 to 0.78, and then ramps to 1, so x = 1
     * gives white. For example, x = 0.3 gives about rgb(110, 0, 128).
     */
    private int paletteSpectrum(double x){
        double r, g, b;

        if (x >= 0.13d && x < 0.73d) {
            r = Math.sin(((x - 0.13d) / 0.6d) * Math.PI / 2d);
        } else if (x >= 0.73d) {
            r = 1;
        } else {
            r = 0.0d;
        }

        if (x >= 0.6d && x < 0.91d) {
            g = Math.sin(((x - 0.6d) / 0.31d) * Math.PI / 2d);
        } else if (x >= 0.91d) {
            g = 1;
        } else {
            g = 0.0d;
        }

        if (x < 0.6d) {
            b = Math.sin(x / 0.6d * Math.PI) * 0.5d;
        } else if (x >= 0.78d) {
            b = (x - 0.78d) / 0.22d;
        } else {
            b = 0.0d;
        }

        int red = (int) (r * 255.0d + 0.5d);
        int green = (int) (g * 255.0d + 0.5d);
        int blue = (int) (b * 255.0d + 0.5d);

        return Color.rgb(red, green, blue);

    }

    static int scaleOffset = 0, floorDb = -120;

    int getColor(double x) { // Convert value in 0..1 to colour of the current palette

        switch (palette){

            case PALETTE_SOX:
                return paletteSox(x);

            case PALETTE_MONO:
                return paletteMono(x);

            case PALETTE_SPECTRUM:
                return paletteSpectrum(x);

            default:
                return paletteSox(x);
        }
    }

    void nextPalette(){
        // Uses ordinal arithmetic, so SPECTRUM goes to SOX, SOX to MONO, and MONO back to
        // SPECTRUM.
        palette = PaletteType.values()[(palette.ordinal() + 1) % paletteCount];
    }

}
