/*
 * Builds small programs with XBin that run native Text, Rect, random, date and bit operations,
 * runs each on a Phone, and checks the app class's statics against fixed numbers and strings. Each
 * test loads constants from register 30 upward with consts and emits raw op sequences into one
 * method. ComputeTest.save copies a run of registers into statics. texts then compares statics
 * that refer to text objects, and ComputeTest.check compares the int statics.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Random;

import org.junit.Test;

public class NativeObjectsTest {
    /**
     * Puts values[i] into register from+i, so consts(c, 30, {0, 5}) sets register 30 to 0 and
     * register 31 to 5; returns the same code so calls can chain.
     */
    static XBin.Code consts(XBin.Code code, int from, int[] values) {
        for (int i = 0; i < values.length; i++) code.konst(from + i, values[i]);
        return code;
    }

    static void texts(Phone phone, XBin.Cls app, String[] expected) throws Exception {
        for (int i = 0; i < expected.length; i++) {
            // A text static holds an index into the VM's refs table, which Phone.text resolves to
            // the string; null entries skip statics that hold no text, and the message names the
            // failing slot.
            if (expected[i] != null) assertEquals("static " + i, expected[i], phone.text(phone.field(app.id, i)));
        }
    }

    // Every Text constructor of op 80 and method of op 85, on a constant string
    @Test
    public void text() throws Exception {
        XBin x = new XBin();
        XBin.Cls app = ComputeTest.app(x, 27);
        // Layout index i describes register i+1: the first 18 registers take kind 48 and the
        // constants from 30 up take kind 1.
        int[] kinds = new int[38];
        for (int i = 0; i < 38; i++) kinds[i] = i < 18 ? 48 : 1;
        // Registers 13 and 15 get kind 64, the kind the other tests give registers holding arrays,
        // which is why their statics (12 and 14) are null in the expected texts.
        kinds[12] = 64;
        kinds[14] = 64;
        XBin.Code c = app.method(x.layout(kinds), new int[0]);
        // Register 30 is 0 and register 31 is 5; the expectations show op 85 method 5 on register
        // 2 with these two giving "Hello" in register 5.
        consts(c, 30, new int[]{0, 5, 7, -12, 65, 200, 40000, 1, 'o'});
        c.load(1, x.string("  Hello, World \n")).load(17, x.string("l"));
        c.op(new int[]{85, 16, 1, 2, 85, 18, 2, 3, 85, 22, 2, 4, 85, 5, 2, 30, 31, 5, 85, 6, 2, 32, 6});
        c.op(new int[]{80, 7, 8, 3, 5, 85, 9, 7, 6, 80, 8, 8, 7, 33, 80, 9, 8, 10, 34, 80, 10, 8, 11, 35});
        c.op(new int[]{80, 11, 8, 15, 36, 80, 12, 8, 20, 37, 85, 1, 5, 13, 80, 14, 8, 21, 13, 85, 2, 6, 15});
        c.op(new int[]{80, 16, 8, 19, 15, 85, 14, 2, 17, 9, 18, 85, 4, 2, 19, 85, 8, 5, 14, 20, 85, 8, 3, 4, 21});
        c.op(new int[]{85, 12, 2, 17, 31, 22, 85, 13, 2, 38, 23, 85, 23, 2, 38, 31, 24, 85, 17, 2, 32, 25});
        c.op(new int[]{52, 26, 13, 37, 56, 27, 15});
        // Saves registers 1 to 27, so static i is checked as register i+1, both in texts and in
        // the int check from static 18.
        ComputeTest.save(c, app, 1, 27);
        Phone phone = ComputeTest.run(x, app);
        texts(phone, app, new String[]{null, "Hello, World", "HELLO, WORLD", "hello, world", "Hello", "World",
            "HelloWorld", "-12", "A", "-56", "-25536", "true", null, "Hello", null, "World", "l", "HeAAo, WorAd"});
        // Statics 18 to 26 hold the int results of registers 19 to 27.
        ComputeTest.check(phone, app, 18, new int[]{12, 0, -32, 10, 4, 8, 'W', 'e', 5});
    }

    // Rect made, copied, read and written through fields, and every method of op 85
    @Test
    public void rect() throws Exception {
        XBin x = new XBin();
        XBin.Cls app = ComputeTest.app(x, 18);
        int[] kinds = new int[46];
        // Registers 1 to 7 and 11 to 18 take kind 48; registers 11 to 18 are the Rects saved below
        // and printed as "[x,y,w,h]".
        for (int i = 0; i < 46; i++) kinds[i] = i < 7 || i >= 10 && i < 18 ? 48 : 1;
        XBin.Code c = app.method(x.layout(kinds), new int[0]);
        consts(c, 30, new int[]{10, 20, 30, 40, 100, 70, 6, 5, 60, 41, -5, 2, 3, -1, 50, 1, 0});
        c.op(new int[]{80, 1, 5, 2, 30, 31, 32, 33, 80, 2, 5, 11, 1, 82, 2, 3, 34, 82, 2, 2, 35, 82, 2, 1, 36, 82, 2, 4, 37});
        c.op(new int[]{85, 10, 2, 11, 81, 19, 2, 3, 81, 20, 2, 2, 81, 21, 2, 1, 81, 22, 2, 4, 81, 23, 1, 3});
        c.op(new int[]{85, 5, 1, 2, 24, 85, 8, 1, 33, 38, 25, 85, 8, 1, 39, 38, 26, 80, 3, 5, 11, 1});
        c.op(new int[]{85, 14, 3, 37, 40, 85, 6, 3, 41, 42, 85, 4, 3, 43, 44, 85, 10, 3, 12, 85, 9, 3, 45, 41, 85, 10, 3, 13});
        c.op(new int[]{85, 16, 2, 1, 46, 85, 1, 2, 1, 45, 85, 10, 2, 14, 85, 7, 2, 1, 46, 85, 10, 2, 15});
        c.op(new int[]{85, 15, 3, 46, 46, 30, 30, 80, 4, 5, 2, 37, 37, 30, 30, 85, 17, 3, 4, 85, 10, 3, 16});
        c.op(new int[]{80, 5, 5, 2, 31, 31, 37, 37, 85, 13, 3, 5, 85, 10, 3, 17, 80, 6, 5, 2, 46, 46, 46, 46});
        c.op(new int[]{85, 3, 6, 27, 85, 13, 3, 6, 85, 10, 3, 18, 80, 7, 5, 2, 46, 46, 46, 46, 85, 12, 7, 1, 85, 5, 7, 1, 28});
        // Registers 11 to 28 go to statics 0 to 17: eight Rect texts, then ten ints checked from
        // static 8.
        ComputeTest.save(c, app, 11, 18);
        Phone phone = ComputeTest.run(x, app);
        texts(phone, app, new String[]{"[100,70,6,5]", "[15,15,32,50]", "[1,2,32,50]", "[22,17,6,5]", "[22,37,6,5]",
            "[5,5,5,5]", "[5,5,20,20]", "[5,5,20,20]"});
        ComputeTest.check(phone, app, 8, new int[]{100, 70, 6, 5, 10, 0, 1, 0, 1, 1});
    }

    // Random numbers seeded and not, bounded and not; dates given and now, read field by field
    @Test
    public void randomAndTimestamp() throws Exception {
        XBin x = new XBin();
        XBin.Cls app = ComputeTest.app(x, 17);
        // Registers 1 to 5 take kind 48 and hold the two random generators and three dates;
        // constant 30 (42) is the seed.
        XBin.Code c = app.method(ComputeTest.layout(x, 40, new int[]{1, 48, 2, 48, 3, 48, 4, 48, 5, 48}), new int[0]);
        consts(c, 30, new int[]{42, 100, 2024, 1, 29, 9, 5, 7, 2023, 11, 31});
        c.op(new int[]{80, 1, 21, 4, 30, 85, 3, 1, 10, 85, 1, 1, 31, 11, 80, 2, 21, 2, 85, 1, 2, 31, 12, 85, 1, 2, 31, 13});
        c.op(new int[]{80, 3, 20, 4, 32, 33, 34, 35, 36, 37, 85, 1, 3, 14, 85, 2, 3, 15, 85, 3, 3, 16, 85, 5, 3, 17});
        c.op(new int[]{85, 6, 3, 18, 85, 9, 3, 19, 80, 4, 20, 8, 38, 39, 40, 85, 6, 4, 20, 85, 1, 4, 21, 85, 3, 4, 22});
        c.op(new int[]{85, 5, 4, 23, 80, 5, 20, 7, 85, 6, 5, 24, 85, 1, 5, 25, 85, 3, 5, 26});
        ComputeTest.save(c, app, 10, 17);
        Phone phone = ComputeTest.run(x, app);
        // The seeded results must follow java.util.Random's sequence for seed 42: the first call
        // unbounded, the second made non-negative and reduced modulo 100 (constant 31).
        Random random = new Random(42);
        Calendar now = Calendar.getInstance();
        ComputeTest.check(phone, app, new int[]{random.nextInt(), (random.nextInt() & Integer.MAX_VALUE) % 100});
        // Statics 2 and 3 come from the unseeded generator, so only the range 0 to 99 can be
        // checked.
        for (int i = 2; i < 4; i++) assertTrue(phone.field(app.id, i) >= 0 && phone.field(app.id, i) < 100);
        // Calendar months count from 0, so one is added to compare with the runtime's month for
        // the date made from now.
        ComputeTest.check(phone, app, 4, new int[]{2, 7, 29, 9, 2024, 5, 2023, 12, 31, 0,
            now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)});
    }

    // toBytes, readInt, readBits and writeBits (op 86) on arrays from toBytes and op 51
    @Test
    public void bits() throws Exception {
        XBin x = new XBin();
        XBin.Cls app = ComputeTest.app(x, 7);
        XBin.Code c = app.method(ComputeTest.layout(x, 40, new int[]{1, 64, 2, 64}), new int[0]);
        // The same type PhoneServicesTest uses for byte arrays.
        int bytes = x.type(4, 0, 1);
        consts(c, 30, new int[]{0x12345678, 0, 3, 12, 4, 5, 6, 1});
        // Statics 10 and 11 are elements 0 and 3 of the bytes of 0x12345678, expected 0x12 and
        // 0x78, so the most significant byte comes first; readBits of 12 bits at bit offset 4
        // gives 0x234, skipping the top nibble 1.
        c.op(new int[]{86, 9, 1, 30, 1, 52, 10, 1, 31, 52, 11, 1, 32, 86, 9, 2, 1, 31, 12, 86, 9, 3, 33, 1, 34, 13});
        // A new 3-byte array gets 5 written as 3 bits at bit offset 6: bit 6 of byte 0 gives 2,
        // and bit 8 is the top of byte 1, which reads as -128 since Java bytes are signed; reading
        // those 3 bits back gives 5.
        c.op(new int[]{51, 2, bytes, 32, 86, 9, 4, 35, 32, 2, 36, 52, 14, 2, 31, 52, 15, 2, 37, 86, 9, 3, 32, 2, 36, 16});
        ComputeTest.save(c, app, 10, 7);
        ComputeTest.check(ComputeTest.run(x, app), app, new int[]{0x12, 0x78, 0x12345678, 0x234, 2, -128, 5});
    }
}
