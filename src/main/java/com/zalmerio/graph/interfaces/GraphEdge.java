package com.zalmerio.graph.interfaces;

/**
 * An edge of a graph; the tree of nodes says what it connects, its id is the key of the child it
 * leads to.
 */
public interface GraphEdge extends GraphEntity {
}
