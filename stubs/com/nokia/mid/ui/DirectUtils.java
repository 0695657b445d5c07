/*
 * Stands in for the Nokia UI API (com.nokia.mid.ui) so the game runs in MicroEmulator,
 * which does not provide that API. Written from what the game calls: only that.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/** Entry point to the extra drawing operations. */
public final class DirectUtils {

    private DirectUtils() {
    }

    /** Returns a DirectGraphics that draws through {@code g}. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new GraphicsDirectGraphics(g);
    }
}
