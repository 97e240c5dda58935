/*
 * Shrinks a bitmap and box-blurs the small copy. blur scales it with filtering and copies its
 * pixels into an int array. It then runs boxPass twice: first along rows from pixels into rows,
 * then along columns from rows back into pixels, swapping the length, line count and strides. The
 * final pixels become a new ARGB_8888 bitmap. The pass keeps four running channel sums, so each
 * output pixel costs one add and one remove rather than a whole window.
 */
package com.solteno.util;

import android.graphics.Bitmap;

/**
 * Scales a bitmap down and box-blurs it, one horizontal and one vertical pass.
 */
public final class BitmapBlur {

    /**
     * Returns a new bitmap, scale times the size (at least 1x1), each pixel averaged with radius
     * neighbours on each side. Null in, null out.
     */
    public static Bitmap blur(Bitmap bitmap, float scale, int radius) {
        if (bitmap == null) {
            return null;
        }
        // Rounding and then taking at least 1 keeps a small scale from giving a zero-sized bitmap;
        // for example, 100x60 at 0.05 gives 5x3.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int[] pixels = new int[width * height];
        // The horizontal pass writes here and the vertical pass reads from here and writes back
        // into pixels, so no pass ever reads a value it has already overwritten.
        int[] rows = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        // Horizontal pass: neighbours are 1 apart and lines start width apart. The vertical call
        // swaps these, so neighbours are width apart, lines are 1 apart and each line is height
        // long.
        boxPass(pixels, rows, width, height, radius, 1, width);
        boxPass(rows, pixels, height, width, radius, width, 1);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Averages each pixel of every line with a sliding window of 2 * radius + 1 pixels per
     * channel. Pixels past the ends of a line repeat its end pixel.
     */
    private static void boxPass(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        // Clamping fills every window with exactly window samples, even at the borders, so
        // dividing by window always gives a true average; radius 0 gives window 1, a plain copy.
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int[] sum = new int[4];
            // Primes the window centred on index 0; indices below 0 clamp to the first pixel, so
            // with radius 2 the first pixel counts three times.
            for (int i = -radius; i <= radius; i++) {
                add(sum, in[start + clamp(i, length) * step], 1);
            }
            for (int i = 0; i < length; i++) {
                // Integer division truncates each channel average, and each quotient stays within
                // 0..255, so the channels can be shifted back into A, R, G, B order without
                // masking.
                out[start + i * step] = (sum[0] / window) << 24 | (sum[1] / window) << 16
                        | (sum[2] / window) << 8 | sum[3] / window;
                // After writing pixel i, the window slides one step right: it adds the pixel at
                // i+radius+1 and drops the one at i-radius. On the last pixel this update is
                // unused, and clamp keeps its index inside the line.
                add(sum, in[start + clamp(i + radius + 1, length) * step], 1);
                add(sum, in[start + clamp(i - radius, length) * step], -1);
            }
        }
    }

    private static void add(int[] sum, int pixel, int sign) {
        // The unsigned shift keeps alpha positive when its top bit is set; the other channels are
        // masked to 8 bits. Sign -1 removes a pixel that leaves the window.
        sum[0] += sign * (pixel >>> 24);
        sum[1] += sign * (pixel >> 16 & 0xFF);
        sum[2] += sign * (pixel >> 8 & 0xFF);
        sum[3] += sign * (pixel & 0xFF);
    }

    private static int clamp(int index, int length) {
        // Pins an index into 0..length-1; with length 5, -2 becomes 0 and 7 becomes 4.
        return Math.min(Math.max(index, 0), length - 1);
    }
}
