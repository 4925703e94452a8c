package unnamed;

/**
 * Plain data holder; its fields carry no checks or behaviour.
 */
public final class HandleRecord {
    public short codeBlock;
    public byte classId;
    public byte selector;
    public int offset;
    public byte[] argRegisters;
    public byte[] layout;
}
