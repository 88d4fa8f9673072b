/*
 * Abstract base for aggregation functions that assign visual clusters to the nodes carried in a
 * request, changing them in place.
 */
package zalmerio.eye.graph.aggregation.impl.nodes.visual;

import zalmerio.eye.graph.aggregation.GraphAggregationFunction;
import zalmerio.eye.graph.aggregation.GraphNodeVisualAggregateRequest;

public abstract class GraphNodeVisualAggregationFunction extends GraphAggregationFunction {

    public abstract void cluster(GraphNodeVisualAggregateRequest request);
}
