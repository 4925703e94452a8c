package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

// Test helper: starts AEEMidlet in this JVM under MicroEmulator's Headless, with the
// program's x.bin (and pool) in front of the built classes. Each start has a class loader
// of its own, so the runtime's classes are reached through reflection.
final class Phone {
    final MIDlet midlet;
    final ClassLoader loader;
    final Object vm;

    private Phone(MIDlet midlet, Object vm) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
        this.vm = vm;
    }

    static Phone start(byte[] program) throws Exception {
        return start(program, null);
    }

    static Phone start(byte[] program, byte[] pool) throws Exception {
        return start(program, pool, new String[0]);
    }

    // options: MicroEmulator's own, e.g. --rms file
    static Phone start(byte[] program, byte[] pool, String[] options) throws Exception {
        // Creating and then deleting a temp file reserves a unique name, which mkdirs turns into a
        // directory.
        File dir = File.createTempFile("phone", "");
        dir.delete();
        dir.mkdirs();
        write(new File(dir, "x.bin"), program);
        if (pool != null) write(new File(dir, "pool"), pool);
        Field device = DeviceFactory.class.getDeclaredField("device"); // MicroEmulator makes a device
        device.setAccessible(true);                                    // (and its screen) only when none is set
        // Clearing the field makes every start build a new device and screen instead of reusing
        // the last test's.
        device.set(null, null);
        String[] args = new String[options.length + 4];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "--quiet";
        args[options.length + 1] = "--appclasspath";
        args[options.length + 2] = dir.getAbsolutePath() + File.pathSeparator + new File("target/classes").getAbsolutePath();
        args[options.length + 3] = "com.ama.dotama.bootstrap.AEEMidlet";
        Headless.main(args);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Class splash = midlet.getClass().getClassLoader().loadClass("unnamed.SplashCanvas");
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // Polls for up to 500 × 10 ms, about 5 s. Any current displayable other than the splash
        // canvas, or a splash canvas whose vm is still null, counts as not started.
        for (int i = 0; i < 500; i++) {
            Object canvas = display.getCurrent(); // stays set after a quick program has ended
            if (!splash.isInstance(canvas)) canvas = null;
            Object vm = canvas == null ? null : get(canvas, "vm");
            if (vm != null) return new Phone(midlet, vm);
            Thread.sleep(10);
        }
        throw new IllegalStateException("the program did not start");
    }

    private static void write(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    /**
     * True while the runtime's SplashCanvas.instance is set.
     */
    boolean running() throws Exception {
        return statik("SplashCanvas", "instance") != null;
    }

    // Waits until the MIDlet has exited and MicroEmulator has let it go
    Phone waitEnd(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Both must hold: the runtime has cleared its instance, and MicroEmulator no longer
        // reports this MIDlet as current.
        while (running() || MIDletBridge.getCurrentMIDlet() == midlet) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("the program did not end");
            Thread.sleep(10);
        }
        return this;
    }

    void key(int code) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
    }

    // What MicroEmulator calls when its window is minimised and restored
    void hide() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    void show() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).startApp();
    }

    void exit() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    // A pixel of the screen as it is now (RGB)
    static int pixel(int x, int y) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        int[] rgb = new int[1];
        display.getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking drops the alpha byte so results compare with plain 0xRRGGBB values.
        return rgb[0] & 0xFFFFFF;
    }

    Object statik(String cls, String name) throws Exception {
        // Must load through the MIDlet's loader. A same-named class from the test's own loader is
        // a different class with its own statics.
        Field field = loader.loadClass("unnamed." + cls).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    // Static field i of bytecode class c
    int field(int c, int i) throws Exception {
        return ((int[]) get(((Object[]) get(vm, "classes"))[c], "staticValues"))[i];
    }

    Object ref(int index) throws Exception {
        return ((Object[]) get(vm, "refs"))[index];
    }

    String text(int index) throws Exception {
        return (String) call(ref(index), "getValue");
    }

    Object array(int index) throws Exception {
        return ((Object[]) get(vm, "objects"))[index];
    }

    static Object get(Object o, String name) throws Exception {
        // getDeclaredField sees only one class's own fields, so superclasses are walked in turn.
        // Throws if no class declares the name.
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(o);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object o, String name) throws Exception {
        // getDeclaredMethod finds only methods declared on the exact class, not inherited ones.
        Method method = o.getClass().getDeclaredMethod(name, new Class[0]);
        method.setAccessible(true);
        return method.invoke(o, new Object[0]);
    }
}
