package unnamed;

public final class ObjectValue extends Buffer {
    public MultiTapInput input;
    public Rect rect;

    public ObjectValue(MultiTapInput x) {
        super((byte) 13, new byte[]{48, 48, 48},
                (byte) 10);
        super.type = 1;
        this.input = x;
    }

    protected final Buffer createReply(int[] model) {
        ObjectValue copy = new ObjectValue(this.input);
        copyState(copy, model);
        count = 0;
        copy.input = this.input;
        copy.rect = (Rect) Interpreter.state.refs[model[2]];
        this.input.history.enqueue(copy);
        return copy;
    }

    // A repaint request for the rectangle rect of the layer
    public final void start() {
        values = new int[]{input.index, input.buffer.index, rect.index};
        super.start();
    }
}
