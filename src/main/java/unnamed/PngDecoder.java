/*
 * Rebuilds a standard indexed-colour PNG from a compact container and loads it as an Image, and
 * reads other sections of that container as block lists and font tables. A flag byte marks which
 * sections follow by bits 0 to 6. Bit 3 also means a palette count byte follows, and sections for
 * bits 2 and 3 are palettes, with bit 3 repeating once per remaining palette. Each section is a
 * 4-byte big-endian length and a body. findChunk and buildImage walk the sections in the same bit
 * order, and decodeFont pairs a rebuilt image with section 6 parsed into character and glyph
 * tables.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class PngDecoder {
   private static final byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
   /**
    * Lookup table for the CRC-32 that PNG chunk CRCs use, one entry per byte value.
    */
   private static final int[] crcTable = new int[256];

   static {
      for(int n = 0; n < 256; ++n) {
         int value = n;

         for(byte bit = 0; bit < 8; ++bit) {
            boolean lowBit = (value & 1) == 1;
            // The mask clears the sign bit, making the shift unsigned.
            value = value >> 1 & Integer.MAX_VALUE;
            if (lowBit) {
               value ^= -306674912;
            }
         }

         crcTable[n] = value;
      }

   }

   /**
    * Returns null when flag bit 1 is clear. Otherwise it skips section 1's length field and reads
    * a count byte, then that many blocks. Each block's first byte n gives a size of 4 + 8n bytes,
    * copied whole, so n = 2 gives a 20-byte block.
    */
   public static byte[][] readBlocks(byte[] data, int offset, int length) {
      if ((data[offset] & 2) == 0) {
         return null;
      }

      int pos = findChunk(data, offset, length, 1) + 4;
      byte count;
      byte[][] blocks = new byte[count = data[pos++]][];

      for(int i = 0; i < count; ++i) {
         int size = 4 + data[pos] * 8;
         blocks[i] = new byte[size];

         for(int j = pos; j < pos + size; ++j) {
            blocks[i][j - pos] = data[j];
         }

         pos += size;
      }

      return blocks;
   }

   /**
    * Codes not listed map to 0, the same as code 3.
    */
   public static int mapTransform(int transform) {
      switch(transform) {
      case 1:
         return 1;
      case 3:
         return 0;
      case 4:
         return 6;
      case 6:
         return 7;
      case 9:
         return 3;
      case 11:
         return 2;
      case 12:
         return 4;
      case 14:
         return 5;
      default:
         return 0;
      }
   }

   /**
    * Width is byte 1 plus the top nibble of byte 2, and height is the low nibble of byte 2 plus
    * byte 3. Bytes 0x12, 0x34, 0x56 give width 0x123 = 291 and height 0x456 = 1110.
    */
   public static int readWidth(byte[] data) {
      return (data[1] & 255) << 4 | (data[2] & 240) >> 4;
   }

   public static int readHeight(byte[] data) {
      return (data[2] & 15) << 8 | data[3] & 255;
   }

   public static int readFrameCount(byte[] data) {
      return data[0];
   }

   /**
    * Section 6 holds a 4-byte length, then a table whose byte 0 is the character count and byte 1
    * goes to CharFont. Characters and glyph tables come from the same records in the same order,
    * so index i matches in both arrays.
    */
   public static CharFont decodeFont(byte[] data, int offset, int length, int palette) {
      int size;
      Frame image = new Frame(buildImage(data, offset, length, palette));
      int chunk = findChunk(data, offset, length, 6);
      byte[] table = new byte[size = BitUtil.readInt(data, chunk, true)];
      System.arraycopy(data, chunk + 4, table, 0, size);
      return new CharFont(image, readCharset(table), readTables(table), table[1]);
   }

   /**
    * A record has a 2-byte header when its top bit is 0, with the entry count at bit 10, or a
    * 3-byte header when it is 1, with the count at bit 18. A 16-bit character code and 5 bytes per
    * entry follow, and the entries are skipped here.
    */
   private static char[] readCharset(byte[] data) {
      byte count;
      char[] chars = new char[count = data[0]];
      int pos = 2;

      for(int i = 0; i < count; ++i) {
         int entries;
         if (readBitField(1, data, pos << 3, false) > 0) {
            entries = readBitField(6, data, (pos << 3) + 18, false);
            pos += 3;
         } else {
            entries = readBitField(6, data, (pos << 3) + 10, false);
            pos += 2;
         }

         // Adding 256 to a negative byte reads it unsigned, so bytes 0x04, 0x10 give character
         // 0x0410.
         int code = data[pos] > 0 ? data[pos] << 8 : 256 + data[pos] << 8;
         code += data[pos + 1] >= 0 ? data[pos + 1] : data[pos + 1] + 256;
         pos += 2;
         chars[i] = (char)code;
         pos += 5 * entries;
      }

      return chars;
   }

   /**
    * Each output table is entries, advance, offsetX and offsetY, followed by the 5-byte entries.
    * The 3-byte header packs flag 1, a 7-bit advance, 5-bit x and y offsets and a 6-bit count (24
    * bits). The 2-byte header packs flag 0, a 9-bit advance and a 6-bit count, and leaves both
    * offsets at 0.
    */
   private static byte[][] readTables(byte[] data) {
      byte count;
      byte[][] tables = new byte[count = data[0]][];
      int pos = 2;

      for(int i = 0; i < count; ++i) {
         int offsetX = 0;
         int offsetY = 0;
         int advance;
         int entries;
         if (readBitField(1, data, pos << 3, false) > 0) {
            advance = readBitField(7, data, (pos << 3) + 1, false);
            offsetX = readBitField(5, data, (pos << 3) + 8, false);
            offsetY = readBitField(5, data, (pos << 3) + 13, false);
            entries = readBitField(6, data, (pos << 3) + 18, false);
            pos += 3;
         } else {
            advance = readBitField(9, data, (pos << 3) + 1, false);
            entries = readBitField(6, data, (pos << 3) + 10, false);
            pos += 2;
         }

         // Skips the 16-bit character code that readCharset reads.
         pos += 2;
         int size = entries * 5;
         tables[i] = new byte[size + 4];
         tables[i][0] = (byte)entries;
         tables[i][1] = (byte)advance;
         tables[i][2] = (byte)offsetX;
         tables[i][3] = (byte)offsetY;
         System.arraycopy(data, pos, tables[i], 4, size);
         pos += entries * 5;
      }

      return tables;
   }

   // Rebuilds a standard PNG from the packed form: a flag byte telling which chunks
   // are present, optional palette count, 16-bit width and height, then the chunk
   // bodies without their tags. Tags, IHDR, CRCs and IEND are regenerated here.
   public static Image buildImage(byte[] data, int offset, int length, int selectedPalette) {
      Image image = null;
      int pos = offset;
      int outPos = 0;
      int tag = 0;
      int paletteIndex = 0;
      // Index of the section being copied; starting at -1 makes the first advance land on the
      // lowest set flag bit.
      int chunkBit = -1;
      // The flag byte plus 16-bit width and height, with one more byte when a palette count is
      // present.
      int headerSize = 5;
      int flags;
      int paletteCount;
      if (((flags = data[pos++] & 255) & 8) != 0) {
         paletteCount = data[pos++] & 255;
         headerSize++;
      } else {
         // Without a count there is one palette, so any requested index falls back to 0.
         paletteCount = 1;
         selectedPalette = 0;
      }

      int width = (data[pos++] & 255) << 8 | data[pos++] & 255;
      int height = (data[pos++] & 255) << 8 | data[pos++] & 255;

      // First pass: compute the size of the rebuilt PNG
      int size = length - headerSize + 45;
      // The 45 added to size covers the 8-byte signature, the 25-byte IHDR chunk and the 12-byte
      // IEND chunk, none of which appear in the packed data.
      int scan = offset + headerSize;
      int bit = 0;
      int palettesSeen = 0;
      int end = offset + length;
      while(scan < end) {
         if ((flags & 1 << bit) != 0) {
            int chunkLength = BitUtil.readInt(data, scan, true);
            // Sections of bits 0, 1 and 6 and unselected palettes are dropped, losing their length
            // field and body. Kept sections gain 8 bytes for the tag and CRC that the packed form
            // lacks.
            if (bit != 4 && bit != 5 && (bit != 2 && bit != 3 || palettesSeen != selectedPalette)) {
               size -= chunkLength + 4;
            } else {
               size += 8;
            }

            scan += chunkLength + 4;
            if (bit == 2 || bit == 3) {
               palettesSeen++;
            }
         }

         // Stays on bit 3 until every palette is counted, so repeated palette sections each pass
         // through.
         if (bit == 3 && palettesSeen != paletteCount) {
            continue;
         }

         bit++;
      }

      // The first iteration writes the signature and IHDR without consuming input, and each later
      // iteration handles one packed section.
      byte[] out = new byte[size];
      while(pos < end) {
         int skip = 0;
         int chunkLength;
         if (outPos == 0) {
            chunkLength = 13;
            System.arraycopy(pngSignature, 0, out, 0, pngSignature.length);
            outPos += pngSignature.length;
            System.arraycopy(BitUtil.toBytes(13), 0, out, outPos, 4);
            // "IHDR"
            System.arraycopy(BitUtil.toBytes(1229472850), 0, out, outPos + 4, 4);
            System.arraycopy(BitUtil.toBytes(width), 0, out, outPos + 8, 4);
            System.arraycopy(BitUtil.toBytes(height), 0, out, outPos + 12, 4);
            outPos += 16;
            // IHDR fields after width and height: bit depth 8, colour type 3 (indexed), then
            // compression, filter and interlace methods 0.
            out[outPos] = 8;
            out[outPos + 1] = 3;
            out[outPos + 2] = 0;
            out[outPos + 3] = 0;
            out[outPos + 4] = 0;
            outPos += 5;
         } else {
            // Advances to the next set flag bit, except while bit 3 still has palettes left.
            if (chunkBit != 3 || paletteIndex == paletteCount) {
               do {
                  ++chunkBit;
               } while((flags & 1 << chunkBit) == 0);
            }

            chunkLength = BitUtil.readInt(data, pos, true);
            // Sections 0, 1 and 6 are skipped here and never copied into the PNG.
            if (chunkBit == 0) {
               tag = 1716473428;
               skip = 1;
            } else if (chunkBit == 6) {
               tag = 1632452934;
               skip = 1;
            } else if (chunkBit == 1) {
               tag = 1632452947;
               skip = 1;
            } else if (chunkBit != 2 && chunkBit != 3) {
               if (chunkBit == 4) {
                  // "tRNS"
                  tag = 1951551059;
               } else if (chunkBit == 5) {
                  // "IDAT"
                  tag = 1229209940;
               }
            } else {
               // "PLTE"; only the selected palette is kept
               tag = 1347179589;
               if (selectedPalette != paletteIndex) {
                  skip = 1;
               }

               paletteIndex++;
            }

            // Copies the length field, writes the regenerated tag, then copies the body.
            if (skip == 0) {
               System.arraycopy(data, pos, out, outPos, 4);
               pos += 4;
               System.arraycopy(BitUtil.toBytes(tag), 0, out, outPos + 4, 4);
               outPos += 8;
               System.arraycopy(data, pos, out, outPos, chunkLength);
               outPos += chunkLength;
               pos += chunkLength;
            } else {
               pos += chunkLength + 4;
            }
         }

         if (skip == 0) {
            // The CRC spans the tag and body, starting 4 bytes before the body; for IHDR,
            // chunkLength 13 makes it start at the IHDR tag.
            int crcStart = outPos - chunkLength - 4;
            int crcEnd = chunkLength + 4 + crcStart;
            int crc = -1;

            for(int k = crcStart; k < crcEnd; ++k) {
               crc = crcTable[(crc ^ out[k]) & 255] ^ crc >> 8 & 16777215;
            }

            System.arraycopy(BitUtil.toBytes(~crc), 0, out, outPos, 4);
            outPos += 4;
         }
      }

      // Empty "IEND" chunk with its fixed CRC
      System.arraycopy(BitUtil.toBytes(0), 0, out, outPos, 4);
      System.arraycopy(BitUtil.toBytes(1229278788), 0, out, outPos + 4, 4);
      System.arraycopy(BitUtil.toBytes(-1371381630), 0, out, outPos + 8, 4);
      outPos += 12;
      // A size that differs from the first pass yields no image, and a platform decode failure
      // also leaves null.
      byte[] png = outPos != out.length ? null : out;
      if (png != null) {
         try {
            image = Image.createImage(png, 0, png.length);
         } catch (Exception error) {
            error.printStackTrace();
         }
      }

      return image;
   }

   /**
    * Returns the offset of the length field for the section with the given flag bit, walking
    * sections as buildImage does, or -1 if the data ends first.
    */
   private static int findChunk(byte[] data, int offset, int length, int chunk) {
      int pos = offset + 5;
      int flags;
      int paletteCount;
      if (((flags = data[offset] & 255) & 8) != 0) {
         paletteCount = data[offset + 1] & 255;
         ++pos;
      } else {
         paletteCount = 1;
      }

      int bit = 0;
      int palettesSeen = 0;
      int end = offset + length;
      while(pos < end) {
         if ((flags & 1 << bit) != 0) {
            if (bit == chunk) {
               return pos;
            }

            pos += BitUtil.readInt(data, pos, true) + 4;
            if (bit == 2 || bit == 3) {
               ++palettesSeen;
            }
         }

         if (bit == 3 && palettesSeen != paletteCount) {
            continue;
         }

         ++bit;
      }

      return -1;
   }

   /**
    * Reads most-significant bit first like BitUtil.readBits, and sign-extends the top bit when
    * signed; 4 bits of 0b1110 give 14, or -2 when signed.
    */
   public static int readBitField(int count, byte[] data, int bitOffset, boolean signed) {
      int value = 0;

      for(int i = bitOffset; i < bitOffset + count; ++i) {
         if ((data[i / 8] & 1 << 7 - i % 8) != 0) {
            value |= 1 << count - 1 - (i - bitOffset);
         }
      }

      if (signed && (value & 1 << count - 1) != 0) {
         return -(~value & (1 << count) - 1) - 1;
      } else {
         return value;
      }
   }
}
