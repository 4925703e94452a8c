package unnamed;

public final class HandleRecord {
    public short slot;
    public byte kind;
    public byte priority;
    public int count;
    public byte[] flags;
    public byte[] data;
}
