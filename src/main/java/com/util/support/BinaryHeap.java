package com.util.support;

import java.util.ArrayList;

/** Simple implementation of a binary heap */
public class BinaryHeap {
    /**
     * Construct the binary heap 
     */
    public BinaryHeap() {
        // Slot 0 is a scratch sentinel, so items live at 1..size and the children of i are 2i and
        // 2i+1.
        array = new ArrayList<Comparable>();
        array.add(null);
    }

    /**
     * Insert into the priority queue
     * Duplicates are allowed
     * 
     * @param x
     *            the item to insert
     */
    public void insert(Comparable x) {
        if (array.size() == size + 1) {
            array.add(null);
        }
        size++;
        int hole = size;
        // With x in slot 0, sift-up stops at the root without a bounds check, because x never
        // compares less than itself.
        array.set(0, x);

        // Moves each larger parent down into the hole; for example, hole 5 checks parent 2, then
        // parent 1.
        for (; x.compareTo(array.get(hole / 2)) < 0; hole /= 2) {
            array.set(hole, array.get(hole / 2));
        }
        array.set(hole, x);
    }

    /**
     * @return true if empty; 
     *         false otherwise
     */
    public boolean isEmpty() {
        return (size == 0);
    }

    /**
     * Remove the smallest item 
     * 
     * @return the smallest item, or null if empty
     */
    public Object deleteMin() {
        Object min = null;
        if (isEmpty()) {
            min = null;
        } else {
            min = array.get(1);
            // The last item moves to the root and then sinks back into heap order.
            array.set(1, array.get(size));
            array.set(size, null);
            size--;
            percolateDown(1);
        }
        return min;
    }

    /**
     * Move the item at the given index down until the heap order holds.
     * 
     * @param hole
     *            the index at which the percolate begins.
     */
    private void percolateDown(int hole) {
        int child;
        Object tmp = array.get(hole);

        for (; hole * 2 <= size; hole = child) {
            child = hole * 2;
            // Picks the smaller child; child == size means there is no right child.
            if (child != size
                    && ((Comparable) array.get(child + 1)).compareTo(array
                            .get(child)) < 0) {
                child++;
            }
            if (((Comparable) array.get(child)).compareTo(tmp) < 0) {
                array.set(hole, array.get(child));
            } else {
                break;
            }
        }
        array.set(hole, tmp);
    }

    private ArrayList array;
    private int size = 0;
}
