/*
 * Buffer of kind 12 tied to a layer; createReply copies a model's state into a new instance,
 * resets this one's count and queues the copy on the layer's history.
 */
package unnamed;

public final class ValueRef extends Buffer {
    MultiTapInput owner;

    protected ValueRef(MultiTapInput layer) {
        super((byte) 12, new byte[]{48, 1, 1, 2},
                (byte) 10);
        super.type = 2;
        this.owner = layer;
    }

    protected final Buffer createReply(int[] model) {
        ValueRef copy = new ValueRef(this.owner);
        copyState(copy, model);
        count = 0;
        copy.owner = this.owner;
        this.owner.history.enqueue(copy);
        return copy;
    }
}
