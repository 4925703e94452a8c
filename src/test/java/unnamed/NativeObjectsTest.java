package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Random;

import org.junit.Test;

public class NativeObjectsTest {
    static XBin.Code consts(XBin.Code code, int from, int[] values) {
        for (int i = 0; i < values.length; i++) code.konst(from + i, values[i]);
        return code;
    }

    static void texts(Phone phone, XBin.Cls app, String[] expected) throws Exception {
        for (int i = 0; i < expected.length; i++) {
            if (expected[i] != null) assertEquals("static " + i, expected[i], phone.text(phone.field(app.id, i)));
        }
    }

    // Every Text constructor of op 80 and method of op 85, on a constant string
    @Test
    public void text() throws Exception {
        XBin x = new XBin();
        XBin.Cls app = ComputeTest.app(x, 27);
        int[] kinds = new int[38];
        for (int i = 0; i < 38; i++) kinds[i] = i < 18 ? 48 : 1;
        kinds[12] = 64;
        kinds[14] = 64;
        XBin.Code c = app.method(x.layout(kinds), new int[0]);
        consts(c, 30, new int[]{0, 5, 7, -12, 65, 200, 40000, 1, 'o'});
        c.load(1, x.string("  Hello, World \n")).load(17, x.string("l"));
        c.op(new int[]{85, 16, 1, 2, 85, 18, 2, 3, 85, 22, 2, 4, 85, 5, 2, 30, 31, 5, 85, 6, 2, 32, 6});
        c.op(new int[]{80, 7, 8, 3, 5, 85, 9, 7, 6, 80, 8, 8, 7, 33, 80, 9, 8, 10, 34, 80, 10, 8, 11, 35});
        c.op(new int[]{80, 11, 8, 15, 36, 80, 12, 8, 20, 37, 85, 1, 5, 13, 80, 14, 8, 21, 13, 85, 2, 6, 15});
        c.op(new int[]{80, 16, 8, 19, 15, 85, 14, 2, 17, 9, 18, 85, 4, 2, 19, 85, 8, 5, 14, 20, 85, 8, 3, 4, 21});
        c.op(new int[]{85, 12, 2, 17, 31, 22, 85, 13, 2, 38, 23, 85, 23, 2, 38, 31, 24, 85, 17, 2, 32, 25});
        c.op(new int[]{52, 26, 13, 37, 56, 27, 15});
        ComputeTest.save(c, app, 1, 27);
        Phone phone = ComputeTest.run(x, app);
        texts(phone, app, new String[]{null, "Hello, World", "HELLO, WORLD", "hello, world", "Hello", "World",
            "HelloWorld", "-12", "A", "-56", "-25536", "true", null, "Hello", null, "World", "l", "HeAAo, WorAd"});
        ComputeTest.check(phone, app, 18, new int[]{12, 0, -32, 10, 4, 8, 'W', 'e', 5});
    }
}
