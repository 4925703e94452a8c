package unnamed;

public final class ObjectValue extends Buffer {
    public MultiTapInput input;
    public Rect rect;

    public ObjectValue(MultiTapInput x) {
        super((byte) 13, new byte[]{48, 48, 48},
                (byte) 10);
        super.subtype = 1;
        this.input = x;
    }

    protected final Buffer saveSelfState(int[] model) {
        ObjectValue copy = new ObjectValue(this.input);
        copyState(copy, model);
        count = 0;
        copy.input = this.input;
        copy.rect = (Rect) Interpreter.state.refs[model[2]];
        this.input.buffers.add(copy);
        return copy;
    }
}
