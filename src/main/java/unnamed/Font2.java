package unnamed;

// The source of lifecycle events (1 pause, 2 resume, 3 stop)
public final class Font2 extends Buffer {
    public Font2() {
        super((byte) 14, new byte[]{1}, (byte) 10);
    }
}
