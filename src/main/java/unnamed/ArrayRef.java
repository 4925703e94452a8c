/*
 * Boxes a typed reference handle so the interpreter can compare it, cast it back to its handle,
 * and reuse one box per heap cell through resolve.
 */
package unnamed;

// Handle boxing a reference of register kind 16, 48 or 64 (op 78)
public final class ArrayRef extends Handle {
    public byte kind;
    public byte type;
    public int handle;

    public ArrayRef(byte kind, byte type, int handle) {
        super((byte) 0);
        this.kind = kind;
        this.type = type;
        this.handle = handle;
    }

    public static boolean isSameRef(ArrayRef a, ArrayRef b) {
        if (a == null || b == null) return a == b;
        // Type is ignored, so boxes of one handle under different types compare equal.
        return a.kind == b.kind && a.handle == b.handle;
    }

    // Unboxing cast: the boxed reference when it is of kind and assignable to type
    public static int castCode(byte kind, byte type, ArrayRef ref) {
        // A null box unboxes to handle 0.
        if (ref == null) return 0;
        BytecodeVm vm = Interpreter.state;
        // Kind must match exactly; a differing type must pass the check for that kind.
        if (ref.kind != kind || ref.type != type
                && !(kind == 16 ? vm.isSubtype(ref.type, type)
                : kind == 48 ? Interpreter.isCompatible(ref.type, type) : vm.isCastable(ref.type, type))) {
            throw new ClassCastException();
        }
        return ref.handle;
    }

    public static ArrayRef resolve(byte kind, byte type, Handle h) {
        if (type == 0) return (ArrayRef) h;
        RecordEntry entry = Interpreter.state.heap.handleCells[h.index];
        // Created lazily; later calls for this cell return this box, keeping its first kind and
        // type.
        if (entry.target == null) entry.target = new ArrayRef(kind, type, h.index);
        return entry.target;
    }
}
