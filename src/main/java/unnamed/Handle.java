/*
 * Registers each new object in the interpreter's shared heap table and records the slot it gets in
 * index. Subclasses pass a kind byte to the constructor, and it is stored in the slot's
 * RecordEntry. Free slots form a linked list through RecordEntry.next, starting at handleFreeHead,
 * and a null cell marks its end. Each claimed slot is pushed onto the list headed by
 * handleLists[0].
 */
package unnamed;

public class Handle {
    public short index;

    public Handle(byte kind) {
        // Flags the heap as changed before any slot bookkeeping is done.
        Interpreter.state.heap.dirty = true;
        HandleTable table = Interpreter.state.heap;
        int slot;
        if (this == null) {
            slot = 0;
        } else {
            int free = table.handleFreeHead;
            // A null cell at the free head means the free list is used up.
            if (table.handleCells[free] == null) {
                // No free entry left: grow the table by 64 slots and chain the new ones
                int newCapacity = table.handleCapacity + 64;
                RecordEntry[] entries = new RecordEntry[newCapacity];
                for (int i = table.handleCapacity - 2; i >= 0; i--) {
                    entries[i] = table.handleCells[i];
                }
                for (int i = table.handleCapacity - 1; i < newCapacity - 1; i++) {
                    entries[i] = new RecordEntry();
                    entries[i].next = i + 1;
                }
                // The null last cell becomes the new end of the free list.
                entries[newCapacity - 1] = null;
                table.handleCells = entries;
                Handle[] objects = new Handle[newCapacity];
                System.arraycopy(table.handles, 0, objects, 0, table.handleCapacity - 1);
                table.handles = objects;
                // Keeps the owner's reference pointing at the replacement array.
                table.owner.refs = table.handles;
                table.handleFreeHead = table.handleCapacity - 1;
                table.handleCapacity = newCapacity;
            }
            table.handleFreeHead = table.handleCells[table.handleFreeHead].next;
            table.handles[free] = this;
            table.handleCells[free].kind = kind;
            table.handleCells[free].mark = 0;
            // Pushes the claimed slot onto the front of list 0, with its mark and target cleared.
            table.handleCells[free].next = table.handleLists[0];
            table.handleCells[free].target = null;
            table.handleLists[0] = free;
            slot = free;
        }
        this.index = (short) slot;
    }
}
