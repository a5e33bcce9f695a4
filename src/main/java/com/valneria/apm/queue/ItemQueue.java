/*
 * Keeps items in a deque guarded by the instance lock so that concurrent pushes and pops stay
 * consistent.
 */
package com.valneria.apm.queue;

import java.util.Deque;
import java.util.LinkedList;

public class ItemQueue {
    private Deque<QueueItem> items = new LinkedList<>();

    public QueueItem popItem() {
        synchronized (this) {
            if (!items.isEmpty()) {
                // Removes from the tail that add appends to, so the newest item comes out first.
                return items.removeLast();
            }
        }
        return null;
    }

    public boolean pushItem(QueueItem element) {
        synchronized (this) {
            if (element != null) {
                items.add(element);
                return true;
            }
        }
        return false;
    }
}
