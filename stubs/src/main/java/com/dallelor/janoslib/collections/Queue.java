// Stand-in for the maker's JANOS library class com.dallelor.janoslib.collections.Queue.
package com.dallelor.janoslib.collections;

import java.util.Vector;

// a FIFO: enqueue at the tail, dequeue from the head
public class Queue<T> extends Vector<T> {
    private int _index;

    public void enqueue(T item) {
        addElement(item);
    }

    public synchronized T dequeue() {
        T item = remove(0);
        _index++;
        return item;
    }

    public synchronized T peek() {
        return isEmpty() ? null : elementAt(0);
    }

    // how many items were dequeued since the last reset
    public int getIndex() {
        return _index;
    }

    public void reset() {
        _index = 0;
    }
}
