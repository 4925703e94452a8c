/*
 * Buffer of kind 13 that carries a layer, the layer's buffer and a target Rect. createReply clones
 * it from a model array, resolving model[2] through the interpreter's refs, and queues the clone
 * on the layer's history.
 */
package unnamed;

public final class ObjectValue extends Buffer {
    public MultiTapInput owner;
    public Rect target;

    public ObjectValue(MultiTapInput layer) {
        super((byte) 13, new byte[]{48, 48, 48},
                (byte) 10);
        super.type = 1;
        this.owner = layer;
    }

    protected final Buffer createReply(int[] model) {
        ObjectValue copy = new ObjectValue(this.owner);
        copyState(copy, model);
        // Resets this instance's count once its state has been copied into the clone.
        count = 0;
        copy.owner = this.owner;
        copy.target = (Rect) Interpreter.state.refs[model[2]];
        this.owner.history.enqueue(copy);
        return copy;
    }

    // A repaint request for the rectangle target of the layer
    public final void start() {
        values = new int[]{owner.index, owner.buffer.index, target.index};
        super.start();
    }
}
