/*
 * Mutable record of four public fields with no behaviour of its own.
 */
package unnamed;

public final class RecordEntry {
   public int next;
   public short mark;
   public byte kind;
   public ArrayRef target;
}
