/*
 * Stand-in for Nokia's UI API FullCanvas, which no registry serves: a Canvas that turns
 * full-screen mode on, so the game draws over the whole display.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
