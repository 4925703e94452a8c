/*
 * Starts the emulated phone on small programs assembled with XBin and checks how each run ends. A
 * program that finishes leaves the expected static value and no load failure. While the splash is
 * still up, its pixels and the audio volume are read back. A program that fails in main, in a draw
 * handler or while loading sets SplashCanvas.loadFailed and exits. Results are read through Phone
 * after waitEnd or after a fixed pause.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    // main calls a static method that sets a static field, returns, and the MIDlet exits
    @Test
    public void mainRunsToTheEndAndTheMidletExits() throws Exception {
        XBin x = new XBin();
        // As the first layout this id is 1, and it gives register 1 kind 1, the register set takes
        // its argument in.
        int layout = x.layout(new int[]{1});
        XBin.Cls app = x.cls(null);
        // The class's first static, so result is 0.
        int result = app.staticField(1);
        XBin.Code main = app.method(layout, new int[0]);
        // Selector 1, after main's 0, with its argument in register 1.
        XBin.Code set = app.method(layout, new int[]{1});
        // konst puts 42 in register 1, the register set reads its argument from.
        main.konst(1, 42).op(new int[]{4, app.id, 1, 1}).op(new int[]{10});
        set.op(new int[]{65, app.id, result, 1}).op(new int[]{10});
        // The entry point is static method 0 (main); a second, empty layout serves the init code.
        x.main(app, 0, x.layout(new int[0]), new int[0]);
        Phone phone = Phone.start(x.build()).waitEnd(5000);
        assertEquals(42, phone.field(app.id, result));
        assertFalse(((Boolean) phone.statik("SplashCanvas", "loadFailed")).booleanValue());
    }

    // The splash stays until the program draws: logo at y 40 from /cfg, the loading text below
    @Test
    public void splashShowsTheConfiguredLogoTextAndVolume() throws Exception {
        XBin x = new XBin();
        XBin.Cls app = x.cls(null);
        app.method(x.layout(new int[0]), new int[0]).op(new int[]{86, 10, 4, 10});
        x.main(app, 0, x.layout(new int[0]), new int[0]);
        Phone phone = Phone.start(x.build());
        // Gives the splash time to paint; the run is ended by exit further down.
        Thread.sleep(300);
        assertEquals(0xFFFFFF, Phone.pixel(64, 38));
        assertEquals(0x888888, Phone.pixel(64, 40));
        assertEquals(0xDDDDDD, Phone.pixel(64, 60));
        int h = Font.getDefaultFont().getHeight();
        Image text = Image.createImage(128, h);
        // Anchor 17 is HCENTER|TOP, so the reference text is centred on x 64 like the splash's.
        text.getGraphics().drawString("Loading...", 64, 0, 17);
        int[] rgb = new int[128 * h];
        text.getRGB(rgb, 0, 128, 0, 0, 128, h);
        // With alpha masked off, each reference pixel must match the h screen rows whose last row
        // is y 159.
        for (int i = 0; i < rgb.length; i++) assertEquals(rgb[i] & 0xFFFFFF, Phone.pixel(i % 128, 160 - h + i / 128));
        assertEquals(80, ((Integer) phone.statik("Audio", "volume")).intValue());
        phone.exit();
        phone.waitEnd(5000);
    }

    // A program that fails to run, in main or in a draw handler, or to load shows the crash dump and exits
    @Test
    public void aFailingRunOrLoadExits() throws Exception {
        XBin x = new XBin();
        XBin.Cls app = x.cls(null);
        app.method(x.layout(new int[0]), new int[0]).op(new int[]{99});
        x.main(app, 0, x.layout(new int[0]), new int[0]);
        Phone phone = Phone.start(x.build()).waitEnd(5000);
        assertTrue(((Boolean) phone.statik("SplashCanvas", "loadFailed")).booleanValue());
        x = new XBin();
        app = x.cls(null);
        // Here the failing op goes into the Code that ImagesTest.screen returns.
        ImagesTest.screen(x, app).op(new int[]{99});
        phone = Phone.start(x.build()).waitEnd(5000);
        assertTrue(((Boolean) phone.statik("SplashCanvas", "loadFailed")).booleanValue());
        // A hand-made file with one four-byte slot-1 record that stops inside the u16 layout count
        // build writes after 1,0,0, so loading itself fails.
        phone = Phone.start(new byte[]{101, 1, 0, 4, 1, 0, 0, 7}).waitEnd(5000);
        assertTrue(((Boolean) phone.statik("SplashCanvas", "loadFailed")).booleanValue());
    }
}
