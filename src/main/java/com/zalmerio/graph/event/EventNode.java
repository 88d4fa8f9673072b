package com.zalmerio.graph.event;

/**
 * A node of an event.
 */
public interface EventNode extends EventEntity {
}
