/*
 * Reads the /cfg resource into memory and decodes it into the shared values table, slot by slot.
 * The byte layout is an unsigned entry count, then for each entry a slot byte, a type byte and a
 * little-endian payload. Any exception stops decoding and is printed, so values may be left only
 * partly filled.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

// Config resource loader
public final class ConfigLoader {
    /**
     * Indexed directly by the slot byte of each entry, so with ten elements only slots 0 to 9 can
     * be stored.
     */
    public static Object[] values;
    /**
     * Used both as the read chunk and as the string scratch, and replaced by a larger array when a
     * string needs more room.
     */
    private static byte[] buffer = new byte[16];

    /**
     * Returns without touching values when the resource is absent; otherwise values is replaced by
     * a new array before decoding.
     */
    public static void load() {

        try {
            InputStream is;
            if ((is = "".getClass().getResourceAsStream("/cfg")) == null) return;
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            // Stops on the first read that returns 0 or less, which includes -1 at end of stream.
            int n;
            while ((n = is.read(buffer)) > 0) all.write(buffer, 0, n);
            byte[] data = all.toByteArray();
            is.close();

            values = new Object[10];

            int offset = 0;
            // Masked with 0xFF so the entry count reads as 0 to 255 rather than going negative.
            int count = data[offset++] & 0xFF;

            for (int i = 0; i < count; i++) {
                int slot = data[offset++] & 0xFF;
                int type = data[offset++];
                byte bVal;
                short sVal;
                int iVal;
                int strLen;

                // 0 = byte, 1 = short, 2 = int, 3 = string (little-endian)
                switch (type) {
                    case 0:
                        bVal = data[offset++];
                        values[slot] = new Byte(bVal);
                        break;

                    case 1:
                        // The low byte is masked but the high byte keeps its sign, which the short
                        // cast absorbs; bytes 0x34 0x12 give 0x1234, or 4660.
                        sVal = (short) (data[offset] & 0xFF | data[offset + 1] << 8);
                        offset += 2;
                        values[slot] = new Short(sVal);
                        break;

                    case 2:
                        // Only the top byte is left unmasked because it lands in the sign bits
                        // anyway; bytes 01 00 00 00 give 1.
                        iVal = data[offset] & 0xFF | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16 | data[offset + 3] << 24;
                        offset += 4;
                        values[slot] = new Integer(iVal);
                        break;

                    case 3:
                        strLen = data[offset] & 0xFF | data[offset + 1] << 8;
                        offset += 2;
                        if (strLen > buffer.length) buffer = new byte[strLen];
                        System.arraycopy(data, offset, buffer, 0, strLen);
                        offset += strLen;
                        // Decodes the bytes with the platform default charset.
                        values[slot] = new String(buffer, 0, strLen);
                        break;
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
