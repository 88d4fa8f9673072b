/*
 * Builds graph aggregation functions by reflection from the class key of a
 * GraphStructureAggregation and caches them in a static map keyed by class name. On the first
 * request for a key, the instance just created is both stored and returned. Later requests build a
 * fresh object from the stored instance's class. Either way the result is reset and given the
 * request's params. The typed getters only cast that result.
 * getLogicalAggregateFunctionByAggregatedNode works out the class key from a search-result node,
 * falling back to a default from GraphStructuresManager.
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
 * Creates graph aggregation functions from a class name and keeps one instance per class key as a
 * template; each lookup gets a new instance of that class.
 */
public class GraphAggregationFunctionsFactory {

	private static final Logger log = Logger.getLogger(GraphAggregationFunctionsFactory.class);

	/**
	 * Key is a fully qualified class name; value is the first instance made for it.
	 */
	private static final Map<String, GraphAggregationFunction> classKeyToInstance = new ConcurrentHashMap<>();

	/**
	 * A null aggregation gives null, and an empty or null class key throws. Each call returns its
	 * own reset instance with the given params, so callers of the same class do not share params.
	 */
	public static <AggKeyType> GraphAggregationFunction getGraphAggregationFunction(GraphStructureAggregation aggregation) throws Exception {

		GraphAggregationFunction result = null;

		if (aggregation != null){

			String classKey = aggregation.getClassKey();
			if(classKey == null || classKey.isEmpty()){
				String err = "Could not create graph aggregation function: class key was not supplied";
				log.error(err);
				throw new Exception(err);
			}

			Object instance;

			// The lock covers only the get, so two threads that miss at once both create an
			// instance, and the later put replaces the earlier one.
			synchronized (classKeyToInstance) {
				instance = classKeyToInstance.get(classKey);
			}
			if (instance != null) {
				// Needs a no-argument constructor that can be reached from here; otherwise the
				// reflective call throws.
				instance = instance.getClass().getDeclaredConstructor().newInstance();
			}

			if (instance == null) {

				// An unknown class name throws ClassNotFoundException, which reaches the caller.
				Class funcClass = Class.forName(classKey);

				instance = funcClass.getDeclaredConstructor().newInstance();

				synchronized (classKeyToInstance) {
					classKeyToInstance.put(classKey, (GraphAggregationFunction) instance);
				}
			}

			// Only these three function families are accepted. The instance was already stored
			// above, so a class of any other type stays cached and fails here on every call.
			if (instance instanceof GraphNodeLogicalAggregationFunction) {
				result = (GraphNodeLogicalAggregationFunction) instance;
			} else if (instance instanceof GraphNodeVisualAggregationFunction) {
				result = (GraphNodeVisualAggregationFunction) instance;
			} else if (instance instanceof GraphEdgeVisualAggregationFunction) {
				result = (GraphEdgeVisualAggregationFunction) instance;
			} else{
				String err = "Could not create graph aggregation function: Class key is not a subclass of GraphAggregationFunction";
				log.error(err);
				throw new Exception(err);
			}

			// reset the instance's values before applying the params
			result.reset();

			result.setParams(aggregation.getParams());
		}

		return result;
	}

	public static GraphNodeVisualAggregationFunction getGraphNodeVisualAggregationFunction(GraphStructureAggregation aggregation) throws Exception {
		// A key naming a different family throws ClassCastException; a null aggregation passes
		// through as null.
		return (GraphNodeVisualAggregationFunction) GraphAggregationFunctionsFactory.getGraphAggregationFunction(aggregation);
	}

	public static <AggKeyType> GraphNodeLogicalAggregationFunction<AggKeyType> getGraphNodeLogicalAggregationFunction(GraphStructureAggregation aggregation) throws Exception {
		return (GraphNodeLogicalAggregationFunction) GraphAggregationFunctionsFactory.getGraphAggregationFunction(aggregation);
	}

	public static GraphEdgeVisualAggregationFunction getGraphEdgeVisualAggregationFunction(GraphStructureAggregation aggregation) throws Exception {
		return (GraphEdgeVisualAggregationFunction) GraphAggregationFunctionsFactory.getGraphAggregationFunction(aggregation);
	}

	public static <AggKeyType> GraphNodeLogicalAggregationFunction<AggKeyType> getLogicalAggregateFunctionByAggregatedNode(SearchResultGraphNode searchResultGraphNode, String logType) {
		GraphData nodeData = searchResultGraphNode.getData();

		// The logType argument is used only when the node has no aggregation class.
		String aggregatedClass = nodeData.getAggregationInfo().getAggregationClass();

		if (aggregatedClass == null) {
			GraphStructureAggregation logicalNodeAggregation = GraphStructuresManager.getInstance().
					getDefaultNodeLogicalAggregation(logType, searchResultGraphNode.getType());
			aggregatedClass = logicalNodeAggregation.getClassKey();
		}

		// The request carries only the class key, so setParams receives whatever params a new
		// GraphStructureAggregation holds.
		GraphStructureAggregation supportedAggregation = new GraphStructureAggregation();
		supportedAggregation.setClassKey(aggregatedClass);

		GraphNodeLogicalAggregationFunction<AggKeyType> graphNodeLogicalAggregationFunctionInstance = null;

		try {
			graphNodeLogicalAggregationFunctionInstance = GraphAggregationFunctionsFactory.getGraphNodeLogicalAggregationFunction(supportedAggregation);
		} catch (Exception e) {
			// Creation failures are logged and the method returns null instead of throwing.
			log.error(e.getMessage(), e);
		}

		return graphNodeLogicalAggregationFunctionInstance;
	}
}
