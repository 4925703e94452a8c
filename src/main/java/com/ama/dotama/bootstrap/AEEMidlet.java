package com.ama.dotama.bootstrap;

import javax.microedition.midlet.MIDlet;

import unnamed.Audio;
import unnamed.SplashCanvas;

public final class AEEMidlet extends MIDlet {
    public static AEEMidlet instance;

    protected final void startApp() {
        if (instance == null) {
            instance = this;
            new SplashCanvas();
        }
    }

    protected final void pauseApp() {
    }

    // Leaving pauses the sounds; shutdown then stops them and waits for the event loop
    public final void destroyApp(boolean unconditional) {
        Audio.pauseAll();
        SplashCanvas.shutdown();
        notifyDestroyed();
    }
}
