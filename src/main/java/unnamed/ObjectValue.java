package unnamed;

public final class ObjectValue extends Buffer {
    public MultiTapInput layer;
    public Rect rect;

    public ObjectValue(MultiTapInput layer) {
        super((byte) 13, new byte[]{48, 48, 48},
                (byte) 10);
        super.type = 1;
        this.layer = layer;
    }

    protected final Buffer createReply(int[] model) {
        ObjectValue copy = new ObjectValue(this.layer);
        copyState(copy, model);
        count = 0;
        copy.layer = this.layer;
        copy.rect = (Rect) Interpreter.state.refs[model[2]];
        this.layer.history.enqueue(copy);
        return copy;
    }

    // A repaint request for the rectangle rect of the layer
    public final void start() {
        values = new int[]{layer.index, layer.buffer.index, rect.index};
        super.start();
    }
}
