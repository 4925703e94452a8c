package unnamed;

public final class ValueRef extends Buffer {
    MultiTapInput input;

    protected ValueRef(MultiTapInput x) {
        super((byte) 12, new byte[]{48, 1, 1, 2},
                (byte) 10);
        super.type = 2;
        this.input = x;
    }

    protected final Buffer createReply(int[] model) {
        ValueRef copy = new ValueRef(this.input);
        copyState(copy, model);
        count = 0;
        copy.input = this.input;
        this.input.history.enqueue(copy);
        return copy;
    }
}
