/*
 * Tests of layers and their draw handlers, with helpers that other tests also use. The helpers
 * emit bytecode through XBin.Code under a fixed register plan: rect builds a rectangle, call and
 * callRect issue op 85 with arguments, layer creates a shown layer with a listener, and repaint
 * asks for a repaint through that listener. Each test starts a Phone, then polls with waitPixel or
 * field until the program has got far enough before checking screen pixels and static fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LayersTest {
    // Registers of every method: 1-3 handles (a handler's arguments), 4-9 ints, 10-19 handles, 20-23 ints, 24 array
    static final int[] REGS = {48, 48, 48, 1, 1, 1, 1, 1, 1, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 1, 1, 1, 1, 64};
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00, CYAN = 0x00FFFF, ORANGE = 0xFF8000;

    static XBin.Code rect(XBin.Code c, int dst, int x, int y, int w, int h) {
        // r20-r23 serve as scratch, so anything held there is overwritten.
        return c.konst(20, x).konst(21, y).konst(22, w).konst(23, h).op(new int[]{80, dst, 5, 2, 20, 21, 22, 23});
    }

    // op 85 on the object in register obj, with the values loaded into registers 4..
    static XBin.Code call(XBin.Code c, int selector, int obj, int[] values) {
        // At most six values, since arguments live in r4-r9.
        for (int i = 0; i < values.length; i++) c.konst(4 + i, values[i]);
        c.op(new int[]{85, selector, obj});
        // Each argument register follows op 85 as its own one-element op.
        for (int i = 0; i < values.length; i++) c.op(new int[]{4 + i});
        return c;
    }

    // The same with a Rect (x, y, w, h) in register 10 as first argument
    static XBin.Code callRect(XBin.Code c, int selector, int obj, int[] r, int[] values) {
        // Overwrites r10 and r20-r23 as well as the argument registers.
        rect(c, 10, r[0], r[1], r[2], r[3]);
        for (int i = 0; i < values.length; i++) c.konst(4 + i, values[i]);
        c.op(new int[]{85, selector, obj, 10});
        for (int i = 0; i < values.length; i++) c.op(new int[]{4 + i});
        return c;
    }

    // r11 = a shown layer (bounds x, y, w, h) of the given colour and level; its listener (r15) gets the draw handler
    static XBin.Code layer(XBin.Code c, XBin.Cls cls, int draw, int x, int y, int w, int h, int color, int level) {
        // The new layer handle goes to r11; its bounds rectangle stays in r10, where repaint reads
        // it.
        rect(c, 10, x, y, w, h).op(new int[]{86, 10, 5, 10, 11});
        // Property 1 set to 1 shows the layer (0 hides it, as a later test does), and property 2
        // holds its colour.
        c.konst(4, 1).op(new int[]{82, 11, 1, 4}).konst(4, color).op(new int[]{82, 11, 2, 4});
        // For level 0 no call is made.
        if (level != 0) c.konst(4, level).op(new int[]{85, 1, 11, 4});
        // The listener in r15 is handed the class's method number draw as its draw handler.
        return c.op(new int[]{81, 15, 11, 7, 85, 9, 15, cls.id, draw});
    }

    // Repaint request of the rect in r10 through the listener in r15
    static XBin.Code repaint(XBin.Code c) {
        // Uses whatever r10 and r15 hold, so callers must set both to the rectangle and the
        // listener they mean.
        return c.op(new int[]{82, 15, 1, 10, 85, 1, 15});
    }

    static void waitPixel(int x, int y, int rgb) throws Exception {
        // Polls up to 500 times at 10 ms, then asserts on hex strings so that a failure shows both
        // colours.
        for (int i = 0; i < 500 && Phone.pixel(x, y) != rgb; i++) Thread.sleep(10);
        assertEquals(Integer.toHexString(rgb), Integer.toHexString(Phone.pixel(x, y)));
    }

    // Static field i of class c once the program has loaded and it holds at least min
    static int field(Phone phone, int c, int i, int min) throws Exception {
        for (int t = 0; t < 500; t++) {
            // Slot c of the VM's class table is null until the class is loaded; after about 5 s
            // the value is returned anyway, so the caller's assertion reports it.
            if (((Object[]) Phone.get(phone.vm, "classes"))[c] != null && phone.field(c, i) >= min) break;
            Thread.sleep(10);
        }
        return phone.field(c, i);
    }

    static int count(int x0, int y0, int x1, int y1, int rgb) {
        int n = 0;
        // Ranges are half-open: x0 to x1 - 1 and y0 to y1 - 1.
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (Phone.pixel(x, y) == rgb) n++;
        return n;
    }

    // A layer's draw handler gets (layer, display list, clip); every command it writes is replayed
    @Test
    public void aDrawHandlerRecordsEveryCommandAndPaintReplaysIt() throws Exception {
        XBin x = new XBin();
        int regs = x.layout(REGS);
        int bytes = x.type(4, 0, 1);
        // A one-byte array holding 0, passed as a sprite block table with no blocks.
        int noBlocks = x.array(bytes, 4, new int[]{0});
        int hi = x.string("Hi");
        XBin.Cls app = x.cls(null);
        int sLayer = app.staticField(48), sArgs = app.staticField(48), sCanvas = app.staticField(48), sClip = app.staticField(48);
        int sFrame = app.staticField(48), sSprite = app.staticField(48);
        XBin.Code main = app.method(regs, new int[0]);
        XBin.Code draw = app.method(regs, new int[]{1, 2, 3});
        // A 12x12 frame, filled cyan through r13 and stored for the handler.
        main.konst(4, 12).konst(5, 12).konst(6, 0).op(new int[]{80, 12, 3, 3, 4, 5, 6, 85, 4, 12, 13});
        call(main, 3, 13, new int[]{CYAN});
        call(main, 1, 13, new int[]{0, 0, 12, 12});
        main.op(new int[]{85, 2, 12, 65, app.id, sFrame, 12});
        // A sprite made from that frame and the empty block table.
        main.load(24, noBlocks).konst(4, 0).op(new int[]{86, 4, 1, 12, 24, 4, 14, 65, app.id, sSprite, 14});
        layer(main, app, 1, 0, 0, 128, 160, BLUE, 0).op(new int[]{65, app.id, sLayer, 11});
        repaint(main).op(new int[]{86, 10, 4, 10});

        // Saves the handler's three arguments so that the test can check them after drawing.
        draw.op(new int[]{65, app.id, sArgs, 1, 65, app.id, sCanvas, 2, 65, app.id, sClip, 3});
        call(draw, 3, 2, new int[]{RED});
        call(draw, 1, 2, new int[]{4, 4, 16, 16});
        call(draw, 3, 2, new int[]{GREEN});
        callRect(draw, 6, 2, new int[]{24, 4, 16, 16}, new int[0]);
        call(draw, 3, 2, new int[]{YELLOW});
        call(draw, 7, 2, new int[]{44, 4, 16, 16});
        callRect(draw, 4, 2, new int[]{4, 24, 16, 16}, new int[0]);
        call(draw, 12, 2, new int[]{24, 30, 40, 30});
        callRect(draw, 16, 2, new int[]{44, 24, 60, 40}, new int[0]);
        call(draw, 5, 2, new int[]{4, 44, 16, 16, 0, 360});
        // The checks at (32, 47), yellow, and (32, 56), blue, show that the 0-180 range covers
        // only the upper half of this 16x16 box.
        callRect(draw, 15, 2, new int[]{24, 44, 16, 16}, new int[]{0, 180});
        call(draw, 9, 2, new int[]{44, 44, 16, 16, 0, 360});
        callRect(draw, 18, 2, new int[]{4, 64, 16, 16}, new int[]{0, 360});
        draw.op(new int[]{64, 12, app.id, sFrame, 64, 14, app.id, sSprite});
        draw.konst(4, 44).konst(5, 64).konst(6, 0).op(new int[]{85, 8, 2, 12, 4, 5, 6});
        draw.konst(4, 4).konst(5, 84).konst(6, 255).konst(7, 0).op(new int[]{85, 17, 2, 14, 4, 5, 6, 7});
        call(draw, 3, 2, new int[]{0}).load(10, hi).konst(4, 96).konst(5, 64).konst(6, 17).op(new int[]{85, 10, 2, 10, 11, 4, 5, 6});
        call(draw, 3, 2, new int[]{ORANGE});
        rect(draw, 10, 24, 84, 8, 16).konst(4, 24).konst(5, 84).op(new int[]{85, 11, 2, 4, 5, 10});
        call(draw, 1, 2, new int[]{0, 0, 16, 16}).op(new int[]{85, 19, 2});
        call(draw, 1, 2, new int[]{44, 84, 4, 4});
        call(draw, 13, 2, new int[]{4, 104, 8, 8});
        call(draw, 1, 2, new int[]{0, 100, 128, 20});
        draw.op(new int[]{10});
        x.main(app, 0, x.layout(new int[0]), new int[0]);
        Phone phone = Phone.start(x.build());
        // Waits for the pixel of the last drawing command, so every earlier one has been replayed
        // by then.
        waitPixel(8, 108, ORANGE);
        assertEquals(RED, Phone.pixel(10, 10));
        assertEquals(GREEN, Phone.pixel(30, 10));
        assertEquals(YELLOW, Phone.pixel(44, 10));
        assertEquals(BLUE, Phone.pixel(50, 10));
        assertEquals(YELLOW, Phone.pixel(4, 30));
        assertEquals(YELLOW, Phone.pixel(30, 30));
        assertEquals(YELLOW, Phone.pixel(52, 32));
        assertEquals(YELLOW, Phone.pixel(12, 52));
        assertEquals(YELLOW, Phone.pixel(32, 47));
        assertEquals(BLUE, Phone.pixel(32, 56));
        assertEquals(BLUE, Phone.pixel(52, 52));
        // Between 30 and 100 yellow pixels in a 17x17 box: the 0-360 figures here are outlines,
        // not filled discs.
        assertTrue(count(44, 44, 61, 61, YELLOW) > 30 && count(44, 44, 61, 61, YELLOW) < 100);
        assertTrue(count(4, 64, 21, 81, YELLOW) > 30 && count(4, 64, 21, 81, YELLOW) < 100);
        // Cyan comes from the frame drawn at (44, 64) and from the sprite at (4, 84).
        assertEquals(CYAN, Phone.pixel(50, 70));
        assertEquals(CYAN, Phone.pixel(10, 90));
        // "Hi" drawn in colour 0 at (96, 64) shows as more than 10 black pixels.
        assertTrue(count(64, 64, 128, 84, 0) > 10);
        assertEquals(ORANGE, Phone.pixel(28, 90));
        assertEquals(BLUE, Phone.pixel(36, 90));
        assertEquals(ORANGE, Phone.pixel(45, 85));
        assertEquals(ORANGE, Phone.pixel(8, 108));
        // (20, 108) stays blue although 588 asks for the full width at y 100-119; the fill lands
        // only inside the 8x8 square given on the line before.
        assertEquals(BLUE, Phone.pixel(20, 108));
        Object layer = phone.ref(phone.field(app.id, sLayer));
        assertEquals(phone.field(app.id, sLayer), phone.field(app.id, sArgs));
        // The canvas argument is the layer's own buffer object.
        assertSame(Phone.get(layer, "buffer"), phone.ref(phone.field(app.id, sCanvas)));
        Object clip = phone.ref(phone.field(app.id, sClip));
        // The clip equals the full-screen rectangle of the first repaint.
        assertEquals("0 0 128 160", Phone.get(clip, "x") + " " + Phone.get(clip, "y") + " " + Phone.get(clip, "width") + " " + Phone.get(clip, "height"));
        phone.exit();
        phone.waitEnd(5000);
    }

    // Layers stack by level; a transparent layer is not filled and lets the layers below show; a hidden
    // layer hides nothing; a repaint of a region an opaque layer covers does not redraw the layers below it
    @Test
    public void layersStackByLevelAndOnlyShownOpaqueLayersHideTheOnesBelow() throws Exception {
        XBin x = new XBin();
        int regs = x.layout(REGS);
        XBin.Cls app = x.cls(null);
        int sCount0 = app.staticField(1), sCount2 = app.staticField(1), sFrame = app.staticField(48);
        XBin.Code main = app.method(regs, new int[0]);
        XBin.Code draw0 = app.method(regs, new int[]{1, 2, 3});
        XBin.Code draw1 = app.method(regs, new int[]{1, 2, 3});
        XBin.Code draw2 = app.method(regs, new int[]{1, 2, 3});
        // A 16x16 frame with third value 1; only its top-left 8x8 quarter is filled cyan, and (60,
        // 60), in the rest of it, shows red from below.
        main.konst(4, 16).konst(5, 16).konst(6, 1).op(new int[]{80, 12, 3, 3, 4, 5, 6, 85, 4, 12, 13});
        call(main, 3, 13, new int[]{CYAN});
        call(main, 1, 13, new int[]{0, 0, 8, 8});
        main.op(new int[]{85, 2, 12, 65, app.id, sFrame, 12});
        // Methods 1-3 are draw0, draw1 and draw2; this magenta layer at level 2 uses draw1, and
        // the blue at (70, 70) shows that it is not filled.
        layer(main, app, 2, 32, 32, 64, 64, 0xFF00FF, 2);
        // The yellow layer uses draw2 and has property 3 set to 1; (100, 120) shows it filled.
        layer(main, app, 3, 0, 80, 128, 80, YELLOW, 0).konst(4, 1).op(new int[]{82, 11, 3, 4});
        // A full-screen white layer at level 3, hidden with property 1 = 0, covers nothing.
        layer(main, app, 1, 0, 0, 128, 160, 0xFFFFFF, 3).konst(4, 0).op(new int[]{82, 11, 1, 4});
        layer(main, app, 1, 0, 0, 128, 160, BLUE, 0);
        repaint(main).op(new int[]{86, 10, 4, 10});

        // draw0 counts its calls; the expected 1 shows the hidden layer never ran it and the blue
        // layer was not drawn again for draw2's repaint under the yellow layer.
        draw0.op(new int[]{64, 4, app.id, sCount0, 19, 4, 65, app.id, sCount0, 4});
        call(draw0, 3, 2, new int[]{RED});
        call(draw0, 1, 2, new int[]{0, 0, 64, 64}).op(new int[]{10});
        call(draw1, 3, 2, new int[]{GREEN});
        call(draw1, 1, 2, new int[]{0, 0, 16, 16});
        call(draw1, 1, 2, new int[]{0, 48, 16, 16});
        draw1.op(new int[]{64, 12, app.id, sFrame}).konst(4, 16).konst(5, 16).konst(6, 0).op(new int[]{85, 8, 2, 12, 4, 5, 6, 10});
        // draw2 counts its calls and skips the repaint of its own bounds unless this is its first
        // call, so it runs twice in all.
        draw2.op(new int[]{64, 4, app.id, sCount2, 19, 4, 65, app.id, sCount2, 4}).konst(5, 1).op(new int[]{34, 6, 4, 5});
        int skip = draw2.jump(45, 0, 6);
        repaint(draw2.op(new int[]{81, 15, 1, 7, 81, 10, 1, 4}));
        draw2.land(skip);
        draw2.op(new int[]{10});
        x.main(app, 0, x.layout(new int[0]), new int[0]);
        Phone phone = Phone.start(x.build());
        field(phone, app.id, sCount2, 2);
        Thread.sleep(200);
        assertEquals(RED, Phone.pixel(10, 10));
        assertEquals(BLUE, Phone.pixel(100, 10));
        assertEquals(GREEN, Phone.pixel(40, 40));
        assertEquals(CYAN, Phone.pixel(52, 52));
        assertEquals(RED, Phone.pixel(60, 60));
        assertEquals(BLUE, Phone.pixel(70, 70));
        // Green from draw1's second square, (32, 80) to (47, 95), over the yellow layer, because
        // level 2 lies above level 0.
        assertEquals(GREEN, Phone.pixel(40, 88));
        assertEquals(YELLOW, Phone.pixel(60, 88));
        assertEquals(YELLOW, Phone.pixel(100, 120));
        assertEquals(1, phone.field(app.id, sCount0));
        assertEquals(2, phone.field(app.id, sCount2));
        phone.exit();
        phone.waitEnd(5000);
    }

    // A drawn layer moved to another level draws again at the next paint, whoever asked for it
    @Test
    public void aLayerMovedToAnotherLevelIsDrawnAgain() throws Exception {
        XBin x = new XBin();
        int regs = x.layout(REGS);
        XBin.Cls app = x.cls(null);
        int sLayer = app.staticField(48), sListener = app.staticField(48), sN = app.staticField(1);
        XBin.Code main = app.method(regs, new int[0]);
        XBin.Code draw = app.method(regs, new int[]{1, 2, 3});
        XBin.Code count = app.method(regs, new int[]{1, 2, 3});
        XBin.Code move = app.method(regs, new int[]{1});
        // Blue 64x64 layer at level 1 whose handler draws a red 32x32 square; it is kept in sLayer
        // for move.
        layer(main, app, 1, 0, 0, 64, 64, BLUE, 1).op(new int[]{65, app.id, sLayer, 11});
        // A full-screen white layer whose handler, count, counts paints; its listener is kept so
        // that move can repaint through it.
        layer(main, app, 2, 0, 0, 128, 160, 0xFFFFFF, 0).op(new int[]{65, app.id, sListener, 15});
        // The timer made here is bound to method 3, move.
        EventLoopTest.timer(repaint(main), 1, app.id, 3).konst(4, 500).konst(5, 0).op(new int[]{85, 3, 1, 4, 5, 86, 10, 4, 10});
        call(draw, 3, 2, new int[]{RED});
        call(draw, 1, 2, new int[]{0, 0, 32, 32}).op(new int[]{10});
        count.op(new int[]{64, 4, app.id, sN, 19, 4, 65, app.id, sN, 4, 10});
        // Sets property 3 of the blue layer to 5, then repaints the full screen through the white
        // layer's listener, not the blue layer's own.
        move.op(new int[]{64, 11, app.id, sLayer}).konst(4, 5).op(new int[]{82, 11, 3, 4, 64, 15, app.id, sListener});
        repaint(rect(move, 10, 0, 0, 128, 160)).op(new int[]{10});
        x.main(app, 0, x.layout(new int[0]), new int[0]);
        Phone phone = Phone.start(x.build());
        // sN reaching 2 means the full-screen repaint has run; red at (10, 10) then shows the blue
        // layer drew again.
        field(phone, app.id, sN, 2);
        Thread.sleep(200);
        assertEquals(RED, Phone.pixel(10, 10));
        assertEquals(BLUE, Phone.pixel(40, 40));
        phone.exit();
        phone.waitEnd(5000);
    }

    // Repaint requests waiting together are one batch: a region inside another is dropped, far regions
    // are drawn one by one, near ones as their union
    @Test
    public void repaintRequestsOfABatchAreMergedAsPaintDecides() throws Exception {
        XBin x = new XBin();
        int regs = x.layout(REGS);
        int ints = x.type(1, 0, 1);
        XBin.Cls app = x.cls(null);
        int sLog = app.staticField(64), sN = app.staticField(1);
        XBin.Code main = app.method(regs, new int[0]);
        XBin.Code draw = app.method(regs, new int[]{1, 2, 3});
        // A 64-int log, four ints per draw.
        main.konst(4, 64).op(new int[]{51, 24, ints, 4, 65, app.id, sLog, 24});
        layer(main, app, 1, 0, 0, 128, 160, BLUE, 0);
        repaint(main).op(new int[]{86, 10, 4, 10});
        draw.op(new int[]{64, 24, app.id, sLog, 64, 7, app.id, sN, 81, 15, 1, 7});
        int[] fields = {3, 2, 1, 4};
        // Logs fields 3, 2, 1 and 4 of the clip in r3; with the "0 0 128 160" of the first test
        // these read as x, y, width and height.
        for (int i = 0; i < 4; i++) draw.op(new int[]{81, 4, 3, fields[i], 54, 24, 7, 4, 19, 7});
        // The first group of repaints is issued only when the count is 4, that is, during the
        // first draw.
        draw.op(new int[]{65, app.id, sN, 7}).konst(5, 4).op(new int[]{34, 6, 7, 5});
        int far = draw.jump(45, 0, 6);
        // (2, 2, 4, 4) and (3, 3, 2, 2) lie inside (0, 0, 10, 10) and are dropped, while (100,
        // 140, 20, 20) is far away and drawn alone.
        repaint(rect(draw, 10, 2, 2, 4, 4));
        repaint(rect(draw, 10, 0, 0, 10, 10));
        repaint(rect(draw, 10, 3, 3, 2, 2));
        repaint(rect(draw, 10, 100, 140, 20, 20));
        draw.land(far);
        // The second group runs when the count is 12, during the third draw.
        draw.konst(5, 12).op(new int[]{34, 6, 7, 5});
        int near = draw.jump(45, 0, 6);
        // These two touching 10x10 squares are drawn once, as their union (0, 0, 20, 10).
        repaint(rect(draw, 10, 0, 0, 10, 10));
        repaint(rect(draw, 10, 10, 0, 10, 10));
        draw.land(near);
        draw.op(new int[]{10});
        x.main(app, 0, x.layout(new int[0]), new int[0]);
        Phone phone = Phone.start(x.build());
        // 16 = four draws times four logged fields.
        field(phone, app.id, sN, 16);
        Thread.sleep(300);
        int[] log = (int[]) phone.array(phone.field(app.id, sLog));
        String clips = "";
        for (int i = 0; i < phone.field(app.id, sN); i++) clips += log[i] + (i % 4 == 3 ? "," : " ");
        assertEquals("0 0 128 160,0 0 10 10,100 140 20 20,0 0 20 10,", clips);
        phone.exit();
        phone.waitEnd(5000);
    }
}
