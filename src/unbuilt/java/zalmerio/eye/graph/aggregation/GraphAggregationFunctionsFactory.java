/*
 * Turns a GraphStructureAggregation's class key into an aggregation function by reflection, and
 * caches the first instance built for each key in a static map. The typed getters are casts over
 * the generic lookup. The by-node lookup takes its class key from the node's stored aggregation
 * info, or from the default logical aggregation for the log type and node type.
 */
package zalmerio.eye.graph.aggregation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import zalmerio.eye.graph.aggregation.impl.edges.visual.GraphEdgeVisualAggregationFunction;
import zalmerio.eye.graph.aggregation.impl.nodes.logical.GraphNodeLogicalAggregationFunction;
import zalmerio.eye.graph.aggregation.impl.nodes.visual.GraphNodeVisualAggregationFunction;
import zalmerio.eye.graph.pojos.GraphData;
import zalmerio.eye.graph.pojos.aggregation.GraphStructureAggregation;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphNode;
import zalmerio.eye.site.widgets.data.handler.graph.GraphStructuresManager;

/**
 * Keeps one instance per class key as a template. Each lookup returns a new instance of that
 * class, which is reset and given the lookup's params.
 */
public class GraphAggregationFunctionsFactory {

    private static final Logger log = Logger.getLogger(GraphAggregationFunctionsFactory.class);

    private static final Map<String, GraphAggregationFunction> classKeyToInstance = new ConcurrentHashMap<String, GraphAggregationFunction>();

    /**
     * A null aggregation gives null. A missing class key, a class that cannot be loaded or built,
     * or a subclass outside the three accepted kinds throws.
     */
    @SuppressWarnings("unchecked")
    public static <AggKeyType> GraphAggregationFunction getGraphAggregationFunction(GraphStructureAggregation aggregation) throws Exception {
        GraphAggregationFunction result = null;
        if (aggregation != null) {
            String classKey = aggregation.getClassKey();
            if ((classKey == null) || classKey.isEmpty()) {
                String err = "Could not create graph aggregation function: class key was not supplied";
                log.error(err);
                throw new Exception(err);
            }
            Object instance;
            synchronized (classKeyToInstance) {
                instance = classKeyToInstance.get(classKey);
            }
            // Copying a cached entry needs the class's no-argument constructor to be accessible.
            if (instance != null) {
                instance = instance.getClass().newInstance();
            }
            // On a first miss, the new instance is both stored and returned. Two threads missing
            // at once each store one, and only the class of the stored instance is reused later.
            if (instance == null) {
                Class funcClass = Class.forName(classKey);
                instance = funcClass.newInstance();
                synchronized (classKeyToInstance) {
                    classKeyToInstance.put(classKey, (GraphAggregationFunction)instance);
                }
            }
            if (instance instanceof GraphNodeLogicalAggregationFunction) {
                result = (GraphNodeLogicalAggregationFunction)instance;
            } else if (instance instanceof GraphNodeVisualAggregationFunction) {
                result = (GraphNodeVisualAggregationFunction)instance;
            } else if (instance instanceof GraphEdgeVisualAggregationFunction) {
                result = (GraphEdgeVisualAggregationFunction)instance;
            } else {
                String err = "Could not create graph aggregation function: Class key is not a subclass of GraphAggregationFunction";
                log.error(err);
                throw new Exception(err);
            }
            // Each caller gets its own instance, so params set here are not shared between callers.
            result.reset();
            // If getParams gives null, params ends up null, and getParamOrDefault then returns
            // each default.
            result.setParams(aggregation.getParams());
        }
        return result;
    }

    /**
     * Each typed getter throws ClassCastException when the key names another kind of function.
     */
    public static GraphNodeVisualAggregationFunction getGraphNodeVisualAggregationFunction(GraphStructureAggregation aggregation) throws Exception {
        return (GraphNodeVisualAggregationFunction)getGraphAggregationFunction(aggregation);
    }

    @SuppressWarnings("unchecked")
    public static <AggKeyType> GraphNodeLogicalAggregationFunction<AggKeyType> getGraphNodeLogicalAggregationFunction(GraphStructureAggregation aggregation) throws Exception {
        return (GraphNodeLogicalAggregationFunction)getGraphAggregationFunction(aggregation);
    }

    public static GraphEdgeVisualAggregationFunction getGraphEdgeVisualAggregationFunction(GraphStructureAggregation aggregation) throws Exception {
        return (GraphEdgeVisualAggregationFunction)getGraphAggregationFunction(aggregation);
    }

    /**
     * Requires node data with non-null aggregation info. Unlike the other lookups, failures are
     * logged and give null instead of throwing.
     */
    @SuppressWarnings("unchecked")
    public static <AggKeyType> GraphNodeLogicalAggregationFunction<AggKeyType> getLogicalAggregateFunctionByAggregatedNode(SearchResultGraphNode searchResultGraphNode, String logType) {
        GraphData nodeData = searchResultGraphNode.getData();
        String aggregatedClass = nodeData.getAggregationInfo().getAggregationClass();
        // No class is recorded on the node, for example when its info was built with the
        // no-argument constructor.
        if (aggregatedClass == null) {
            GraphStructureAggregation logicalNodeAggregation = GraphStructuresManager.getInstance().getDefaultNodeLogicalAggregation(logType, searchResultGraphNode.getType());
            aggregatedClass = logicalNodeAggregation.getClassKey();
        }
        // Only the class key is set, so the function gets this new aggregation's params, not those
        // of the node's original aggregation.
        GraphStructureAggregation supportedAggregation = new GraphStructureAggregation();
        supportedAggregation.setClassKey(aggregatedClass);
        GraphNodeLogicalAggregationFunction<AggKeyType> graphNodeLogicalAggregationFunctionInstance = null;
        try {
            graphNodeLogicalAggregationFunctionInstance = getGraphNodeLogicalAggregationFunction(supportedAggregation);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return graphNodeLogicalAggregationFunctionInstance;
    }
}
