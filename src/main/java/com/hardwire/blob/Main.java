package com.hardwire.blob;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

/**
 * The MIDlet the phone starts. It shows the game screen, which HttpTask calls back through
 * callbacks.
 */
public final class Main extends MIDlet {

    // HttpTask sets this around each request.
    public static boolean loading;

    public GameScreen callbacks;

    protected void startApp() {
        if (callbacks == null) {
            callbacks = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(callbacks);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
