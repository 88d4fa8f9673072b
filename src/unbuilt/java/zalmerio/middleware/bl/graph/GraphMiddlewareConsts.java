/*
 * Holds one shared string constant, GRAPH_KEY, whose value is graphKey.
 */
package zalmerio.middleware.bl.graph;

public class GraphMiddlewareConsts {
	
	public static final String GRAPH_KEY = "graphKey";
}
