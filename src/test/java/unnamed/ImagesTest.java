/*
 * Tests drawing of images, sprites, bitmap text and animations taken from a resource pool. Test
 * data starts as an indexed PNG written by ImageIO. pack reads its chunks back and rewrites them
 * behind a flag byte and bit-packed sizes, optionally adding extra palettes, sprite blocks and a
 * font table; entry then appends the result to a pool as a kind byte and a length-prefixed chunk.
 * Each test gets a draw handler from screen, appends ops to it and passes it to show, which closes
 * the handler by setting static field 0, starts the program and waits for that flag. Results are
 * read back as screen pixels, compared per channel by near, and as static fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImagesTest {
    /**
     * Colours are 0xRRGGBB; M is a mid-level purple rather than full magenta, so its red and blue
     * channels are neither 0 nor 255.
     */
    static final int W = 0xFFFFFF, R = 0xFF0000, G = 0x00FF00, B = 0x0000FF, Y = 0xFFFF00, C = 0x00FFFF, M = 0x800080, K = 0x000000;

    // An 8-bit indexed PNG written by javax.imageio; palette index 0 is transparent
    static byte[] png(int w, int h, int[] palette, int[] pixels) throws Exception {
        // The four channel arrays are parallel and sized to the palette, so the palette length
        // sets the colour model's size and every pixel value must stay below it.
        byte[] r = new byte[palette.length], g = new byte[palette.length], b = new byte[palette.length], a = new byte[palette.length];
        for (int i = 0; i < palette.length; i++) {
            r[i] = (byte) (palette[i] >> 16);
            g[i] = (byte) (palette[i] >> 8);
            b[i] = (byte) palette[i];
            // Only index 0 gets alpha 0, so pixel value 0 is the see-through background and every
            // other index is opaque.
            a[i] = (byte) (i == 0 ? 0 : 255);
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, palette.length, r, g, b, a));
        // pixels holds one palette index per pixel, row after row, and must supply at least w*h
        // values.
        image.getRaster().setPixels(0, 0, w, h, pixels);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // PngDecoder's packed form: flags (bit 1 sprite blocks, 2 one palette, 3 several, 4 tRNS,
    // 5 IDAT, 6 font table), palette count when bit 3, width, height, then [length][body] in bit order
    static byte[] pack(byte[] png, int[][] more, byte[] blocks, byte[] font) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(png));
        // Skips the 8-byte PNG signature so that the loop starts at the first chunk.
        in.skipBytes(8);
        byte[] plte = null, trns = null;
        int w = 0, h = 0;
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        // Walks chunks as length, 4-byte type, body and CRC until the stream is used up; chunks
        // other than IHDR, PLTE, tRNS and IDAT are read and dropped.
        while (in.available() > 0) {
            int length = in.readInt();
            byte[] tag = new byte[4], body = new byte[length];
            in.readFully(tag);
            in.readFully(body);
            // The CRC is read only to move past it and is never checked.
            in.readInt();
            String name = new String(tag);
            if (name.equals("IHDR")) {
                w = int32(body, 0);
                h = int32(body, 4);
                // Bytes 8 and 9 of IHDR are bit depth and colour type; the packed form assumes
                // 8-bit indexed data, so 8 * 256 + 3 = 2051 is required.
                assertEquals(8 * 256 + 3, (body[8] << 8) + body[9]);
            } else if (name.equals("PLTE")) plte = body;
            else if (name.equals("tRNS")) trns = body;
            else if (name.equals("IDAT")) idat.write(body);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Flag bits follow the order of the bodies written below. Example: no blocks, no extra
        // palette, a tRNS chunk and no font give 4 | 16 | 32 = 52; a sprite image with blocks adds
        // 2. Bit 32 is always set because IDAT is always written.
        out.write((blocks != null ? 2 : 0) | (more.length > 0 ? 8 : 4) | (trns != null ? 16 : 0) | 32 | (font != null ? 64 : 0));
        // The count includes the PNG's own palette, so one extra palette writes 2.
        if (more.length > 0) out.write(more.length + 1);
        // Width and height as two 16-bit fields in 4 bytes; a 4x2 image gives 00 04 00 02.
        bits(out, 4, new int[]{w, 16, h, 16});
        // Bodies go out as blocks, PLTE, extra palettes, tRNS, IDAT, font; chunk writes nothing
        // for a null body, so the flags above must agree with which of these are null.
        chunk(out, blocks);
        chunk(out, plte);
        for (int i = 0; i < more.length; i++) {
            // Each extra palette is written as 3 bytes of RGB per entry, the same layout as PLTE,
            // each entry one 24-bit field.
            byte[] p = new byte[more[i].length * 3];
            for (int j = 0; j < more[i].length; j++) bits(p, j * 3, 3, new int[]{more[i][j], 24});
            chunk(out, p);
        }
        chunk(out, trns);
        // The IDAT bodies were concatenated while reading, so several IDAT chunks end up as one
        // length-prefixed body.
        chunk(out, idat.toByteArray());
        chunk(out, font);
        return out.toByteArray();
    }

    // Pool: 0 text "AB", 1 image, 2 sprite, 3 font, animation tables, 4 animation, 5 data
    static byte[] pool() throws Exception {
        // Entries are appended in call order; each entry call returns the whole pool so far, so
        // the value of the last call is the full pool.
        ByteArrayOutputStream pool = new ByteArrayOutputStream();
        entry(pool, 4, "AB".getBytes());
        // A 4x4 image whose columns 0-1 use index 1 (red) and columns 2-3 index 2 (blue), which is
        // why (0, 0) reads red and (3, 3) blue when it is drawn at the origin.
        entry(pool, 2, pack(png(4, 4, new int[]{W, R, B}, new int[]{1, 1, 2, 2, 1, 1, 2, 2, 1, 1, 2, 2, 1, 1, 2, 2}), new int[0][], null, null));
        // A 4x2 sprite, green in columns 0-1 and yellow in 2-3, with one frame covering the whole
        // image.
        entry(pool, 3, pack(png(4, 2, new int[]{W, G, Y}, new int[]{1, 1, 2, 2, 1, 1, 2, 2}), new int[0][],
                blocks(4, 2, new int[][]{{0, 0, 4, 2, 0, 0}}), null));
        // The glyph sheet with its font table: glyph A is the black columns 0-2 and glyph B the
        // purple columns 4-6, each advancing 4.
        entry(pool, 1, pack(png(8, 5, new int[]{W, K, M}, glyphs()), new int[0][], null, font()));
        ByteArrayOutputStream tables = new ByteArrayOutputStream();
        tables.write(new byte[]{0, 0, 1}, 0, 3);
        cmd(tables, 0, 100, 0, new int[]{1, 16});
        entry(pool, 5, tables.toByteArray());
        ByteArrayOutputStream anim = new ByteArrayOutputStream();
        anim.write(new byte[]{1, 0, 7, 3, (byte) 0x80, 0, 0}, 0, 7);
        cmd(anim, 3, 100, 20, new int[]{10, 9, 5, 9, 3, 5, 0, 3});
        cmd(anim, 1, 100, 40, new int[]{2, 16, 255, 8});
        entry(pool, 6, anim.toByteArray());
        // A plain data entry of three bytes; the test reads back a length of 3.
        return entry(pool, 0, new byte[]{1, 2, 3});
    }

    // From the pool: an image, a sprite mirrored and half transparent,
    // text in the bitmap font and an animation playing its sequence; a DataChunk made from pool data
    @Test
    public void poolItemsAreDrawn() throws Exception {
        XBin x = new XBin();
        XBin.Cls app = x.cls(null);
        XBin.Code draw = screen(x, app);
        // Four int static fields that the handler fills and the test reads after drawing.
        int kind = app.staticField(1), width = app.staticField(1), type = app.staticField(1), length = app.staticField(1);
        // Each konst(4, n) puts a pool index in r4 before an op 86 22 whose last operand is one of
        // the handle registers r10-r15 from the register plan in screen.
        draw.konst(4, 1).op(new int[]{86, 22, 1, 4, 10}).konst(4, 2).op(new int[]{86, 22, 1, 4, 11})
                .konst(4, 3).op(new int[]{86, 22, 1, 4, 12}).konst(4, 0).op(new int[]{86, 22, 1, 4, 13})
                .konst(4, 4).op(new int[]{86, 22, 1, 4, 14}).konst(4, 5).op(new int[]{86, 22, 1, 4, 15})
                .konst(4, 0).konst(5, 0).konst(6, 20).op(new int[]{85, 8, 2, 10, 4, 5, 6})
                .konst(5, 20).konst(6, 128).konst(7, 0x10).op(new int[]{85, 17, 2, 11, 4, 5, 6, 7})
                .konst(5, 40).konst(6, 20).op(new int[]{85, 10, 2, 13, 12, 4, 5, 6})
                .konst(4, 0).op(new int[]{85, 1, 14, 4, 2})
                .konst(4, 2).op(new int[]{86, 22, 2, 4, 5, 65, app.id, kind, 5})
                .op(new int[]{85, 1, 12, 13, 5, 65, app.id, width, 5, 85, 1, 15, 16}).konst(5, 9)
                .op(new int[]{80, 15, 7, 2, 16, 5, 85, 1, 15, 17, 56, 5, 17, 65, app.id, length, 5, 85, 3, 15, 5, 65, app.id, type, 5});
        Phone phone = show(x, app, draw, pool());
        assertEquals(3, phone.field(app.id, kind));
        // 8 is the width of "AB" in the bitmap font: two glyphs advancing 4 each.
        assertEquals(8, phone.field(app.id, width));
        assertEquals(9, phone.field(app.id, type));
        // 3 is the byte count of the data entry {1, 2, 3}.
        assertEquals(3, phone.field(app.id, length));
        // The sprite at (0, 20) is mirrored, so its yellow right half shows at x = 0 and its green
        // at x = 3, both blended by half. Text "AB" at (0, 40) puts A's black at x = 0, background
        // at x = 3 because glyphs are 3 wide but advance 4, and B's purple at x = 6. Points from x
        // = 100 come from the animation and its tables; (110, 10) is background.
        int[][] seen = {{0, 0, R}, {3, 3, B}, {0, 20, half(Y)}, {3, 21, half(G)}, {0, 40, K}, {3, 42, W}, {6, 44, M},
                {100, 0, R}, {103, 0, B}, {100, 20, K}, {104, 24, M}, {100, 40, G}, {103, 41, Y}, {110, 10, W}};
        // near accepts a difference of up to 4 per channel, which absorbs rounding in blended
        // colours.
        for (int i = 0; i < seen.length; i++) near(seen[i][2], Phone.pixel(seen[i][0], seen[i][1]));
        phone.exit();
        phone.waitEnd(5000);
    }

    // One sprite drawn in turn with every transform (mirror 0x10, quarter turns clockwise 1-3),
    // so each change of transform is met from another; then half transparent and opaque again, turned
    @Test
    public void spriteFlipsAndTurns() throws Exception {
        // Bits 0-1 count clockwise quarter turns and bit 0x10 mirrors; the expected images below
        // are derived from these same bits, and entry 10 is the one drawn at alpha 128.
        int[] t = {1, 3, 2, 0x10, 1, 0x12, 0x13, 0x11, 0, 0x10, 1, 1};
        XBin x = new XBin();
        XBin.Cls app = x.cls(null);
        XBin.Code draw = screen(x, app);
        draw.konst(4, 0).op(new int[]{86, 22, 1, 4, 10}).konst(5, 10);
        for (int i = 0; i < t.length; i++) {
            // Sprite i is drawn with its left edge at x = 4 + 10i and its top at y = 10 (r5), so
            // even a turned 2x3 result never reaches the next slot.
            draw.konst(4, 4 + 10 * i).konst(6, i == 10 ? 128 : 255).konst(7, t[i]).op(new int[]{85, 17, 2, 10, 4, 5, 6, 7});
        }
        ByteArrayOutputStream pool = new ByteArrayOutputStream();
        int[][] image = {{R, G, B}, {Y, C, M}};
        // The 3x2 source reads R G B over Y C M; index 0 is unused, so no pixel is see-through.
        Phone phone = show(x, app, draw, entry(pool, 3, pack(png(3, 2, new int[]{W, R, G, B, Y, C, M}, new int[]{1, 2, 3, 4, 5, 6}), new int[0][],
                blocks(3, 2, new int[][]{{0, 0, 3, 2, 0, 0}}), null)));
        for (int i = 0; i < t.length; i++) {
            int[][] seen = image;
            // Mirroring reverses each row and is applied before any turn, the order the
            // expectation assumes for combined values such as 0x11.
            if ((t[i] & 0x10) != 0) seen = new int[][]{{B, G, R}, {M, C, Y}};
            for (int r = 0; r < (t[i] & 3); r++) {
                int[][] turned = new int[seen[0].length][seen.length];
                for (int py = 0; py < seen.length; py++) {
                    // One clockwise quarter turn: pixel (px, py) of an h-row image moves to row
                    // px, column h-1-py. Example: R at (0, 0) of the 2-row source lands at row 0,
                    // column 1, the top right of the 2-wide, 3-high result.
                    for (int px = 0; px < seen[0].length; px++) turned[px][seen.length - 1 - py] = seen[py][px];
                }
                seen = turned;
            }
            for (int py = 0; py < seen.length; py++) {
                for (int px = 0; px < seen[0].length; px++) {
                    // Every pixel of the expected image is checked in its slot; the alpha-128
                    // entry is compared against its colour blended with white.
                    near(i == 10 ? half(seen[py][px]) : seen[py][px], Phone.pixel(4 + 10 * i + px, 10 + py));
                }
            }
        }
        phone.exit();
        phone.waitEnd(5000);
    }

    static int[] glyphs() {
        int[] glyphs = new int[40];
        // One 8x5 sheet, the same in every row: columns 0-2 index 1, column 3 index 0
        // (see-through) and columns 4-7 index 2, 40 = 8 * 5 values.
        for (int i = 0; i < 40; i++) glyphs[i] = i % 8 < 3 ? 1 : i % 8 < 4 ? 0 : 2;
        return glyphs;
    }

    static byte[] font() {
        // Height 5; each parts row is {advance, srcX, srcY, w, h, dx, dy}, so A is cut from x 0
        // and B from x 4, both 3x5 with advance 4 and no offset.
        return font(5, new char[]{'A', 'B'}, new int[][]{{4, 0, 0, 3, 5, 0, 0}, {4, 4, 0, 3, 5, 0, 0}});
    }

    // One packed image with two palettes, a sprite block and a font table, as data: image,
    // font and sprite made from it by bytecode with the second palette take its colours
    @Test
    public void paletteIsChosen() throws Exception {
        XBin x = new XBin();
        XBin.Cls app = x.cls(null);
        // "BA" is a string constant, loaded into r15 before it is drawn.
        int ba = x.string("BA");
        XBin.Code draw = screen(x, app);
        // r4 chooses the palette: 0 for the image in r11, 1 for the image in r12 and for the font
        // in r13; the sprite in r14 is made from r12 with r4 back at 0.
        draw.konst(4, 0).op(new int[]{86, 22, 1, 4, 10, 85, 1, 10, 16, 86, 3, 1, 16, 4, 11}).konst(4, 1)
                .op(new int[]{86, 3, 1, 16, 4, 12, 86, 1, 1, 16, 4, 13}).konst(4, 0).op(new int[]{86, 4, 1, 12, 16, 4, 14})
                .konst(5, 0).konst(6, 0).op(new int[]{85, 8, 2, 11, 5, 6, 4}).konst(6, 10).op(new int[]{85, 8, 2, 12, 5, 6, 4})
                .load(15, ba).konst(5, 20).konst(6, 0).op(new int[]{85, 10, 2, 15, 13, 5, 6, 4})
                .konst(5, 40).konst(7, 255).op(new int[]{85, 17, 2, 14, 5, 6, 7, 4});
        ByteArrayOutputStream pool = new ByteArrayOutputStream();
        // The glyph sheet again, now with one extra palette {W, R, B}, a single 3x5 sprite frame
        // over glyph A's columns, and the font table.
        Phone phone = show(x, app, draw, entry(pool, 0, pack(png(8, 5, new int[]{W, K, M}, glyphs()), new int[][]{{W, R, B}},
                blocks(3, 5, new int[][]{{0, 0, 3, 5, 0, 0}}), font())));
        // At (0, 0) the first palette gives black; at (0, 10) index 1 of the second palette gives
        // red. "BA" at (20, 0) draws B's index-2 columns in blue, then A's columns in red from x =
        // 24, with background at x = 23. The sprite at (40, 0) shows its index-1 columns in red.
        int[][] seen = {{0, 0, K}, {4, 4, M}, {0, 10, R}, {4, 14, B}, {20, 0, B}, {24, 4, R}, {23, 2, W}, {40, 0, R}, {42, 4, R}, {43, 2, W}};
        for (int i = 0; i < seen.length; i++) near(seen[i][2], Phone.pixel(seen[i][0], seen[i][1]));
        phone.exit();
        phone.waitEnd(5000);
    }

    // A character the font lacks measures 6 alone and the space width in a string, draws nothing
    // and moves the next glyph by the space width and the letter spacing
    @Test
    public void missingGlyphLeavesASpace() throws Exception {
        XBin x = new XBin();
        XBin.Cls app = x.cls(null);
        XBin.Code draw = screen(x, app);
        int width = app.staticField(1), missing = app.staticField(1), space = app.staticField(1), height = app.staticField(1);
        int text = x.string("A?B");
        // The value 1 set on the font before measuring is the letter spacing that the width below
        // includes.
        draw.konst(4, 0).op(new int[]{86, 22, 1, 4, 12}).konst(5, 1).op(new int[]{82, 12, 2, 5}).load(13, text)
                .op(new int[]{85, 1, 12, 13, 5, 65, app.id, width, 5}).konst(6, '?').op(new int[]{85, 2, 12, 6, 5, 65, app.id, missing, 5})
                .op(new int[]{81, 5, 12, 1, 65, app.id, space, 5, 85, 3, 12, 5, 65, app.id, height, 5})
                .op(new int[]{85, 10, 2, 13, 12, 4, 4, 4});
        ByteArrayOutputStream pool = new ByteArrayOutputStream();
        Phone phone = show(x, app, draw, entry(pool, 1, pack(png(8, 5, new int[]{W, K, M}, glyphs()), new int[0][], null, font())));
        // 16 = A's advance 4 + spacing 1 + space 6 + spacing 1 + B's advance 4.
        assertEquals(16, phone.field(app.id, width));
        assertEquals(6, phone.field(app.id, missing));
        assertEquals(6, phone.field(app.id, space));
        assertEquals(5, phone.field(app.id, height));
        near(K, Phone.pixel(2, 4));
        // Row 2 from x 3 to 11 stays background: A covers only columns 0-2, and the missing glyph
        // draws nothing.
        for (int px = 3; px < 12; px++) near(W, Phone.pixel(px, 2));
        // B starts at x = 4 + 1 + 6 + 1 = 12, so its purple columns are 12-14.
        near(M, Phone.pixel(12, 0));
        near(M, Phone.pixel(14, 4));
        phone.exit();
        phone.waitEnd(5000);
    }

    // Animation tables and an animation made by bytecode from data, copied and played clipped:
    // the command outside the clip is left out; bounds and fields of the animation read back;
    // with its sprites set to null it plays clipped and gives bounds without them
    @Test
    public void clippedAnimationLeavesOutWhatFallsOutside() throws Exception {
        XBin x = new XBin();
        XBin.Cls app = x.cls(null);
        XBin.Code draw = screen(x, app);
        int bx = app.staticField(1), by = app.staticField(1), bw = app.staticField(1), commands = app.staticField(1);
        int second = app.staticField(1), resources = app.staticField(1), nullX = app.staticField(1), nullW = app.staticField(1);
        // The clip rectangle built from r5 = 50 and r6 = 20 is (50, 50, 20, 20) in the x, y, w, h
        // order of LayersTest.rect; of the commands below, only the one at (60, 60) lies inside
        // it.
        draw.konst(4, 1).op(new int[]{86, 22, 1, 4, 10, 85, 1, 10, 16}).konst(4, 0).op(new int[]{86, 18, 3, 16, 4}).konst(5, 3)
                .op(new int[]{86, 18, 1, 16, 5, 11, 86, 18, 2, 11, 12}).konst(5, 50).konst(6, 20)
                .op(new int[]{80, 13, 5, 2, 5, 5, 6, 6, 85, 2, 12, 4, 2, 13}).konst(5, 1)
                .op(new int[]{85, 3, 11, 4, 5, 14, 81, 5, 14, 3, 65, app.id, bx, 5, 81, 5, 14, 2, 65, app.id, by, 5})
                .op(new int[]{81, 5, 14, 1, 65, app.id, bw, 5, 81, 17, 12, 3, 56, 5, 17, 65, app.id, commands, 5}).konst(6, 2)
                .op(new int[]{81, 16, 11, 1, 52, 5, 16, 4, 6, 65, app.id, second, 5, 81, 17, 12, 2, 56, 5, 17, 65, app.id, resources, 5})
                .op(new int[]{51, 17, x.type(48, 0, 1), 6, 82, 11, 2, 17, 85, 2, 11, 4, 2, 13}).konst(5, 1)
                .op(new int[]{85, 3, 11, 4, 5, 14, 81, 5, 14, 3, 65, app.id, nullX, 5, 81, 5, 14, 1, 65, app.id, nullW, 5});
        ByteArrayOutputStream pool = new ByteArrayOutputStream(), anim = new ByteArrayOutputStream();
        entry(pool, 2, pack(png(4, 4, new int[]{W, R}, new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}), new int[0][], null, null));
        anim.write(new byte[]{0, 0, 0, 1, 0, 0, 3}, 0, 7);
        cmd(anim, 0, 0, 0, new int[]{0, 16});
        cmd(anim, 0, 60, 60, new int[]{0, 16});
        cmd(anim, 2, 20, 20, new int[]{5, 9, 5, 9});
        Phone phone = show(x, app, draw, entry(pool, 0, anim.toByteArray()));
        // (0, 0) stays background because its command lies outside the clip; the all-red 4x4 image
        // covers (60, 60) through (63, 63).
        near(W, Phone.pixel(0, 0));
        near(R, Phone.pixel(60, 60));
        near(R, Phone.pixel(63, 63));
        // The bounds read back are x 60, y 60, width 4, the extent of the 4x4 image drawn at (60,
        // 60).
        assertEquals(60, phone.field(app.id, bx));
        assertEquals(60, phone.field(app.id, by));
        assertEquals(4, phone.field(app.id, bw));
        assertEquals(17, phone.field(app.id, commands));
        assertEquals(4, phone.field(app.id, second));
        assertEquals(2, phone.field(app.id, resources));
        // With the sprites set to null, the bounds keep x 60 but report width 0.
        assertEquals(60, phone.field(app.id, nullX));
        assertEquals(0, phone.field(app.id, nullW));
        phone.exit();
        phone.waitEnd(5000);
    }

    static int int32(byte[] b, int at) {
        // Reads a big-endian unsigned 32-bit value; masking each byte with 255 stops sign
        // extension from spreading into the higher bytes.
        return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | b[at + 3] & 255;
    }

    static void chunk(ByteArrayOutputStream out, byte[] body) {
        // A null body writes neither length nor data, so an absent part leaves no bytes at all.
        if (body == null) return;
        bits(out, 4, new int[]{body.length, 32});
        out.write(body, 0, body.length);
    }

    // Big-endian bit fields (value, width pairs), left-aligned in the given number of bytes
    static void bits(ByteArrayOutputStream out, int bytes, int[] fields) {
        byte[] b = new byte[bytes];
        bits(b, 0, bytes, fields);
        out.write(b, 0, bytes);
    }

    static void bits(byte[] b, int at, int bytes, int[] fields) {
        long acc = 0;
        int n = 0;
        for (int i = 0; i < fields.length; i += 2) {
            // Each value is masked to its width before it is shifted in, so a value that is too
            // wide loses its high bits instead of spilling into the field before it. The
            // accumulator is a long, so one call holds at most 64 bits.
            acc = acc << fields[i + 1] | fields[i] & ((1L << fields[i + 1]) - 1);
            n += fields[i + 1];
        }
        // Left-aligns the fields, leaving the unused low bits zero. Example: cmd op 2 with {5, 9,
        // 5, 9} packs 4 + 10 + 10 + 9 + 9 = 42 bits into 6 bytes, with 6 zero bits at the end.
        acc <<= bytes * 8 - n;
        // Bytes are taken from the most significant end first.
        for (int i = 0; i < bytes; i++) b[at + i] = (byte) (acc >> (bytes - 1 - i) * 8);
    }

    static byte[] entry(ByteArrayOutputStream pool, int kind, byte[] data) {
        // A kind byte, then the data as a 32-bit length and body.
        pool.write(kind);
        chunk(pool, data);
        return pool.toByteArray();
    }

    // Sprite blocks: [count] then blocks [frames][width 12][height 12] with frames
    // [x0 10][y0 10][x1 10][y1 10][dx 10][dy 10][transform 4]
    static byte[] blocks(int w, int h, int[][] frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The leading count is fixed at one block.
        out.write(1);
        bits(out, 4, new int[]{frames.length, 8, w, 12, h, 12});
        for (int i = 0; i < frames.length; i++) {
            int[] f = frames[i];
            // Frame corners are inclusive: a 4x2 frame at (0, 0) stores x1 = 3 and y1 = 1. Six
            // 10-bit fields and a 4-bit transform, always 0 here, fill exactly 8 bytes.
            bits(out, 8, new int[]{f[0], 10, f[1], 10, f[0] + f[2] - 1, 10, f[1] + f[3] - 1, 10, f[4], 10, f[5], 10, 0, 4});
        }
        return out.toByteArray();
    }

    // Font table: [count][height], glyphs [0][advance 9][parts 6][char 16] and one part
    // [srcX 10][srcY 10][w 5][h 5][dx 5][dy 5] each
    static byte[] font(int height, char[] chars, int[][] parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(chars.length);
        out.write(height);
        for (int i = 0; i < chars.length; i++) {
            int[] p = parts[i];
            // Glyph header: one zero bit, a 9-bit advance, a part count fixed at 1 and a 16-bit
            // char code, 32 bits in all; the part after it takes 10 + 10 + 4 * 5 = 40 bits, 5
            // bytes.
            bits(out, 4, new int[]{0, 1, p[0], 9, 1, 6, chars[i], 16});
            bits(out, 5, new int[]{p[1], 10, p[2], 10, p[3], 5, p[4], 5, p[5], 5, p[6], 5});
        }
        return out.toByteArray();
    }

    // An animation command: [op 4][x 10][y 10] and the op's fields, in its byte size
    static void cmd(ByteArrayOutputStream out, int op, int x, int y, int[] fields) {
        int[] all = new int[fields.length + 6];
        all[0] = op;
        all[1] = 4;
        all[2] = x;
        all[3] = 10;
        all[4] = y;
        all[5] = 10;
        System.arraycopy(fields, 0, all, 6, fields.length);
        // Byte sizes for ops 0 to 7; the fields must fit them. Example: op 0 with {1, 16} is 4 +
        // 10 + 10 + 16 = 40 bits, exactly its 5 bytes.
        bits(out, new int[]{5, 6, 6, 7, 7, 8, 7, 6}[op], all);
    }

    // main: a full-screen layer whose draw handler is static method 1, a repaint request and the loop.
    // The handler gets (layer, canvas, clip) in r1-r3; r4-r9 are ints, r10-r15 handles, r16-r17 arrays.
    // Static field 0 tells that it has drawn.
    static XBin.Code screen(XBin x, XBin.Cls app) {
        // Reserves static field 0, the flag show waits for; it must be the first static field
        // created so that it gets index 0.
        app.staticField(1);
        XBin.Code main = app.method(x.layout(new int[]{1, 1, 1, 1, 48, 48, 48, 48, 1}), new int[0]);
        // Registers follow the plan above: handles (type 48) for arguments 1-3, six ints, six
        // handles and two arrays (type 64).
        XBin.Code draw = app.method(x.layout(new int[]{48, 48, 48, 1, 1, 1, 1, 1, 1, 48, 48, 48, 48, 48, 48, 64, 64}), new int[]{1, 2, 3});
        main.konst(1, 0).konst(2, 0).konst(3, 128).konst(4, 160).konst(9, 1)
                .op(new int[]{80, 5, 5, 2, 1, 2, 3, 4, 86, 10, 5, 5, 6, 82, 6, 1, 9, 81, 7, 6, 7})
                .op(new int[]{85, 9, 7, app.id, 1, 82, 7, 1, 5, 85, 1, 7, 86, 10, 4, 10});
        // Method 0 becomes the program's entry point.
        x.main(app, 0, x.layout(new int[0]), new int[0]);
        return draw;
    }

    // Ends the draw handler, runs the program until it has drawn, then a little longer for the screen
    static Phone show(XBin x, XBin.Cls app, XBin.Code draw, byte[] pool) throws Exception {
        // Sets static field 0 to 1 as the handler's last step, so the flag rises only after every
        // drawing op has run; op 10 then ends the method.
        draw.konst(4, 1).op(new int[]{65, app.id, 0, 4, 10});
        Phone phone = Phone.start(x.build(), pool);
        // Polls up to 500 times at 10 ms. Reading the field fails until the class is loaded, so
        // those exceptions are swallowed and the loop keeps waiting. If the flag never rises, show
        // still returns after about 5 s and the pixel checks fail instead.
        for (int i = 0; i < 500; i++) {
            try {
                if (phone.field(app.id, 0) != 0) break;
            } catch (Exception notYet) {
            }
            Thread.sleep(10);
        }
        // The flag is set inside the handler, before the frame reaches the screen, so another half
        // second passes before pixels are read.
        Thread.sleep(500);
        return phone;
    }

    static void near(int expected, int actual) {
        // Compares blue, green and red (shifts 0, 8 and 16), each within 4; the top byte is
        // ignored.
        for (int s = 0; s < 24; s += 8) {
            assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected),
                    Math.abs((expected >> s & 255) - (actual >> s & 255)) <= 4);
        }
    }

    static int half(int c) {
        int mix = 0;
        // Blends each channel at alpha 128 over white as (c * 128 + 255 * 127) / 255. Example:
        // half(Y) keeps red and green at 255 and turns blue 0 into 32385 / 255 = 127, giving
        // 0xFFFF7F.
        for (int s = 0; s < 24; s += 8) mix |= ((c >> s & 255) * 128 + 255 * 127) / 255 << s;
        return mix;
    }
}
