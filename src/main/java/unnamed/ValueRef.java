package unnamed;

public final class ValueRef extends Buffer {
    MultiTapInput layer;

    protected ValueRef(MultiTapInput layer) {
        super((byte) 12, new byte[]{48, 1, 1, 2},
                (byte) 10);
        super.type = 2;
        this.layer = layer;
    }

    protected final Buffer createReply(int[] model) {
        ValueRef copy = new ValueRef(this.layer);
        copyState(copy, model);
        count = 0;
        copy.layer = this.layer;
        this.layer.history.enqueue(copy);
        return copy;
    }
}
