package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    // main calls a static method that sets a static field, returns, and the MIDlet exits
    @Test
    public void mainRunsToTheEndAndTheMidletExits() throws Exception {
        XBin x = new XBin();
        int layout = x.layout(new int[]{1});
        XBin.Cls app = x.cls(null);
        int result = app.staticField(1);
        XBin.Code main = app.method(layout, new int[0]);
        XBin.Code set = app.method(layout, new int[]{1});
        main.konst(1, 42).op(new int[]{4, app.id, 1, 1}).op(new int[]{10});
        set.op(new int[]{65, app.id, result, 1}).op(new int[]{10});
        x.main(app, 0, x.layout(new int[0]), new int[0]);
        Phone phone = Phone.start(x.build()).waitEnd(5000);
        assertEquals(42, phone.field(app.id, result));
        assertFalse((Boolean) phone.statik("SplashCanvas", "loadFailed"));
    }

    // A program that fails shows the crash dump and exits
    @Test
    public void aFailingRunExits() throws Exception {
        XBin x = new XBin();
        XBin.Cls app = x.cls(null);
        app.method(x.layout(new int[0]), new int[0]).op(new int[]{99});
        x.main(app, 0, x.layout(new int[0]), new int[0]);
        Phone phone = Phone.start(x.build()).waitEnd(5000);
        assertTrue((Boolean) phone.statik("SplashCanvas", "loadFailed"));
    }
}
