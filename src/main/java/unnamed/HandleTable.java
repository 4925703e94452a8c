/*
 * Keeps the VM heap in three parallel tables (int arrays, Handle references and plain objects),
 * each a RecordEntry cell array plus a content array indexed by the same handle. Allocation pops a
 * cell from a free chain threaded through RecordEntry.next. When that chain reaches its null last
 * cell, both arrays grow by 64 and the new content array is republished on owner. The cell is then
 * pushed onto a live list headed at index 0 of the lists array. markArray and markObject set mark
 * to -1 and recurse through fields or children, also marking the handle cell named by a cell's
 * target.
 */
package unnamed;

// Heap tables: int-array cells with their int[] contents (plus free lists
// by array length), handle cells with their Handle slots, and object cells
// with their Object values. Handles start at index 1 (0 = null); free cells
// are chained through RecordEntry.next.
public final class HandleTable {

    public BytecodeVm owner;

    // ---- int-array cells ----
    public RecordEntry[] arrayCells;
    public int[][] intArrays;      // slot i = int[] contents of array handle i
    private int arrayCapacity;     // arrayCells.length
    public int arrayFreeHead;      // free-cell list head
    public int[] arrayLists;       // [0] = head of the live list

    // ---- handle cells ----
    public RecordEntry[] handleCells;
    public Handle[] handles;
    public int handleCapacity;     // handleCells.length
    public int handleFreeHead;     // free-cell list head
    public int[] handleLists;

    // ---- object cells ----
    public RecordEntry[] objectCells;
    public Object[] objects;       // slot i = value of object handle i
    private int objectCapacity;    // objectCells.length
    public int objectFreeHead;     // free-cell list head
    public int[] objectLists;      // [0] = head of the live list

    public int[] freeBySize;       // free int-array cells by length 0..32
    public short epoch = 0;
    public boolean dirty = false;  // set on every allocation

    HandleTable(int allocator, int owner, int vm) {
        int i;
        // int-array cells
        arrayCapacity = 64;
        arrayFreeHead = 1;
        arrayCells = new RecordEntry[arrayCapacity];
        // Chains cells 0..62 so the free list runs 1, 2, ... 63; the last cell stays null, and the
        // head landing on it is what triggers growth.
        for (i = arrayCapacity - 2; i >= 0; i--) { arrayCells[i] = new RecordEntry(); arrayCells[i].next = i + 1; }
        // Cell 0 is the null handle; marking it as already reached makes markArray(0) return at
        // once.
        arrayCells[0].mark = (short) -1;                       // reserved null handle
        arrayCells[arrayCapacity - 1] = null;
        // int arrays (free lists by length 0..32)
        intArrays = new int[arrayCapacity][];
        freeBySize = new int[33];
        // A head of 0 means no freed array of that length is waiting.
        for (i = 32; i >= 0; i--) freeBySize[i] = 0;
        arrayLists = new int[32];
        // handle cells
        handleCapacity = 64;
        handleFreeHead = 1;
        handleCells = new RecordEntry[64];
        for (i = handleCapacity - 2; i >= 0; i--) { handleCells[i] = new RecordEntry(); handleCells[i].next = i + 1; }
        handleCells[handleCapacity - 1] = null;
        handles = new Handle[handleCapacity];
        handleLists = new int[32];
        // object cells
        objectCapacity = 64;
        objectFreeHead = 1;
        objectCells = new RecordEntry[64];
        for (i = objectCapacity - 2; i >= 0; i--) { objectCells[i] = new RecordEntry(); objectCells[i].next = i + 1; }
        objectCells[objectCapacity - 1] = null;
        // object slots
        objects = new Object[objectCapacity];
        objectLists = new int[32];
    }

    // ---- int arrays (handle type) ----

    final int allocIntArray(byte classId, int sizeClass) {
        dirty = true;
        int slot, k;
        // Lengths above 32 have no free list and always get a fresh array; a reused cell comes off
        // the list for its exact length, which is chained through next.
        if (sizeClass <= 32 && freeBySize[sizeClass] != 0) {
            slot = freeBySize[sizeClass];
            freeBySize[sizeClass] = arrayCells[slot].next;
            for (k = sizeClass - 1; k >= 0; k--) intArrays[slot][k] = 0;   // reuse: zero
        } else {
            // A free head on the null last cell means the table is full: at capacity 64 the new
            // table has 128 cells, 63..126 are fresh and chained, 127 is the new null end and the
            // head becomes 63.
            if (arrayCells[arrayFreeHead] == null) {
                RecordEntry[] bigger = new RecordEntry[arrayCapacity + 64];
                int i;
                // Index capacity-1 is the old null end, so only 0..capacity-2 hold cells worth
                // copying.
                for (i = arrayCapacity - 2; i >= 0; i--) bigger[i] = arrayCells[i];
                for (i = arrayCapacity - 1; i < bigger.length - 1; i++) {
                    bigger[i] = new RecordEntry(); bigger[i].next = i + 1;
                }
                bigger[bigger.length - 1] = null;
                arrayCells = bigger;
                int[][] grown = new int[arrayCapacity + 64][];
                System.arraycopy(intArrays, 0, grown, 0, arrayCapacity - 1);
                intArrays = grown;
                // The owner keeps its own reference to the content array, so it must be pointed at
                // the grown one or it would index the old array.
                owner.intArrays = intArrays;
                arrayFreeHead = arrayCapacity - 1;
                arrayCapacity += 64;
            }
            slot = arrayFreeHead;
            intArrays[slot] = new int[sizeClass];                        // fresh: zeroed
            arrayFreeHead = arrayCells[arrayFreeHead].next;
        }
        // kind is read back through & 255 to pick the class descriptor, and mark 0 means not yet
        // reached by the next marking pass.
        arrayCells[slot].kind = classId;
        arrayCells[slot].mark = 0;
        arrayCells[slot].next = arrayLists[0];                         // push onto the live list
        arrayCells[slot].target = null;
        arrayLists[0] = slot;
        return slot;
    }

    public final void markArray(int slot) {
        // Returning on an already reached cell stops the recursion on cycles and shared
        // references.
        if (arrayCells[slot].mark == (short) -1) return;
        arrayCells[slot].mark = (short) -1;
        // A bound Handle's cell is marked directly, without recursing into it.
        if (arrayCells[slot].target != null) handleCells[arrayCells[slot].target.index].mark = (short) -1;
        DataHolder h = owner.classes[arrayCells[slot].kind & 255];
        for (int k = h.fieldCount; k != 0; k--) {              // fields live at 1..fieldCount, type of field k at k - 1
            // Zero is the null handle for every field type, so it is skipped.
            if (intArrays[slot][k] == 0) continue;
            // Fields of type 16 hold array handles, 64 object handles and 48 indices into handles;
            // fields of any other type are not followed.
            if (h.fieldTypes[k - 1] == 16)
                markArray(intArrays[slot][k]);
            else if (h.fieldTypes[k - 1] == 64)
                markObject(intArrays[slot][k]);
            else if (h.fieldTypes[k - 1] == 48)
                Interpreter.mark(handles[intArrays[slot][k]]);
        }
    }

    // ---- object handles ----

    public final int allocObject(byte classIdx, Object value) {
        // A null value yields the null handle 0 without touching the tables or the dirty flag.
        if (value == null) return 0;
        dirty = true;
        // Reading obj before growth still works: when its cell is null it is the old last index,
        // which is exactly where the grown free chain starts.
        int obj = objectFreeHead;
        if (objectCells[obj] == null) {
            RecordEntry[] bigger = new RecordEntry[objectCapacity + 64];
            int i;
            for (i = objectCapacity - 2; i >= 0; i--) bigger[i] = objectCells[i];
            for (i = objectCapacity - 1; i < bigger.length - 1; i++) {
                bigger[i] = new RecordEntry(); bigger[i].next = i + 1;
            }
            bigger[bigger.length - 1] = null;
            objectCells = bigger;
            Object[] grown = new Object[objectCapacity + 64];
            System.arraycopy(objects, 0, grown, 0, objectCapacity - 1);
            objects = grown;
            owner.objects = objects;
            objectFreeHead = objectCapacity - 1;
            objectCapacity += 64;
        }
        objectFreeHead = objectCells[objectFreeHead].next;
        objects[obj] = value;
        objectCells[obj].kind = classIdx;
        objectCells[obj].mark = 0;
        objectCells[obj].next = objectLists[0];
        objectCells[obj].target = null;
        objectLists[0] = obj;
        return obj;
    }

    public final void markObject(int obj) {
        if (objectCells[obj].mark == (short) -1) return;
        objectCells[obj].mark = (short) -1;
        if (objectCells[obj].target != null) handleCells[objectCells[obj].target.index].mark = (short) -1;
        TypeRef tr = owner.typeInfos[objectCells[obj].kind & 255];
        // Objects with more than one dimension hold object handles of their sub-arrays.
        // One-dimensional kinds 16 and 48 hold array handles or handle indices, and other kinds
        // hold nothing to follow.
        if (tr.dims > 1) {
            int[] children = (int[]) objects[obj];
            int k;
            for (k = children.length - 1; k >= 0; k--) markObject(children[k]);
        } else if (tr.kind == 16) {
            int[] children = (int[]) objects[obj];
            int k;
            for (k = children.length - 1; k >= 0; k--) markArray(children[k]);
        } else if (tr.kind == 48) {
            int[] children = (int[]) objects[obj];
            int k;
            for (k = children.length - 1; k >= 0; k--) Interpreter.mark(handles[children[k]]);
        }
    }
}
