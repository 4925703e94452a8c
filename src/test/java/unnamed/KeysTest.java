/*
 * Sends key input into running programs built with the LayersTest helpers. The first test moves a
 * rectangle in response to direction keys and checks, through pixels and static fields, that only
 * the layer chosen as key target reacts. The second gives layers different input modes, records
 * every key event each layer receives as an int triple in a shared log array, and compares the log
 * with a fixed string. Keys go in through Phone.key with pauses between them, because the spacing
 * of keys changes the result.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeysTest {
    // Direction keys move a rectangle; only the key target gets the keys
    @Test
    public void directionKeysMoveARectangleOnTheKeyTarget() throws Exception {
        XBin x = new XBin();
        int regs = x.layout(LayersTest.REGS);
        XBin.Cls app = x.cls(null);
        // Position ints, then two handles: the key target read back from the system and the first
        // layer, which the test expects to be equal.
        int sX = app.staticField(1), sY = app.staticField(1), sTarget = app.staticField(48), sLayer = app.staticField(48);
        XBin.Code main = app.method(regs, new int[0]);
        XBin.Code draw = app.method(regs, new int[]{1, 2, 3});
        XBin.Code move = app.method(regs, new int[]{1, 4, 5, 6});
        // Method 3 only returns; it is the second layer's draw handler, so that layer shows
        // nothing but its colour.
        app.method(regs, new int[]{1, 2, 3}).op(new int[]{10});
        // Takes another object from the layer (field 8) into r16 and hands it method 2, move, the
        // same way layer hands its listener the draw handler; the second layer gets the same ops,
        // so only targeting decides which one moves.
        LayersTest.layer(main, app, 1, 0, 0, 128, 160, 0xFFFFFF, 0).op(new int[]{81, 16, 11, 8, 85, 9, 16, app.id, 2});
        main.op(new int[]{84, 10, 3, 11, 83, 12, 10, 3, 65, app.id, sTarget, 12, 65, app.id, sLayer, 11});
        LayersTest.repaint(main);
        LayersTest.layer(main, app, 3, 0, 0, 128, 160, 0xFF00FF, 1).op(new int[]{81, 16, 11, 8, 85, 9, 16, app.id, 2});
        main.op(new int[]{86, 10, 4, 10});
        LayersTest.call(draw, 3, 2, new int[]{LayersTest.RED});
        // Draws a 10x10 red square at (sX, sY); both start at 0, which is why (5, 5) is red first.
        draw.op(new int[]{64, 4, app.id, sX, 64, 5, app.id, sY}).konst(6, 10).konst(7, 10).op(new int[]{85, 1, 2, 4, 5, 6, 7, 10});
        // Triples of two key codes and the field they change in steps of 10; the assertions show
        // -4 raising sX and -2 raising sY.
        int[] keys = {-4, -3, sX, -2, -1, sY};
        for (int i = 0; i < 6; i += 3) {
            move.konst(7, keys[i]).op(new int[]{34, 8, 5, 7}).konst(7, keys[i + 1]).op(new int[]{34, 9, 5, 7, 15, 8, 8, 9});
            move.konst(7, 10).op(new int[]{16, 8, 8, 7, 64, 9, app.id, keys[i + 2], 14, 9, 9, 8, 65, app.id, keys[i + 2], 9});
        }
        // Reloads the listener and rectangle from the layer in r1 before repainting, because
        // repaint reads r15 and r10.
        LayersTest.repaint(move.op(new int[]{81, 15, 1, 7, 81, 10, 1, 4})).op(new int[]{10});
        x.main(app, 0, x.layout(new int[0]), new int[0]);
        Phone phone = Phone.start(x.build());
        LayersTest.waitPixel(5, 5, LayersTest.RED);
        assertEquals(phone.field(app.id, sLayer), phone.field(app.id, sTarget));
        Thread.sleep(500);
        phone.key(-4);
        LayersTest.waitPixel(15, 5, LayersTest.RED);
        // After one press the old spot shows the white layer again.
        assertEquals(0xFFFFFF, Phone.pixel(5, 5));
        Thread.sleep(500);
        phone.key(-2);
        LayersTest.waitPixel(15, 15, LayersTest.RED);
        assertEquals(0xFFFFFF, Phone.pixel(15, 5));
        // One press moved sX by exactly 10.
        assertEquals(10, phone.field(app.id, sX));
        phone.exit();
        phone.waitEnd(5000);
    }

    // Every shown layer maps a key by its input mode; multi-tap cycles letters and * toggles their case;
    // a key 100 ms after the last is dropped; a hidden or removed layer gets nothing
    @Test
    public void eachInputModeMapsTheKeysItTakes() throws Exception {
        XBin x = new XBin();
        int regs = x.layout(LayersTest.REGS);
        int ints = x.type(1, 0, 1);
        XBin.Cls app = x.cls(null);
        int sLog = app.staticField(64), sN = app.staticField(1), sReady = app.staticField(1);
        XBin.Code main = app.method(regs, new int[0]);
        XBin.Code none = app.method(regs, new int[]{1, 2, 3});
        XBin.Code log = app.method(regs, new int[]{1, 4, 5, 6});
        // A 300-int log in sLog, filled three ints per event at index sN.
        main.konst(4, 300).op(new int[]{51, 24, ints, 4, 65, app.id, sLog, 24});
        // Layer i sits at level i, and the log lists layers from the highest level down, which is
        // why 155, 91 and 59 come first in each group.
        int[] modes = {1, 2, 4, 8, 16, 59, 91, 155, 24};
        for (int i = 0; i < modes.length; i++) {
            LayersTest.layer(main, app, 1, 0, 0, 1, 1, 0, i).konst(4, modes[i]).op(new int[]{82, 11, 6, 4});
            main.op(new int[]{81, 16, 11, 8, 85, 9, 16, app.id, 2});
        }
        // The last mode layer, mode 24, is hidden here; neither it nor the level 9 layer added
        // next appears in the expected log.
        main.konst(4, 0).op(new int[]{82, 11, 1, 4});
        LayersTest.layer(main, app, 1, 0, 0, 1, 1, 0, 9).op(new int[]{81, 16, 11, 8, 85, 9, 16, app.id, 2, 86, 10, 6, 11}).konst(4, 1).op(new int[]{65, app.id, sReady, 4, 86, 10, 4, 10});
        none.op(new int[]{10});
        log.op(new int[]{64, 24, app.id, sLog, 64, 7, app.id, sN});
        // Appends the handler's arguments r4, r5 and r6, then stores the new count.
        for (int i = 4; i < 7; i++) log.op(new int[]{54, 24, 7, i, 19, 7});
        log.op(new int[]{65, app.id, sN, 7, 10});
        x.main(app, 0, x.layout(new int[0]), new int[0]);
        Phone phone = Phone.start(x.build());
        LayersTest.field(phone, app.id, sReady, 1);
        int[] keys = {-1, -5, -6, '2', '2', '*', '2', '5', '6', '#', '#'};
        for (int i = 0; i < keys.length; i++) {
            // Keys are 550 ms apart except '6', sent 100 ms after '5'; the log has no event for
            // '6'.
            Thread.sleep(keys[i] == '6' ? 100 : 550);
            phone.key(keys[i]);
        }
        Thread.sleep(500);
        int[] events = (int[]) phone.array(phone.field(app.id, sLog));
        String got = "";
        for (int i = 0; i < phone.field(app.id, sN); i++) got += events[i] + (i % 3 == 2 ? "," : " ");
        // Each triple is mode, key value and third argument. Modes 155, 91 and 59 get every key;
        // -1 reaches mode 1 too. A second '2' turns 97 into 98 with third value 1, and after '*'
        // the same key gives 65.
        assertEquals("155 -1 0,91 -1 0,59 -1 0,1 -1 0,"
                + "155 -5 0,91 -5 0,59 -5 0,2 -5 0,"
                + "155 -6 0,91 -6 0,59 -6 0,2 -6 0,"
                + "155 50 0,91 97 0,59 97 0,8 50 0,4 -1 0,"
                + "155 50 0,91 98 1,59 98 1,8 50 1,4 -1 1,"
                + "155 42 0,16 42 0,"
                + "155 50 0,91 65 0,59 65 0,8 50 0,4 -1 0,"
                + "155 53 0,91 74 0,59 74 0,8 53 0,4 -5 0,"
                + "155 35 0,91 32 0,59 32 0,16 35 0,"
                + "155 35 0,91 10 1,59 32 1,16 35 1,", got);
        phone.exit();
        phone.waitEnd(5000);
    }
}
