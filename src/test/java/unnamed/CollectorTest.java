/*
 * Checks that the collector frees unreachable handles and reuses their cells while keeping
 * everything the program, its registers, the runtime's native holders and the engine statics still
 * point at. Each test assembles a program with XBin, starts it on a Phone and waits for it to end.
 * It then inspects static fields through the Phone and reads the heap's private tables by
 * reflection. The live helper decides whether a stored index still names the handle it named when
 * it was stored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CollectorTest {
    // Every 2 s the collector keeps what static fields, frames and registers reach, frees the rest
    // and reuses the freed cells; a timer event pending during the collection is marked by its types.
    // The array type and the object's class are numbered from 128 on.
    @Test
    public void keepsWhatIsReachableAndFreesTheRest() throws Exception {
        XBin x = new XBin();
        // Filling types 1..127 and classes 2..127 first makes intArr type 128 and node class 128,
        // so the collected program uses numbers from 128 on.
        for (int i = 1; i < 128; i++) x.type(1, 0, 2);
        int intArr = x.type(1, 0, 1);
        XBin.Cls app = x.cls(null);
        for (int i = 2; i < 128; i++) x.cls(null);
        XBin.Cls node = x.cls(null);
        // App's static fields in order: sObj 0, count 1, garbage 2, arg 3, out 4, and out+1..out+3
        // from the loop below; fArr and fRect are node's two instance fields.
        int sObj = app.staticField(16);
        int count = app.staticField(1);
        int garbage = app.staticField(1);
        int arg = app.staticField(1);
        int out = app.staticField(1);
        for (int i = 1; i < 4; i++) app.staticField(1);
        int fArr = node.field(64);
        int fRect = node.field(48);
        node.virtual(1, x.layout(new int[0]), new int[0]).op(new int[]{10});
        // Main is method 0, as x.main(app, 0, ...) names it; go is method 1 and tick is method 2,
        // the numbers the timer ops in go refer to.
        XBin.Code main = app.method(x.layout(new int[]{48, 16, 1, 1, 1, 1, 64}), new int[0]);
        XBin.Code go = app.method(x.layout(new int[]{64, 1, 1, 1, 48, 48, 16, 48}), new int[0]);
        XBin.Code tick = app.method(x.layout(new int[]{48, 1, 1, 48, 16, 64}), new int[]{1});
        app.method(x.layout(new int[]{48}), new int[]{1}).op(new int[]{86, 10, 1, 10});
        main.konst(3, 1000);
        // The op sequence before jump(44, loop, 3) repeats while register 3 counts down from 1000,
        // so many short-lived values pile up before anything is checked.
        int loop = main.here();
        main.op(new int[]{80, 1, 5, 2, 3, 3, 3, 3, 20, 3}).jump(44, loop, 3);
        main.konst(3, 1).konst(4, 2).konst(5, 3).konst(6, 4).op(new int[]{80, 1, 5, 2, 3, 4, 5, 6, 61, 2, node.id, 1})
                .konst(3, 3).op(new int[]{51, 7, intArr, 3}).konst(4, 2).konst(5, 77).op(new int[]{54, 7, 4, 5, 63, 2, fArr, 7})
                .op(new int[]{51, 7, intArr, 3, 4, app.id, 1})
                .op(new int[]{81, 3, 1, 3, 65, app.id, out, 3, 62, 7, 2, fArr, 52, 3, 7, 4, 65, app.id, out + 1, 3, 10});
        // Go keeps a 5-element int array only in register 1 and writes 55 at index 4. After the
        // event loop has run it reads index 4 back into out+2, so the expected 55 shows that a
        // register alone kept the array.
        go.konst(2, 5).op(new int[]{51, 1, intArr, 2}).konst(3, 4).konst(4, 55).op(new int[]{54, 1, 3, 4})
                .op(new int[]{61, 7, node.id, 1}).konst(2, 5).op(new int[]{80, 8, 5, 2, 2, 2, 2, 2, 63, 7, fRect, 8, 65, app.id, sObj, 7})
                .op(new int[]{80, 8, 8, 7, 2, 38, 3, 8, 65, app.id, garbage, 3}).konst(3, 0).op(new int[]{38, 7, 3, 38, 8, 3})
                .op(new int[]{80, 5, 15, 11, 81, 6, 5, 1, 85, 9, 6, app.id, 2}).konst(2, 1).op(new int[]{85, 3, 5, 2, 2})
                .op(new int[]{80, 5, 15, 11, 81, 6, 5, 1, 85, 9, 6, app.id, 3}).konst(2, 3000).op(new int[]{85, 3, 5, 2, 3})
                .op(new int[]{38, 5, 3, 38, 6, 3, 86, 10, 4})
                .konst(3, 4).op(new int[]{52, 2, 1, 3, 65, app.id, out + 2, 2})
                .op(new int[]{64, 7, app.id, sObj, 62, 8, 7, fRect, 81, 2, 8, 3, 65, app.id, out + 3, 2, 10});
        // Each tick adds one to count, stores the index of its argument in arg, and allocates two
        // node objects, a handle and an int array that nothing keeps afterwards.
        tick.op(new int[]{64, 2, app.id, count, 19, 2, 65, app.id, count, 2, 38, 3, 1, 65, app.id, arg, 3})
                .op(new int[]{61, 5, node.id, 1, 61, 5, node.id, 1})
                .op(new int[]{80, 4, 5, 2, 2, 2, 2, 2}).konst(3, 4).op(new int[]{51, 6, intArr, 3, 10});
        x.main(app, 0, x.layout(new int[0]), new int[0]);
        // The 20 s limit leaves room for the go timer of 3000 ms and several 2 s collections.
        Phone phone = Phone.start(x.build()).waitEnd(20000);
        assertFalse(((Boolean) phone.statik("SplashCanvas", "loadFailed")).booleanValue());
        assertEquals(1, phone.field(app.id, out));
        assertEquals(77, phone.field(app.id, out + 1));
        assertEquals(55, phone.field(app.id, out + 2));
        assertEquals(5, phone.field(app.id, out + 3));
        // Garbage is an int static holding only an index, so nothing references that handle and it
        // must have been swept.
        assertFalse(live(phone, phone.field(app.id, garbage)));
        assertTrue(live(phone, phone.field(app.id, arg)));
        Object heap = Phone.get(phone.vm, "heap");
        int ticks = phone.field(app.id, count);
        // Each tick leaves one int array unreachable; the heap's table of int arrays stays below
        // two entries per tick only if freed cells are reused.
        assertTrue(((Object[]) Phone.get(heap, "intArrays")).length < 2 * ticks);
    }

    // Layers, event sources, events held by a paused source, display lists, timers, the pool and the
    // engine's statics keep what they hold
    @Test
    public void nativeHoldersAndEngineStaticsKeepWhatTheyHold() throws Exception {
        XBin x = new XBin();
        XBin.Cls app = x.cls(null);
        XBin.Cls obj = x.cls(null);
        int s = app.staticField(1);
        for (int i = 1; i < 16; i++) app.staticField(1);
        int sB = app.staticField(48);
        obj.field(1);
        obj.virtual(9, x.layout(new int[0]), new int[0]).op(new int[]{10});
        obj.virtual(1, x.layout(new int[]{1}), new int[0]).op(new int[]{62, 1, 0, 1, 65, app.id, s + 8, 1, 10});
        XBin.Code main = app.method(x.layout(new int[]{48, 48, 1, 1, 1, 1, 48, 16, 48, 48, 1, 48}), new int[0]);
        XBin.Code check = app.method(x.layout(new int[]{48, 48, 16, 1}), new int[]{1});
        main.konst(3, 0).konst(4, 0).konst(5, 10).konst(6, 10).op(new int[]{80, 2, 5, 2, 3, 4, 5, 6, 86, 10, 5, 2, 1})
                .op(new int[]{65, app.id, s, 1, 81, 12, 1, 7, 65, app.id, s + 1, 12, 81, 12, 1, 8, 65, app.id, s + 2, 12})
                .op(new int[]{81, 12, 1, 4, 65, app.id, s + 3, 12, 81, 12, 1, 5, 65, app.id, s + 4, 12})
                .op(new int[]{80, 9, 3, 3, 5, 6, 3, 65, app.id, s + 5, 9, 85, 8, 12, 9, 3, 3, 3})
                .op(new int[]{80, 7, 11, 7, 65, app.id, sB, 7, 61, 8, obj.id, 9}).konst(11, 42).op(new int[]{63, 8, 1, 11, 85, 6, 7, 8, 1, 85, 4, 7, 85, 1, 7, 85, 10, 7})
                .op(new int[]{80, 10, 15, 11, 65, app.id, s + 6, 10}).konst(11, 9000).op(new int[]{85, 3, 10, 11, 3})
                .op(new int[]{86, 24, 1, 12, 80, 12, 8, 7, 11, 65, app.id, s + 7, 12})
                .op(new int[]{80, 10, 15, 11, 81, 12, 10, 1, 85, 9, 12, app.id, 1}).konst(11, 2600).op(new int[]{85, 3, 10, 11, 3})
                .op(new int[]{38, 1, 3, 38, 2, 3, 38, 7, 3, 38, 8, 3, 38, 9, 3, 38, 10, 3, 38, 12, 3, 86, 10, 4, 10});
        // The five (group, index) pairs name engine statics read by op 83, as ComputeTest's
        // comment calls it, into app statics s+10..s+14, so the loop at the end also checks that
        // the engine's own statics keep their handles.
        int[] statics = {10, 0, 10, 1, 10, 2, 9, 7, 9, 13};
        for (int i = 0; i < statics.length; i += 2) check.op(new int[]{83, 2, statics[i], statics[i + 1], 65, app.id, s + 10 + i / 2, 2});
        check.op(new int[]{86, 24, 1, 2, 65, app.id, s + 15, 2})
                .op(new int[]{61, 3, obj.id, 9, 61, 3, obj.id, 9, 61, 3, obj.id, 9, 64, 2, app.id, sB, 85, 5, 2, 85, 8, 2})
                .konst(4, 0).op(new int[]{86, 22, 1, 4, 2, 65, app.id, s + 9, 2, 86, 10, 1, 10});
        x.main(app, 0, x.layout(new int[0]), new int[0]);
        Phone phone = Phone.start(x.build(), new byte[]{0, 0, 0, 0, 3, 1, 2, 3}).waitEnd(15000);
        // Static s+7 is expected to be swept, and s+8 is not an index at all but the 42 that obj's
        // virtual method 1 copies from its field 0.
        assertFalse(live(phone, phone.field(app.id, s + 7)));
        assertEquals(42, phone.field(app.id, s + 8));
        for (int i = 0; i < 16; i++) {
            if (i != 7 && i != 8) assertTrue("static " + i, live(phone, phone.field(app.id, s + i)));
        }
    }

    // A handle that was not swept: its cell still holds it under the same index
    static boolean live(Phone phone, int index) throws Exception {
        // Index 0 stands for no reference. Otherwise the object at that heap index must still
        // report the same index, which tells a kept handle from a cell that was freed and reused.
        Object o = index == 0 ? null : phone.ref(index);
        return o != null && ((Short) Phone.get(o, "index")).shortValue() == index;
    }
}
