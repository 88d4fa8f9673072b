/*
 * Subclass of JGraph that adds no behaviour of its own: each constructor passes its model, layout
 * cache and marquee handler unchanged to the matching JGraph constructor, so instances act like a
 * plain JGraph.
 */
package zalmerio.logic.ui.graph;

import org.jgraph.JGraph;
import org.jgraph.graph.BasicMarqueeHandler;
import org.jgraph.graph.GraphLayoutCache;
import org.jgraph.graph.GraphModel;

public class LogicJGraph extends JGraph {

	private static final long serialVersionUID = 8652929867252665892L;
	
	public LogicJGraph() {
		super();
	}
	
	public LogicJGraph(GraphModel model) {
		super(model);
	}
	
	public LogicJGraph(GraphModel model, GraphLayoutCache view) {
		super(model, view);
	}
	
	public LogicJGraph(GraphModel model, BasicMarqueeHandler mh) {
		super(model, mh);
	}
	
	public LogicJGraph(GraphModel model, GraphLayoutCache view,
			BasicMarqueeHandler mh) {
		super(model, view, mh);
	}	

}
