/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no package registry serves. It is a
 * plain MIDP Canvas that switches itself to full-screen mode, which is all GameScreen needs.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
