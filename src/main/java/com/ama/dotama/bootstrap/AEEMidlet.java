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
        } else if (SplashCanvas.instance != null) {
            SplashCanvas.instance.showNotify();
        }
    }

    // The phone's application manager pauses and resumes the program as hiding and showing it do
    protected final void pauseApp() {
        if (SplashCanvas.instance != null) SplashCanvas.instance.hideNotify();
    }

    // Leaving pauses the sounds; shutdown then stops them and waits for the event loop
    public final void destroyApp(boolean unconditional) {
        Audio.pauseAll();
        SplashCanvas.shutdown();
        notifyDestroyed();
    }
}
