/*
 * Holds a byte payload and one-byte type tag as a kind-7 Handle.
 */
package unnamed;

public final class DataChunk extends Handle {
   public byte[] data;
   public byte type;

   public DataChunk() {
      super((byte)7);
   }

   public DataChunk(byte[] data, byte type) {
      super((byte)7);
      this.data = data;
      this.type = type;
   }
}
