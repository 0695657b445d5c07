/*
 * Stands in for the Nokia UI API (com.nokia.mid.ui) so the game runs in MicroEmulator,
 * which does not provide that API. Written from what the game calls: only that.
 * (Not a class of that API: the implementation behind DirectUtils.getDirectGraphics.)
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/** DirectGraphics drawing through a MIDP Graphics (drawRGB). */
final class GraphicsDirectGraphics implements DirectGraphics {

    private final Graphics g;

    GraphicsDirectGraphics(Graphics g) {
        this.g = g;
    }

    /** One ARGB 4444 pixel as ARGB 8888 (each nibble n becomes n * 17). */
    static int argb4444To8888(int p, boolean transparency) {
        int a = transparency ? ((p >> 12) & 0xF) * 17 : 0xFF;
        int r = ((p >> 8) & 0xF) * 17;
        int gr = ((p >> 4) & 0xF) * 17;
        int b = (p & 0xF) * 17;
        return (a << 24) | (r << 16) | (gr << 8) | b;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        if (format != TYPE_USHORT_4444_ARGB) {
            throw new IllegalArgumentException("unsupported format " + format);
        }
        if (manipulation != 0) {
            throw new IllegalArgumentException("unsupported manipulation " + manipulation);
        }
        // Only the part inside the clip is drawn, as a phone does; the emulator's drawRGB does
        // not clip.
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
        if (left >= right || top >= bottom) {
            return;
        }
        int w = right - left;
        int h = bottom - top;
        int[] argb = new int[w * h];
        for (int row = 0; row < h; row++) {
            int src = offset + (top - y + row) * scanlength + (left - x);
            for (int col = 0; col < w; col++) {
                argb[row * w + col] = argb4444To8888(pixels[src + col], transparency);
            }
        }
        g.drawRGB(argb, 0, w, left, top, w, h, true);
    }
}
