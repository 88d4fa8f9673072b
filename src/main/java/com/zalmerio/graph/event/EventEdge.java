package com.zalmerio.graph.event;

/**
 * An edge of an event, between two of its consecutive nodes.
 */
public interface EventEdge extends EventEntity {
}
