package unnamed;

// An event source and the events it makes: an event is a copy of its source
// carrying the source's handlers, type and screen and the values of one occurrence.
public class Buffer extends Handle {
    public int type;
    public int screen;
    public int count;
    public int[] values;
    public int[] ids;
    public HandleRecord[] methods;
    public int size;
    public int pos;
    public byte[] argTypes;
    Buffer source;
    private boolean paused;
    CircularQueue held;

    public Buffer() {
        // Kind 11 with no argument types and no values.
        this((byte) 11, new byte[0], (byte) 10);
    }

    public Buffer(byte kind, byte[] argTypes, byte unused) {
        super(kind);
        this.argTypes = argTypes;
        this.values = new int[argTypes.length];
        this.screen = GameEngine.currentScreen;
    }

    /**
     * Copies the first size handler slots; the new slots start empty, and size is left to the
     * caller.
     */
    public final void grow(int more) {
        int[] newIds = new int[size + more];
        HandleRecord[] newMethods = new HandleRecord[size + more];
        for (int i = size - 1; i >= 0; i--) {
            newIds[i] = ids[i];
            newMethods[i] = methods[i];
        }
        ids = newIds;
        methods = newMethods;
    }

    // Makes an event of this source with the given values
    protected Buffer createReply(int[] args) {
        Buffer copy = new Buffer();
        copyState(copy, args);
        return copy;
    }

    protected final void copyState(Buffer copy, int[] args) {
        // Events share the source's handler arrays; grow replaces the source's arrays, so events
        // made before it keep the old ones.
        copy.ids = ids;
        copy.methods = methods;
        copy.size = size;
        copy.type = type;
        copy.screen = screen;
        copy.argTypes = argTypes;
        copy.source = this;
        // Not copied: start passes this.values itself here, so an event sees later changes to its
        // source's values.
        copy.values = args;
        copy.count = args.length;
    }

    // Fires an event; a paused source holds it until resume
    public void start() {
        Buffer event = createReply(values);
        if (paused) {
            // The queue is made only the first time a paused source fires.
            if (held == null) held = new CircularQueue(4);
            held.enqueue(event);
        } else {
            GameEngine.post(event);
        }
    }

    // Drops the events still waiting
    public final void stop() {
        GameEngine.takeEvents(this, false);
        if (held != null) while (held.dequeue() != null);
    }

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        // Cleared before draining, so an event fired while the queue drains is posted, not held.
        paused = false;
        Object event;
        while (held != null && (event = held.dequeue()) != null) GameEngine.post((Buffer) event);
    }

    // Delivers the waiting events now
    public final void flush() {
        // callFrame moves Interpreter.pc; it is restored after the nested calls so the caller's
        // place is kept.
        int pc = Interpreter.pc;
        GameEngine.takeEvents(this, true);
        Object event;
        while (held != null && (event = held.dequeue()) != null) SplashCanvas.instance.vm.callFrame((Buffer) event);
        Interpreter.pc = pc;
    }

    // Removes the handlers
    public final void reset() {
        size = 0;
        ids = null;
        methods = null;
    }

    public final void close() {
        stop();
        reset();
    }
}
