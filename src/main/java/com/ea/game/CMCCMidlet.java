package com.ea.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import unnamed.SplashCanvas;

public class CMCCMidlet extends MIDlet {
    private SplashCanvas splash;
    private Form gameScreen;

    protected void startApp() {
        // A startApp() after pauseApp() starts no second splash.
        if (splash == null) {
            // Yes = left soft key, no = right soft key; the phone's full screen is 176x220.
            splash = new SplashCanvas(this, -6, -7, 176, 220);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Called by the splash once, when it ends.
     */
    public void onSplashFinished() {
        // Builds the form only on the first call, so a repeated call shows the same form, and its
        // sound line keeps the value read the first time.
        if (gameScreen == null) {
            // Stand-in for the game's next screen, which is not in this source: it shows the
            // sound choice the splash hands to the game.
            gameScreen = new Form("Game");
            gameScreen.append("Sound: " + (SplashCanvas.soundEnabled ? "on" : "off"));
        }
        // Runs on every call, so the display always ends on the game form, even if the splash
        // calls more than once.
        Display.getDisplay(this).setCurrent(gameScreen);
    }
}
