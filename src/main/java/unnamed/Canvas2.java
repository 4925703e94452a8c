/*
 * Records drawing calls as short commands in buffer, with the objects they draw (texts, fonts,
 * sprites, frames) kept in objects and referred to by index, and replays them into a Graphics with
 * draw. Recording methods append through put, drawImage opens nested sub-views that move and clip
 * the commands after it, and reset empties the list so the same view can be recorded again, with
 * stateId counting those resets.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Display list of a layer or an offscreen Frame. Commands (shorts):
// 0 frame, 1 clip x y w h, 2 color, 3 fillRect, 4 drawRect, 5 drawLine, 6 fillArc, 7 drawArc,
// 8 text, 9 sprite, 10 sub-view (link, dx, dy, clip x y w h), 11 end of sub-view
public final class Canvas2 extends Handle {
    public short[] buffer;
    /**
     * Number of shorts in use; capacity is the length of buffer.
     */
    public int position;
    public int capacity;
    /**
     * Offset of the link slot of the last sub-view opened, 0 before any.
     */
    public int cursor;
    /**
     * Width in the high 16 bits, height in the low: 176 by 208 gives 176 << 16 | 208.
     */
    public int extent;
    public int stateId;
    public Rect clip;
    /**
     * Objects referred to by commands; entries are appended per command, so an object drawn twice
     * gets two indexes.
     */
    Vector objects = new Vector();

    public Canvas2(int width, int height) {
        super((byte) 2);
        extent = width << 16 | height & 0xFFFF;
        buffer = new short[128];
        capacity = 128;
    }

    /**
     * Copies only the used part, up to position.
     */
    public final void ensureCapacity(int more) {
        short[] grown = new short[capacity + more];
        System.arraycopy(buffer, 0, grown, 0, position);
        buffer = grown;
        capacity += more;
    }

    public final int addObject(Object object) {
        objects.addElement(object);
        return objects.size() - 1;
    }

    /**
     * Writes length shorts: the code and the first length - 1 arguments. Growth is by 128 at most
     * once, enough for the longest command of 8 shorts. Every argument is cast to short, so values
     * outside -32768..32767 keep only their low 16 bits.
     */
    private void put(int length, int code, int a, int b, int c, int d, int e, int f, int g) {
        if (position + length > capacity) ensureCapacity(128);
        short[] values = buffer;
        int p = position;
        values[p] = (short) code;
        if (length > 1) values[p + 1] = (short) a;
        if (length > 2) values[p + 2] = (short) b;
        if (length > 3) values[p + 3] = (short) c;
        if (length > 4) values[p + 4] = (short) d;
        if (length > 5) values[p + 5] = (short) e;
        if (length > 6) values[p + 6] = (short) f;
        if (length > 7) values[p + 7] = (short) g;
        position += length;
    }

    public final void setColor(int color) {
        // A 32-bit color does not fit one short, so it is split: 0xFF8040 is stored as 0x00FF and
        // (short) 0x8040, and draw joins them again.
        put(3, 2, color >> 16, color, 0, 0, 0, 0, 0);
    }

    public final void fillRect(int x, int y, int w, int h) {
        put(5, 3, x, y, w, h, 0, 0, 0);
    }

    public final void drawRect(int x, int y, int w, int h) {
        put(5, 4, x, y, w, h, 0, 0, 0);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        put(5, 5, x1, y1, x2, y2, 0, 0, 0);
    }

    public final void fillArc(int x, int y, int w, int h, int start, int arc) {
        put(7, 6, x, y, w, h, start, arc, 0);
    }

    public final void drawArc(int x, int y, int w, int h, int start, int arc) {
        put(7, 7, x, y, w, h, start, arc, 0);
    }

    public final void drawText(Text text, CharFont font, int x, int y, int anchor) {
        // Each call adds both the text and the font to objects, even when they were added before.
        put(6, 8, addObject(text), addObject(font), x, y, anchor, 0, 0);
    }

    public final void drawSprite(Sprite sprite, int x, int y, int alpha, int transform) {
        put(6, 9, addObject(sprite), x, y, alpha, transform, 0, 0);
    }

    // Opens a sub-view: later commands are moved by (dx, dy) and clipped to area, until command 11
    public final void drawImage(int dx, int dy, Rect area) {
        // The link slot keeps the previous cursor, chaining the open sub-views.
        put(8, 10, cursor, dx, dy, area.x, area.y, area.width, area.height);
        // position - 7 is the slot just after code 10, where the link was written.
        cursor = position - 7;
    }

    /**
     * Clears commands and objects; buffer keeps its grown size.
     */
    public final void reset() {
        position = 0;
        cursor = 0;
        objects.removeAllElements();
        clip = null;
        stateId++;
    }

    // Replays the commands into g, clipped to area
    public final void draw(Graphics g, Rect area) {
        // Starts from the area clip and black, whatever g held before.
        g.setClip(area.x, area.y, area.width, area.height);
        g.setColor(0);
        // Six ints per open sub-view: the clip before it and its translation; 48 leaves room for
        // eight levels before growing.
        int[] saved = new int[48];
        int depth = 0;
        int p = 0;
        short[] b = buffer;
        while (p < position) {
            switch (b[p]) {
                case 0: {
                    Image image = ((Frame) objects.elementAt(b[p + 1])).getImage();
                    // An anchor of 0 means top left.
                    if (image != null) g.drawImage(image, b[p + 2], b[p + 3], b[p + 4] == 0 ? Graphics.TOP | Graphics.LEFT : b[p + 4]);
                    p += 5;
                    break;
                }
                case 1:
                    g.clipRect(b[p + 1], b[p + 2], b[p + 3], b[p + 4]);
                    p += 5;
                    break;
                case 2:
                    // Rejoins the two halves; the mask stops the sign of the low half spreading
                    // into the high one.
                    g.setColor(b[p + 1] << 16 | b[p + 2] & 0xFFFF);
                    p += 3;
                    break;
                case 3:
                    g.fillRect(b[p + 1], b[p + 2], b[p + 3], b[p + 4]);
                    p += 5;
                    break;
                case 4:
                    g.drawRect(b[p + 1], b[p + 2], b[p + 3], b[p + 4]);
                    p += 5;
                    break;
                case 5:
                    g.drawLine(b[p + 1], b[p + 2], b[p + 3], b[p + 4]);
                    p += 5;
                    break;
                case 6:
                    g.fillArc(b[p + 1], b[p + 2], b[p + 3], b[p + 4], b[p + 5], b[p + 6]);
                    p += 7;
                    break;
                case 7:
                    g.drawArc(b[p + 1], b[p + 2], b[p + 3], b[p + 4], b[p + 5], b[p + 6]);
                    p += 7;
                    break;
                case 8:
                    drawText((Text) objects.elementAt(b[p + 1]), (CharFont) objects.elementAt(b[p + 2]), b[p + 3], b[p + 4], b[p + 5], g);
                    p += 6;
                    break;
                case 9:
                    ((Sprite) objects.elementAt(b[p + 1])).render(g, b[p + 2], b[p + 3], b[p + 4], b[p + 5]);
                    p += 6;
                    break;
                case 10:
                    if (depth + 6 > saved.length) {
                        int[] grown = new int[saved.length * 2];
                        System.arraycopy(saved, 0, grown, 0, depth);
                        saved = grown;
                    }
                    saved[depth++] = g.getClipX();
                    saved[depth++] = g.getClipY();
                    saved[depth++] = g.getClipWidth();
                    saved[depth++] = g.getClipHeight();
                    saved[depth++] = b[p + 2];
                    saved[depth++] = b[p + 3];
                    // The sub-view clip is narrowed before translating, so its area is given in
                    // the outer coordinates.
                    g.clipRect(b[p + 4], b[p + 5], b[p + 6], b[p + 7]);
                    g.translate(b[p + 2], b[p + 3]);
                    p += 8;
                    break;
                case 11:
                    // An end with no open sub-view is skipped.
                    if (depth > 0) {
                        depth -= 6;
                        // Undoes the translation and restores the clip saved when the sub-view
                        // opened.
                        g.translate(-saved[depth + 4], -saved[depth + 5]);
                        g.setClip(saved[depth], saved[depth + 1], saved[depth + 2], saved[depth + 3]);
                    }
                    p++;
                    break;
                default:
                    // An unknown code ends the replay, since its length is not known.
                    p = position;
                    break;
            }
        }
        // Sub-views left open have their translation undone, so g's origin is as it was on entry;
        // their clip stays.
        while (depth > 0) {
            depth -= 6;
            g.translate(-saved[depth + 4], -saved[depth + 5]);
        }
    }

    // Draws text in a bitmap font (glyph parts cut from the font image), or in the system font
    public static void drawText(Text text, CharFont font, int x, int y, int anchor, Graphics g) {
        // Anchor 0 means top left, as in command 0.
        if (anchor == 0) anchor = Graphics.TOP | Graphics.LEFT;
        if (font == null || font.glyphSource == null) {
            g.setFont(Font.getDefaultFont());
            g.drawString(text.getValue(), x, y, anchor);
            return;
        }
        int width = font.stringWidth(text);
        // The bitmap path places text by hand: centring subtracts half the measured width or the
        // font height, right subtracts all of the width, and bottom and baseline both subtract the
        // full font height.
        if ((anchor & Graphics.HCENTER) != 0) x -= width / 2;
        else if ((anchor & Graphics.RIGHT) != 0) x -= width;
        if ((anchor & Graphics.VCENTER) != 0) y -= font.height / 2;
        else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) y -= font.height;
        Image image = font.glyphSource.getImage();
        int len = text.length();
        for (int i = 0; i < len; i++) {
            int index = font.getIndex(text.charAt(i));
            // Characters the font lacks advance by a space plus the letter spacing.
            if (index < 0) {
                x += font.spaceWidth + font.letterSpacing;
                continue;
            }
            // Glyph layout: byte 0 counts parts, byte 1 is the advance, bytes 2 and 3 the glyph
            // offset, then five bytes per part.
            byte[] glyph = font.glyphData[index];
            for (int e = 0; e < glyph[0]; e++) {
                // Each part is 40 bits starting at byte 4 + 5e: 10-bit source x, 10-bit source y,
                // 5-bit width and height, then 5-bit x and y offsets. For part 1, bit is 72, so
                // its width starts at bit 92.
                int bit = (4 + 5 * e) << 3;
                int w = PngDecoder.readBitField(5, glyph, bit + 20, false);
                int h = PngDecoder.readBitField(5, glyph, bit + 25, false);
                // Parts with a zero width or height draw nothing.
                if (w > 0 && h > 0) {
                    g.drawRegion(image, PngDecoder.readBitField(10, glyph, bit, false), PngDecoder.readBitField(10, glyph, bit + 10, false), w, h, 0,
                            x + glyph[2] + PngDecoder.readBitField(5, glyph, bit + 30, false), y + glyph[3] + PngDecoder.readBitField(5, glyph, bit + 35, false), Graphics.TOP | Graphics.LEFT);
                }
            }
            // The advance byte is read unsigned, so 200 stays 200 instead of turning negative.
            x += (glyph[1] & 255) + font.letterSpacing;
        }
    }
}
