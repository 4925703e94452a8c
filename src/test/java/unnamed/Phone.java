package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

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
        File dir = File.createTempFile("phone", "");
        dir.delete();
        dir.mkdirs();
        write(new File(dir, "x.bin"), program);
        if (pool != null) write(new File(dir, "pool"), pool);
        Headless.main(new String[]{"--quiet", "--appclasspath",
                dir.getAbsolutePath() + File.pathSeparator + new File("target/classes").getAbsolutePath(),
                "com.ama.dotama.bootstrap.AEEMidlet"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Class splash = midlet.getClass().getClassLoader().loadClass("unnamed.SplashCanvas");
        Object canvas = null;
        for (int i = 0; i < 500; i++) {
            if (canvas == null) canvas = splash.getField("instance").get(null);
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

    boolean running() throws Exception {
        return statik("SplashCanvas", "instance") != null;
    }

    // Waits until the MIDlet has exited
    Phone waitEnd(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (running()) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("the program did not end");
            Thread.sleep(10);
        }
        return this;
    }

    void key(int code) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
    }

    void hide() throws Exception {
        call(statik("SplashCanvas", "instance"), "hideNotify");
    }

    void show() throws Exception {
        call(statik("SplashCanvas", "instance"), "showNotify");
    }

    void exit() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    // The screen's pixels (ARGB), width first
    static int pixel(int x, int y) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        return display.getDisplayImage().getData()[y * display.getWidth() + x] & 0xFFFFFF;
    }

    Object statik(String cls, String name) throws Exception {
        Field field = loader.loadClass("unnamed." + cls).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    // Static field i of bytecode class c
    int field(int c, int i) throws Exception {
        return ((int[]) get(((Object[]) get(vm, "classes"))[c], "intArray"))[i];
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
        Method method = o.getClass().getDeclaredMethod(name, new Class[0]);
        method.setAccessible(true);
        return method.invoke(o, new Object[0]);
    }
}
