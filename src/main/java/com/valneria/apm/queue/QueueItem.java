package com.valneria.apm.queue;

/**
 * An item of work held by ItemQueue.
 */
public class QueueItem {
}
