package unnamed;

import java.util.Vector;

/**
 * Ring buffer over a Vector: head is the oldest slot and tail the next free one, so head equals
 * tail both when empty and when full.
 */
public final class CircularQueue {

    Vector items;
    int capacity;
    int head;
    int tail;
    public int size;

    /** Creates a circular queue */
    public CircularQueue(int size) {
        capacity = size;
        items = new Vector();
        items.setSize(size);
        this.size = 0;
        head = tail = 0;
    }

    /**
     * Inserts an object at the tail of the queue.
     * Increases the capacity of the queue if its full.
     */
    public final void enqueue(Object obj) {
        // Increase the capacity if we need to
        if (size == capacity) {
            // Double the capacity
            capacity = capacity == 0 ? 1 : capacity << 1;
            // Only reached when full, so head equals tail. Example: capacity 4, head and tail 2;
            // slots 2 and 3 move to 6 and 7, head becomes 6, and the new item lands in slot 2.
            items.setSize(capacity);

            // Copy elements at the head to the end of the extended queue
            if (tail != 0) {
                for (int i = tail; i < size; i++) {
                    items.setElementAt(items.elementAt(i), i + size);
                    items.setElementAt(null, i);
                }
                head = tail + size;
            }
            else {
                // With head at 0 the items already sit in order, so only tail moves.
                tail = size;
            }
        }
        items.setElementAt(obj, tail);

        // Shift tail to the next position
        tail = (tail + 1) % capacity;
        size++;
    }

    /**
     * Removes an object from the head of the queue.
     */
    public final Object dequeue() {
        // Returns null when empty, which looks the same as a stored null.
        if (size == 0) {
            return null;
        }
        Object obj = items.elementAt(head);
        items.setElementAt(null, head);
        if (size == 1) {
            head = tail = 0;
        }
        else {
            head = (head + 1) % capacity;
        }
        size--;
        return obj;
    }

    /**
     * Gets the index'th value in the queue, where
     * index ranges from 0 to n-1.
     */
    public final Object get(int index) {
        // No check against size; index must lie in 0 to size-1.
        return items.elementAt((head + index) % capacity);
    }

    /**
     * Sets the value at index index to that of param obj.
     */
    public final void set(int index, Object obj) {
        items.setElementAt(obj, (head + index) % capacity);
    }

    public final boolean remove(Object obj) {
        // Matches by equals in slot order, not queue order; only the first match is removed.
        int index = items.indexOf(obj);

        if (index < 0 || size == 0) return false;

        if (head == index) {
            items.setElementAt(null, head);
            if (size == 1) {
                head = tail = 0;
            }
            else {
                head = (head + 1) % capacity;
            }
        }
        else if (index < tail) {
            for (int i = index; i < tail; i++) {
                items.setElementAt(items.elementAt(i + 1), i);
            }
            tail--;
            items.setElementAt(null, tail);
        }
        else {
            for (int i = index - 1; i >= head; i--) {
                items.setElementAt(items.elementAt(i), i + 1);
            }
            items.setElementAt(null, head);
            head++;
        }
        size--;
        return true;
    }
}
