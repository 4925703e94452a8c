package unnamed;

public class Handle {
    public short index;

    public Handle(byte kind) {
        Context.current.handles.dirty = true;
        HandleTable table = Context.current.handles;
        int slot;
        if (this == null) {
            slot = 0;
        } else {
            int free = table.freeHead;
            if (table.entries[free] == null) {
                // No free entry left: grow the table by 64 slots and chain the new ones
                int newCapacity = table.capacity + 64;
                HandleEntry[] entries = new HandleEntry[newCapacity];
                for (int i = table.capacity - 2; i >= 0; i--) {
                    entries[i] = table.entries[i];
                }
                for (int i = table.capacity - 1; i < newCapacity - 1; i++) {
                    entries[i] = new HandleEntry();
                    entries[i].next = i + 1;
                }
                entries[newCapacity - 1] = null;
                table.entries = entries;
                Handle[] objects = new Handle[newCapacity];
                System.arraycopy(table.objects, 0, objects, 0, table.capacity - 1);
                table.objects = objects;
                table.registry.handles = table.objects;
                table.freeHead = table.capacity - 1;
                table.capacity = newCapacity;
            }
            table.freeHead = table.entries[table.freeHead].next;
            table.objects[free] = this;
            table.entries[free].kind = kind;
            table.entries[free].state = 0;
            table.entries[free].next = table.listHeads[0];
            table.entries[free].data = null;
            table.listHeads[0] = free;
            slot = free;
        }
        this.index = (short) slot;
    }
}
