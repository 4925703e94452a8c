/*
 * Runs small assembled programs through the interpreter and compares what they leave in static
 * fields with worked values. The helpers cover building a register layout, saving registers to
 * statics, running main as method 0 and reading statics back. Each test fills one method, saves a
 * range of registers and checks them. Crash runs the same way but captures standard error and
 * expects the load to fail.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ComputeTest {
    // Kinds of registers 1..n: int, with the given exceptions (register, kind pairs)
    static int layout(XBin x, int n, int[] others) {
        int[] kinds = new int[n];
        for (int i = 0; i < n; i++) kinds[i] = 1;
        for (int i = 0; i < others.length; i += 2) kinds[others[i] - 1] = others[i + 1];
        return x.layout(kinds);
    }

    // A class with n int static fields; its first method is main
    static XBin.Cls app(XBin x, int n) {
        XBin.Cls app = x.cls(null);
        for (int i = 0; i < n; i++) app.staticField(1);
        return app;
    }

    // Stores registers from..from+n-1 in static fields 0..n-1 and returns
    static void save(XBin.Code code, XBin.Cls app, int from, int n) {
        for (int i = 0; i < n; i++) code.op(new int[]{65, app.id, i, from + i});
        code.op(new int[]{10});
    }

    /**
     * Main is always static method 0 of app with an empty argument layout, and a load failure is
     * turned into a test failure here.
     */
    static Phone run(XBin x, XBin.Cls app) throws Exception {
        x.main(app, 0, x.layout(new int[0]), new int[0]);
        Phone phone = Phone.start(x.build()).waitEnd(5000);
        assertFalse(((Boolean) phone.statik("SplashCanvas", "loadFailed")).booleanValue());
        return phone;
    }

    static void check(Phone phone, XBin.Cls app, int[] expected) throws Exception {
        check(phone, app, 0, expected);
    }

    static void check(Phone phone, XBin.Cls app, int first, int[] expected) throws Exception {
        for (int i = 0; i < expected.length; i++) assertEquals("static " + (first + i), expected[i], phone.field(app.id, first + i));
    }

    // What a crashing program printed
    static String crash(XBin x, XBin.Cls app) throws Exception {
        x.main(app, 0, x.layout(new int[0]), new int[0]);
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            Phone phone = Phone.start(x.build()).waitEnd(5000);
            assertTrue(((Boolean) phone.statik("SplashCanvas", "loadFailed")).booleanValue());
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    // Arithmetic, logic, compares, narrowing, constants of each register kind, and a loop of jumps
    @Test
    public void arithmeticLogicComparesAndJumps() throws Exception {
        XBin x = new XBin();
        XBin.Cls app = app(x, 33);
        // Registers 26..29 and 37 get kinds 4, 3, 5, 5 and 4; the narrowing and small constants
        // below are checked through them, and all other registers hold ints.
        XBin.Code c = app.method(layout(x, 37, new int[]{26, 4, 27, 3, 28, 5, 29, 5, 37, 4}), new int[0]);
        c.konst(1, 7).konst(2, 3).konst(3, -8).konst(4, 0).konst(31, 70000);
        int[] ops = {14, 1, 2, 15, 1, 2, 16, 1, 2, 17, 1, 2, 18, 3, 2, 21, 1, 2, 22, 3, 2, 23, 1, 2,
            25, 1, 2, 26, 3, 2, 27, 3, 1};
        // Triple i goes to register 5 + i/3, so the eleven triples fill registers 5..15. For
        // example, 7 and 3 give the expected 10, 4, 21 and 1, and -8 and 3 give -2.
        for (int i = 0; i < ops.length; i += 3) c.op(new int[]{ops[i], 5 + i / 3, ops[i + 1], ops[i + 2]});
        c.op(new int[]{24, 16, 1, 28, 17, 1, 4, 29, 18, 4, 2, 31, 19, 4});
        ops = new int[]{32, 3, 2, 33, 3, 2, 34, 2, 2, 35, 2, 2, 36, 1, 2, 37, 1, 2};
        for (int i = 0; i < ops.length; i += 3) c.op(new int[]{ops[i], 20 + i / 3, ops[i + 1], ops[i + 2]});
        // Narrowing keeps low bits: 70000 into kind 4 gives 112 (70000 - 273*256), -8 into kind 3
        // gives 65528, and 70000 into kind 5 gives 4464 (70000 - 65536).
        c.op(new int[]{39, 26, 31, 39, 27, 3, 39, 28, 31});
        c.op(new int[]{102, 29}).u16(-5).op(new int[]{32, 30, 29, 4, 102, 37, -3});
        // Register 33 starts as a copy of 7, and each pass adds it to register 32 and counts it
        // down. The loop therefore leaves 32 at 7+6+...+1 = 28 and 33 at 0.
        c.konst(32, 0).op(new int[]{38, 33, 1});
        int loop = c.here();
        int end = c.jump(45, 0, 33);
        c.op(new int[]{14, 32, 32, 33, 20, 33}).jump(44, loop, 33);
        c.land(end);
        // Both jumps skip a constant, so register 32 keeps 28 instead of 999 or 998. The second
        // jump's target is a 16-bit slot filled by land(skip).
        int skip = c.jump(42, 0, 0);
        c.konst(32, 999);
        c.land(skip);
        c.op(new int[]{43, 0});
        skip = c.here();
        c.u16(0).konst(32, 998);
        c.land(skip);
        c.op(new int[]{38, 34, 1, 19, 34, 38, 35, 1, 20, 35});
        save(c, app, 5, 33);
        // Register 36 is never written, so its expected 0 is the value a register starts with.
        check(run(x, app), app, new int[]{10, 4, 21, 1, -2, 3, -5, 4, 56, -1, 33554431, -8, 0, 1, 1,
            1, 0, 1, 0, 0, 1, 112, 65528, 4464, -5, 1, 70000, 28, 0, 8, 6, 0, -3});
    }

    // Constructors and virtual calls found in the superclass, super calls, static calls with mapped arguments, fields
    @Test
    public void callsObjectsAndFields() throws Exception {
        XBin x = new XBin();
        XBin.Cls app = app(x, 5);
        XBin.Cls base = x.cls(null);
        XBin.Cls sub = x.cls(base);
        int f = base.field(1);
        base.staticField(1);
        int two = layout(x, 2, new int[0]);
        XBin.Code c = app.method(layout(x, 9, new int[]{1, 16}), new int[0]);
        // Static method 1 maps its first argument to register 2 and its second to register 1. The
        // call below with 10 and 4 therefore leaves 4 - 10 = -6 in register 5.
        app.method(two, new int[]{2, 1}).op(new int[]{15, 1, 1, 2, 9, 1});
        app.method(two, new int[]{1}).op(new int[]{65, base.id, 0, 1, 10});
        base.virtual(0, two, new int[]{1}).op(new int[]{63, 0, f, 1, 10});
        base.virtual(1, two, new int[0]).op(new int[]{62, 1, 0, f, 9, 1});
        base.virtual(2, two, new int[]{1}).op(new int[]{62, 2, 0, f, 16, 1, 1, 2, 9, 1});
        sub.virtual(1, two, new int[0]).op(new int[]{3, 1, 0, 1, 19, 1, 9, 1});
        // Sub's constructor is base's virtual 0, which stores 5 in field f. Sub's method 1 makes a
        // super call to base's, which returns f, then adds one, so register 3 gets 6.
        c.konst(8, 5).op(new int[]{61, 1, sub.id, 0, 8, 2, 1, 1, 3});
        // Base's method 2 multiplies f by its argument: 5 * 4 = 20 into register 4.
        c.konst(8, 4).op(new int[]{2, 2, 1, 8, 4});
        // Field f is set to 10 before method 1 is called again, so register 6 gets 11; register 5
        // gets the -6 from the mapped static call.
        c.konst(9, 10).op(new int[]{4, app.id, 1, 9, 8, 5, 63, 1, f, 9, 2, 1, 1, 6});
        // Static method 2 stores its argument 4 into base's static 0, which is read back into
        // register 7.
        c.op(new int[]{4, app.id, 2, 8, 64, 7, base.id, 0});
        save(c, app, 3, 5);
        check(run(x, app), app, new int[]{6, 20, -6, 11, 4});
    }

    // Arrays of each primitive kind, of objects, of handles and of two dimensions; constant strings and arrays
    @Test
    public void arraysAndConstants() throws Exception {
        XBin x = new XBin();
        XBin.Cls app = app(x, 19);
        app.virtual(0, x.layout(new int[0]), new int[0]).op(new int[]{10});
        XBin.Code c = app.method(layout(x, 35, new int[]{30, 64, 31, 64, 32, 16, 33, 16, 34, 48, 35, 48}), new int[0]);
        // Kind k stores values[k-1] at index 1 of a 3-element array of its own kind. 200 reads
        // back as -56, 40000 as -25536, -1 as 65535 and 5 as 1, while -70000 stays whole.
        int[] values = {-70000, 5, -1, 200, 40000};
        int[] types = new int[6];
        c.konst(1, 3).konst(2, 1);
        for (int k = 1; k <= 5; k++) {
            types[k] = x.type(k, 0, 1);
            // Element k is read into register 3 + k and the array length into register 8 + k,
            // which is why registers 9..13 are all expected to be 3.
            c.konst(3, values[k - 1]).op(new int[]{51, 30, types[k], 1, 54, 30, 2, 3, 52, 3 + k, 30, 2, 56, 8 + k, 30});
        }
        c.op(new int[]{61, 32, app.id, 0, 51, 31, x.type(16, app.id, 1), 1, 54, 31, 2, 32, 52, 33, 31, 2, 34, 14, 32, 33});
        c.op(new int[]{80, 34, 5, 2, 1, 2, 1, 2, 51, 31, x.type(48, 5, 1), 1, 54, 31, 2, 34, 52, 35, 31, 2, 81, 15, 35, 3});
        c.konst(3, 77).op(new int[]{51, 30, x.type(1, 0, 2), 1, 51, 31, types[1], 1, 55, 30, 1, 2, 31, 54, 30, 2, 2, 3});
        c.op(new int[]{52, 16, 30, 2, 2, 53, 31, 30, 1, 2, 52, 17, 31, 2, 56, 18, 30});
        int ab = x.string("ab");
        int ints = x.array(types[1], 1, new int[]{1, -2, 300});
        int texts = x.array(x.type(48, 8, 1), 48, new int[]{ab, x.string("cde")});
        c.load(31, ints).op(new int[]{52, 19, 31, 2}).load(31, texts).op(new int[]{52, 34, 31, 2, 85, 4, 34, 20});
        c.load(35, ab).op(new int[]{85, 4, 35, 21, 38, 22, 34});
        save(c, app, 4, 19);
        Phone phone = run(x, app);
        // Static 18 holds a string index, which phone.text turns back into "cde", the second
        // element of the constant array texts.
        check(phone, app, new int[]{-70000, 1, 65535, -56, -25536, 3, 3, 3, 3, 3, 1, 3, 77, 77, 3, -2, 3, 2});
        assertEquals("cde", phone.text(phone.field(app.id, 18)));
    }

    // Types and classes numbered from 128 on: a constant int[] stored into, loaded, measured and cast
    // to its own type; an object cast to its super class whose method makes a super call
    @Test
    public void typesAndClassesFrom128() throws Exception {
        XBin x = new XBin();
        XBin.Cls app = app(x, 4);
        // Types 1..127 and classes 2..127 are fillers, so ints is type 128 and base and sub are
        // classes 128 and 129.
        for (int i = 1; i < 128; i++) x.type(1, 0, 2);
        int ints = x.type(1, 0, 1);
        for (int i = 2; i < 128; i++) x.cls(null);
        XBin.Cls base = x.cls(null);
        XBin.Cls sub = x.cls(base);
        int two = layout(x, 2, new int[0]);
        base.virtual(0, two, new int[0]).op(new int[]{10});
        base.virtual(1, two, new int[0]).konst(1, 7).op(new int[]{9, 1});
        sub.virtual(1, two, new int[0]).op(new int[]{3, 1, 0, 1, 9, 1});
        XBin.Code c = app.method(layout(x, 9, new int[]{1, 64, 2, 16, 3, 16}), new int[0]);
        c.load(1, x.array(ints, 1, new int[]{5, 6})).konst(4, 1).konst(5, 40).op(new int[]{54, 1, 4, 5, 52, 6, 1, 4, 56, 7, 1});
        // After the cast to base, method 1 is called; the expected 7 is the value set in base's
        // method 1, which sub's override reaches by its super call.
        c.op(new int[]{57, 1, 1, ints, 52, 8, 1, 4, 61, 2, sub.id, 0, 66, 3, 2, base.id, 2, 1, 3, 9});
        save(c, app, 6, 4);
        check(run(x, app), app, new int[]{40, 2, 40, 7});
    }

    // Casts and type tests of objects, arrays and handles, boxes and their equality, unboxing casts
    @Test
    public void castsTypeTestsAndBoxes() throws Exception {
        XBin x = new XBin();
        XBin.Cls app = app(x, 21);
        XBin.Cls base = x.cls(null);
        XBin.Cls sub = x.cls(base);
        base.virtual(0, x.layout(new int[0]), new int[0]).op(new int[]{10});
        // BaseArray and subArray are one-dimensional arrays of base and sub, used for the array
        // casts and array type tests below.
        int baseArray = x.type(16, base.id, 1);
        int subArray = x.type(16, sub.id, 1);
        XBin.Code c = app.method(layout(x, 40, new int[]{1, 16, 2, 16, 3, 64, 4, 64, 5, 64, 6, 48, 7, 48, 8, 16,
            9, 48, 10, 16, 11, 48, 12, 48, 13, 48, 14, 48, 15, 48, 16, 48, 17, 64, 18, 48}), new int[0]);
        c.konst(40, 2).op(new int[]{61, 1, sub.id, 0, 66, 2, 1, base.id, 51, 3, subArray, 40});
        c.op(new int[]{57, 4, 3, baseArray, 57, 5, 3, subArray, 78, 6, 1, 78, 7, 1, 61, 8, sub.id, 0, 78, 9, 8});
        c.op(new int[]{79, 10, 6, 16, base.id, 80, 11, 5, 2, 40, 40, 40, 40, 87, 12, 11, 5, 83, 13, 10, 1});
        c.op(new int[]{78, 14, 11, 79, 15, 14, 48, 5, 78, 16, 3, 79, 17, 16, 64, baseArray, 78, 18, 13});
        c.op(new int[]{34, 20, 2, 1, 67, 21, 1, base.id, 67, 22, 1, app.id, 58, 23, 3, baseArray, 34, 24, 4, 3});
        c.op(new int[]{34, 25, 5, 3, 76, 26, 6, 7, 77, 27, 6, 7, 76, 28, 6, 9, 34, 29, 10, 1});
        c.op(new int[]{67, 30, 6, base.id, 67, 31, 6, sub.id, 34, 32, 12, 11, 88, 33, 11, 5, 88, 34, 11, 8});
        c.op(new int[]{88, 35, 13, 11, 88, 36, 18, 11, 34, 37, 15, 11, 58, 38, 16, baseArray, 34, 39, 17, 3});
        save(c, app, 20, 21);
        check(run(x, app), app, new int[]{1, 1, 0, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 2});
    }

    // A cast to a class, array type, boxed class or native class the value does not have throws
    @Test
    public void wrongCastsThrow() throws Exception {
        // Each row is one cast that must fail. Each gets its own XBin program, so every run
        // crashes on just that cast.
        int[][] casts = {{66, 2, 1, 3}, {57, 4, 3, 2}, {79, 2, 5, 16, 3}, {87, 5, 6, 8}};
        for (int i = 0; i < casts.length; i++) {
            XBin x = new XBin();
            XBin.Cls app = x.cls(null);
            XBin.Cls base = x.cls(null);
            x.cls(base);
            base.virtual(0, x.layout(new int[0]), new int[0]).op(new int[]{10});
            x.type(16, base.id, 1);
            x.type(16, 3, 1);
            XBin.Code c = app.method(x.layout(new int[]{16, 16, 64, 64, 48, 48, 1}), new int[0]);
            // Register 1 holds a base, register 3 an array of app objects, register 5 a box of
            // register 1 and register 6 a new handle, so each cast in casts sees a value of a
            // different type.
            c.konst(7, 1).op(new int[]{61, 1, base.id, 0, 51, 3, x.type(16, app.id, 1), 7, 78, 5, 1});
            c.op(new int[]{80, 6, 5, 2, 7, 7, 7, 7}).op(casts[i]).op(new int[]{10});
            assertTrue(crash(x, app).indexOf("java.lang.ClassCastException") >= 0);
        }
    }

    // null passes every cast, is an instance of nothing and boxes to null
    @Test
    public void nullCastsAndTypeTests() throws Exception {
        XBin x = new XBin();
        XBin.Cls app = app(x, 12);
        XBin.Cls base = x.cls(null);
        int baseArray = x.type(16, base.id, 1);
        XBin.Code c = app.method(layout(x, 15, new int[]{1, 16, 2, 48, 3, 64, 9, 16, 10, 64, 11, 16, 12, 48, 13, 48}), new int[0]);
        c.op(new int[]{66, 9, 1, base.id, 57, 10, 3, baseArray, 79, 11, 2, 16, base.id, 87, 12, 2, 5});
        // Registers 4..8 are preset to 9, so the expected 0s prove the type tests on null wrote
        // false instead of leaving the registers untouched.
        c.konst(4, 9).konst(5, 9).konst(6, 9).konst(7, 9).konst(8, 9);
        c.op(new int[]{67, 4, 1, base.id, 67, 5, 2, base.id, 58, 6, 3, baseArray, 58, 7, 2, baseArray, 88, 8, 2, 5});
        c.op(new int[]{78, 13, 1, 79, 11, 13, 16, base.id, 40, 14, 13, 76, 15, 2, 13});
        save(c, app, 4, 12);
        check(run(x, app), app, new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1});
    }

    // Screen size and anchors; runtime statics written by op 84 are read back by op 83
    @Test
    public void systemConstantsAndStatics() throws Exception {
        XBin x = new XBin();
        XBin.Cls app = app(x, 10);
        XBin.Code c = app.method(layout(x, 16, new int[]{11, 48, 12, 48, 13, 48, 14, 48}), new int[0]);
        c.op(new int[]{83, 1, 9, 3, 83, 2, 9, 6, 83, 3, 2, 3, 83, 4, 2, 4}).konst(16, 0x123456);
        c.op(new int[]{84, 9, 5, 16, 83, 5, 9, 5, 80, 11, 5, 2, 1, 1, 1, 1, 84, 9, 13, 11, 83, 12, 9, 13, 34, 6, 12, 11});
        c.op(new int[]{83, 13, 10, 1, 88, 7, 13, 14, 83, 14, 10, 2, 41, 8, 14}).konst(16, 30);
        c.op(new int[]{84, 23, 1, 16, 83, 9, 23, 1}).konst(16, 0).op(new int[]{84, 9, 9, 16, 83, 10, 9, 9});
        save(c, app, 1, 10);
        // The screen is expected to be 128 by 160, and 0x123456 is written by op 84 and read back
        // by op 83 unchanged.
        check(run(x, app), app, new int[]{128, 160, 1, 16, 0x123456, 1, 1, 1, 30, 0});
    }

    // A handle in a native object's array field (op 81) comes back in the box op 78 made for it
    @Test
    public void boxesOfNativeFields() throws Exception {
        XBin x = new XBin();
        XBin.Cls app = app(x, 2);
        int bytes = x.type(4, 0, 1);
        XBin.Code c = app.method(layout(x, 14, new int[]{1, 48, 2, 48, 3, 64, 4, 64, 5, 48, 6, 64, 7, 48, 8, 48}), new int[0]);
        // A handle and its box go into a handle array, so the later check can compare the box op
        // 78 makes for a value read from a native field with the earlier one.
        c.konst(12, 0).konst(13, 1).op(new int[]{80, 1, 5, 2, 12, 12, 12, 12, 78, 2, 1, 51, 3, x.type(48, 0, 1), 13, 54, 3, 12, 2});
        c.load(4, x.array(bytes, 4, new int[]{0, 0, 0})).op(new int[]{86, 18, 3, 4, 12, 86, 18, 1, 4, 12, 5, 82, 5, 2, 3, 81, 6, 5, 2});
        c.op(new int[]{52, 7, 6, 12, 76, 10, 7, 2, 79, 8, 7, 48, 5, 34, 11, 8, 1});
        save(c, app, 10, 2);
        check(run(x, app), app, new int[]{1, 1});
    }
}
