/*
 * Stands in for the Nokia UI API (com.nokia.mid.ui) so the game runs in MicroEmulator,
 * which does not provide that API. Written from what the game calls: only that.
 */
package com.nokia.mid.ui;

/** Extra drawing operations on a Graphics (see DirectUtils.getDirectGraphics). */
public interface DirectGraphics {

    /** 16-bit pixels: 4 bits each of alpha, red, green, blue (high to low). */
    int TYPE_USHORT_4444_ARGB = 4444;

    /**
     * Draws {@code width} x {@code height} pixels read from {@code pixels} starting at
     * {@code offset}, {@code scanlength} entries per row, with the top-left at (x, y).
     * With {@code transparency} false every pixel is drawn opaque.
     * Supported: {@code format} TYPE_USHORT_4444_ARGB, {@code manipulation} 0.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format);
}
