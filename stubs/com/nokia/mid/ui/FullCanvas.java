/*
 * Stand-in for com.nokia.mid.ui.FullCanvas, Nokia's UI API, which no registry serves.
 * A plain Canvas that turns full-screen mode on; GameApp calls only its constructor.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
