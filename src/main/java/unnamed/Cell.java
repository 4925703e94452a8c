package unnamed;

public final class Cell
{
    public int[] offsets;
    public byte[] data;
    public int count;
    public HandleRecord frame;

    public final void clear()
    {
        offsets = null;
        data = null;
        frame = null;
    }
}
