package unnamed;

public final class RecordEntry {
   public int index;
   public short flags;
   public byte kind;
   public ArrayRef target;
}
