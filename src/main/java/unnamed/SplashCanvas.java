/*
 * Full-screen canvas that first shows a logo and loading line. It then loads bytecode from the
 * /x.bin resource into a BytecodeVm and runs it on its own thread, and afterwards paints through
 * GameEngine. paintLocked gates paint: each call draws once and relocks, so a repaint only draws
 * after something clears the lock. The loading area, text and font come from shared BitUtil
 * fields, which the run thread fills before starting the program. When the program returns or
 * fails, the MIDlet is destroyed unless shutdown is already running.
 */
package unnamed;

import com.ama.dotama.bootstrap.AEEMidlet;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable {
    public static SplashCanvas instance;
    private static boolean shuttingDown;
    public static boolean loadFailed;
    public BytecodeVm vm;
    private static Image logoImage;
    private static boolean showLogo;
    public static boolean paintLocked = true;
    public static RuntimeException paintError;
    private static int logoY;
    private static String loadingText;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    public static boolean useCustomPaint;

    public SplashCanvas() {
        instance = this;
        shuttingDown = false;
        loadFailed = false;
        paintError = null;
        Display.getDisplay(AEEMidlet.instance).setCurrent(this);
        this.setFullScreenMode(true);
        try {
            Thread.sleep(100L);
        } catch (Exception ignored) {
        }

        logoY = 10;
        BitUtil.ready = true;
        loadingText = "Please wait...";
        areaX = 0;
        // The default loading strip is one font height tall at the bottom of a 128 by 160 screen,
        // so a 12-pixel font starts it at y 148.
        areaY = 160 - Font.getDefaultFont().getHeight();
        areaWidth = 128;
        areaHeight = Font.getDefaultFont().getHeight();
        BitUtil.backgroundColor = 16777215;
        useCustomPaint = false;
        ConfigLoader.load();
        Short value;
        // Config slot 7 overrides the logo's top y, slot 8 the audio volume and slot 6 the loading
        // text.
        if ((value = (Short) ConfigLoader.values[7]) != null) {
            logoY = value.shortValue();
        }

        Short volume;
        if ((volume = (Short) ConfigLoader.values[8]) != null) {
            Audio.volume = volume.shortValue();
        }

        String text;
        if ((text = (String) ConfigLoader.values[6]) != null) {
            loadingText = text;
        }

        BitUtil.loaded = true;
        showLogo = true;
        // Unlocks one paint and forces it now, so the logo paint clears showLogo before the loader
        // thread gets far.
        paintLocked = false;
        this.repaint();
        this.serviceRepaints();
        (new Thread(this)).start();
    }

    protected final void paint(Graphics graphics) {
        if (paintLocked) {
            return;
        }

        if (showLogo) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 128, 160);

            try {
                if (logoImage == null) {
                    logoImage = Image.createImage("/logo.png");
                }

                graphics.drawImage(logoImage, 64, logoY, Graphics.HCENTER | Graphics.TOP);
                logoImage = null;
                if (showLogo && BitUtil.ready) {
                    drawLoading(graphics);
                }
            } catch (Exception ignored) {
            }

            // Cleared even when loading the logo throws, which releases the run thread waiting on
            // showLogo.
            showLogo = false;
            paintLocked = true;
        } else if (useCustomPaint) {
            drawLoading(graphics);
            paintLocked = true;
        } else {
            if (GameEngine.instance != null) {
                try {
                    GameEngine.paint(graphics);
                } catch (RuntimeException error) {
                    // The error is kept in paintError rather than thrown out of the platform's
                    // paint call.
                    paintError = error;
                }
            }

            paintLocked = true;
        }
    }

    private static void drawLoading(Graphics graphics) {
        // Once the run thread sets BitUtil.viewport it replaces the default area, and
        // BitUtil.textModel likewise replaces the text.
        if (BitUtil.viewport != null) {
            areaX = BitUtil.viewport.x;
            areaY = BitUtil.viewport.y;
            areaWidth = BitUtil.viewport.width;
            areaHeight = BitUtil.viewport.height;
        }

        graphics.setClip(areaX, areaY, areaWidth, areaHeight);
        graphics.setColor(BitUtil.backgroundColor);
        graphics.fillRect(areaX, areaY, areaWidth, areaHeight);
        if (BitUtil.textModel != null) {
            loadingText = BitUtil.textModel.getValue();
        }

        // Without a custom font, the default font centres the text both ways; with one, the text
        // is centred horizontally at the area's top.
        if (BitUtil.font == null) {
            graphics.setColor(0);
            graphics.drawString(loadingText, areaX + areaWidth / 2, areaY + (areaHeight - Font.getDefaultFont().getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        } else if (BitUtil.textModel != null) {
            Canvas2.drawText(BitUtil.textModel, BitUtil.font, areaX + (areaWidth - BitUtil.font.stringWidth(BitUtil.textModel)) / 2, areaY, Graphics.TOP | Graphics.LEFT, graphics);
        }

    }

    public final void run() {
        // Busy-waits until the first logo paint has cleared showLogo.
        while (showLogo) {
            Thread.yield();
        }

        this.vm = new BytecodeVm();

        try {
            InputStream stream = "".getClass().getResourceAsStream("/x.bin");
            BytecodeVm machine = this.vm;
            byte[] header = new byte[4];

            try {
                // Each record: marker byte 101, slot index, 16-bit length, then the code bytes
                while (stream.read(header, 0, 4) == 4 && header[0] == 101) {
                    int slot = header[1] & 255;
                    int size = (header[2] & 255) << 8 | header[3] & 255;
                    // Grows the array to slot + 1, keeping earlier slots; any slots skipped in
                    // between stay null.
                    if (machine.codes == null || slot >= machine.codes.length) {
                        byte[][] grown = new byte[slot + 1][];
                        if (machine.codes != null) {
                            for (int k = 0; k < machine.codes.length; ++k) {
                                grown[k] = machine.codes[k];
                            }
                        }

                        machine.codes = grown;
                    }

                    byte[] code = new byte[size];
                    // Loops until size bytes are in, since one read may return fewer.
                    for (int read = 0; read < size; read += stream.read(code, read, size - read)) {
                    }

                    machine.codes[slot] = code;
                }

                // The last slot becomes the code that the first vm.run below starts from.
                machine.codeIndex = machine.codes.length - 1;
            } catch (Throwable error) {
                error.printStackTrace();
            }

            stream.close();
        } catch (Throwable error) {
            error.printStackTrace();
        }

        GameEngine.initialize();
        BitUtil.textModel = new Text(loadingText);
        BitUtil.viewport = new Rect(areaX, areaY, areaWidth, areaHeight);

        try {
            this.vm.run(this.vm.codeIndex, -1);
            BytecodeVm machine;
            HandleRecord entry;
            // After the first run, the bytes after ip hold one register number per argument. Each
            // register's value goes to the position argRegisters names, in an array sized by the
            // method's layout.
            int[] args = new int[(entry = (machine = this.vm).classes[machine.mainClass].staticMethods[machine.mainMethod]).layout.length];

            for (int k = 0; k < entry.argRegisters.length; ++k) {
                int register = machine.code[++machine.ip] & 255;
                args[entry.argRegisters[k]] = machine.registers[register];
            }

            machine.ip = -1;
            machine.enter(args, entry);
            machine.run(machine.codeId, machine.ip);
        } catch (Exception error) {
            // An exception from either run marks loadFailed and dumps the VM state.
            loadFailed = true;
            this.vm.dumpCrash();
            error.printStackTrace();
        }

        // shutdown sets shuttingDown, so the MIDlet is destroyed here only when the program ends
        // on its own.
        if (!shuttingDown) {
            AEEMidlet.instance.destroyApp(true);
        }

    }

    /**
     * Presses and repeats are recorded the same way, and both are ignored until
     * GameEngine.instance exists.
     */
    public final void keyPressed(int keyCode) {
        if (GameEngine.instance != null) {
            GameEngine.recordKey(keyCode);
        }

    }

    public final void keyRepeated(int keyCode) {
        if (GameEngine.instance != null) {
            GameEngine.recordKey(keyCode);
        }

    }

    /**
     * Pauses the engine while the canvas is hidden; showNotify resumes it.
     */
    public final void hideNotify() {
        if (GameEngine.instance != null) {
            GameEngine.pause();
        }

    }

    public final void showNotify() {
        if (GameEngine.instance != null) {
            GameEngine.resume();
        }

    }

    /**
     * Stops audio and the engine, spins until GameEngine.finished is set, then clears the shared
     * statics.
     */
    public static void shutdown() {
        shuttingDown = true;
        Audio.stopAll();
        if (GameEngine.instance != null) {
            GameEngine.stop();

            while (!GameEngine.finished) {
                Thread.yield();
            }
        }

        BitUtil.textModel = null;
        BitUtil.font = null;
        BitUtil.viewport = null;
        ConfigLoader.values = null;
        Interpreter.state = null;
        instance = null;
    }
}
