/*
 * Stands in for the Nokia UI API (com.nokia.mid.ui) so the game runs in MicroEmulator,
 * which does not provide that API. Written from what the game calls: only that.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that takes the whole screen (no title, no soft-key labels). */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
