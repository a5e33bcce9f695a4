/*
 * Checks that ItemQueue returns items last in, first out, refuses null by returning false, and
 * gives null once empty.
 */
package com.valneria.apm.queue;

import org.junit.Test;

import static org.junit.Assert.*;

public class ItemQueueTest {
    @Test
    public void popsNewestFirstAndRefusesNull() {
        ItemQueue queue = new ItemQueue();
        QueueItem first = new QueueItem();
        QueueItem second = new QueueItem();
        assertTrue(queue.pushItem(first));
        assertTrue(queue.pushItem(second));
        assertFalse(queue.pushItem(null));
        assertSame(second, queue.popItem());
        assertSame(first, queue.popItem());
        assertNull(queue.popItem());
    }
}
