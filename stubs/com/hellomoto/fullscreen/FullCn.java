/*
 * Stand-in for com.hellomoto.fullscreen.FullCn, the full-screen canvas of an outside porting kit
 * that no registry serves. Written from its callers, MainMenuCanvas and GameScreen: a Canvas that
 * hands every key press and release to KEYPRESSED and KEYRELEASED.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

    protected final void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        KEYRELEASED(keyCode);
    }

    public abstract void KEYPRESSED(int keyCode);

    public void KEYRELEASED(int keyCode) {
    }
}
