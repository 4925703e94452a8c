/*
 * Reads the whole /pool resource into memory and decodes it entry by entry into the static items
 * table, with kinds holding the kind of each item at the same index. An entry of kind 3 may add
 * several items and one of kind 5 adds none, so item indexes do not follow entry order. A missing
 * resource gives an empty table, and an exception while decoding keeps the items made before it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

// The resource pool: the entries of /pool, decoded in order. Each entry is a kind byte,
// a 32-bit length and the data. Kinds: 0 data, 1 font, 2 image, 3 sprites (one item
// per block), 4 text, 5 animation tables (no item), 6 animation.
public final class Array extends Handle {
    public static Object[] items;
    private static byte[] kinds;

    public Array() {
        super((byte) 22);
        Vector found = new Vector();
        ByteArrayOutputStream kindList = new ByteArrayOutputStream();
        try {
            // The path is absolute, so the resource is looked up from the root of the
            // application's resources.
            InputStream is = "".getClass().getResourceAsStream("/pool");
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            if (is != null) {
                byte[] chunk = new byte[4096];
                int n;
                while ((n = is.read(chunk)) > 0) all.write(chunk, 0, n);
                is.close();
            }
            byte[] data = all.toByteArray();
            int pos = 0;
            // A header needs five bytes, so a shorter tail ends the loop.
            while (pos + 5 <= data.length) {
                int kind = data[pos];
                int length = BitUtil.readInt(data, pos + 1, true);
                pos += 5;
                // Publishes the items decoded so far before each entry is decoded, so items and
                // kinds already hold every earlier entry while this one is built.
                items = new Object[found.size()];
                found.copyInto(items);
                kinds = kindList.toByteArray();
                Object item = null;
                switch (kind) {
                    case 0:
                        byte[] bytes = new byte[length];
                        System.arraycopy(data, pos, bytes, 0, length);
                        item = new DataChunk(bytes, (byte) 0);
                        break;
                    case 1:
                        item = PngDecoder.decodeFont(data, pos, length, 0);
                        break;
                    case 2:
                        Frame frame = new Frame(PngDecoder.buildImage(data, pos, length, 0));
                        // The index the frame will take in items, since it is appended next: with
                        // three items found, id is 3.
                        frame.id = found.size();
                        item = frame;
                        break;
                    case 3:
                        Frame sheet = new Frame(PngDecoder.buildImage(data, pos, length, 0));
                        byte[][] blocks = PngDecoder.readBlocks(data, pos, length);
                        // The sheet itself is not kept; each block becomes a Sprite on the sheet's
                        // image, recorded with kind 3, and continue skips the single append below.
                        for (int i = 0; blocks != null && i < blocks.length; i++) {
                            found.addElement(new Sprite(sheet.getImage(), blocks[i]));
                            kindList.write(kind);
                        }
                        pos += length;
                        continue;
                    case 4:
                        item = new Text(data, pos, length);
                        break;
                    case 5:
                        Animation.initTables(data, pos);
                        pos += length;
                        continue;
                    case 6:
                        item = new Animation(data, pos);
                        break;
                }
                // A kind outside 0-6 leaves item null, which is still appended so later indexes
                // count it.
                found.addElement(item);
                kindList.write(kind);
                pos += length;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        items = new Object[found.size()];
        found.copyInto(items);
        kinds = kindList.toByteArray();
    }

    /**
     * Takes an item index, not an entry index.
     */
    public static int kindOf(int i) {
        return kinds[i];
    }

    public static void clear() {
        items = null;
        kinds = null;
    }
}
