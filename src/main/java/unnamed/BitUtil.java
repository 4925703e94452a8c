/*
 * Static helpers for big-endian integers and most-significant-bit-first bit fields in byte arrays,
 * plus shared loading-screen fields (text, font, area, colour, flags) that the splash screen reads
 * and the engine fills, and a platform URL request wrapper.
 */
package unnamed;

import com.ama.dotama.bootstrap.AEEMidlet;

import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;

public final class BitUtil {
   public static boolean ready;
   public static Text textModel;
   public static CharFont font;
   public static Rect viewport;
   public static int backgroundColor;
   public static boolean loaded;
   public static Random random;

   /**
    * Writes the low 32 bits big-endian, so 0x01020304 gives {1, 2, 3, 4}.
    */
   public static byte[] toBytes(int value) {
      byte[] bytes = new byte[4];

      for(int i = 3; i >= 0; --i) {
         bytes[i] = (byte)value;
         value >>= 8;
      }

      return bytes;
   }

   /**
    * Inverse of toBytes: byte i is shifted left by (3 - i) * 8, that is 24, 16, 8, then 0.
    */
   public static int readInt(byte[] data, int offset, boolean unused) {
      int value = 0;

      for(int i = 0; i < 4; ++i) {
         value |= (data[offset + i] & 255) << (3 + -1 * i << 3);
      }

      return value;
   }

   /**
    * Bit 0 is the top bit of data[0]; reading 3 bits at offset 5 of 0x05 gives 0b101 = 5.
    */
   public static int readBits(int count, byte[] data, int bitOffset) {
      int value = 0;

      for(int i = 0; i < count; ++i) {
         if ((data[bitOffset + i >> 3] & 1 << (7 - (bitOffset + i & 7))) != 0) {
            value |= 1 << count - 1 - i;
         }
      }

      return value;
   }

   public static void writeBits(int value, int count, byte[] data, int bitOffset) {
      for(int i = 0; i < count; ++i) {
         if ((value & 1 << count - 1 - i) != 0) {
            data[bitOffset + i >> 3] |= 1 << (7 - (bitOffset + i) & 7);
         } else {
            data[bitOffset + i >> 3] &= 255 ^ 1 << (7 - (bitOffset + i) & 7);
         }
      }

   }

   public static int openUrl(Text url) {
      try {
         // Returns 1 when the platform says the MIDlet must exit before the request proceeds, 0
         // when it need not, and 2 on any exception.
         return AEEMidlet.instance.platformRequest(url.getValue())?1:0;
      } catch (ConnectionNotFoundException notFound) {
         return 2;
      } catch (Throwable error) {
         return 2;
      }
   }
}
