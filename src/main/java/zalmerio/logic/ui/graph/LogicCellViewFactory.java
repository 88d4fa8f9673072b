/*
 * Chooses the view object JGraph uses to draw each cell of a model. Ports get the default port
 * view. A DefaultEdge gets a LogicEdgeView. A vertex whose DefaultGraphCell holds a
 * RuntimeInstance or ModelParadigm gets a LogicVertexView. Any other cell falls back to the
 * default view from DefaultCellViewFactory.
 */
package zalmerio.logic.ui.graph;

import org.jgraph.graph.CellView;
import org.jgraph.graph.DefaultCellViewFactory;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.EdgeView;
import org.jgraph.graph.GraphModel;
import org.jgraph.graph.VertexView;

import zalmerio.logic.common.ModelParadigm;
import zalmerio.logic.common.RuntimeInstance;

public class LogicCellViewFactory extends DefaultCellViewFactory {

	static final long serialVersionUID = 8398315311494005633L;


	@Override
	public CellView createView(GraphModel model, Object cell) {
		CellView view = null;

		// Create View
		if (model.isPort(cell))
			view = createPortView(cell);
		else if (model.isEdge(cell))
			view = createEdgeView(cell);
		else
			view = createVertexView(cell);

		return view;
	}

	@Override
	protected VertexView createVertexView(Object cell) {

		if (cell instanceof DefaultGraphCell) {
			DefaultGraphCell graphCell = (DefaultGraphCell) cell;
			Object userObject = graphCell.getUserObject();
			if (userObject instanceof RuntimeInstance || userObject instanceof ModelParadigm)
				return new LogicVertexView(cell);
		}

		return super.createVertexView(cell);
	}

	@Override
	protected EdgeView createEdgeView(Object cell) {

		if (cell instanceof DefaultEdge) {
			DefaultEdge graphCell = (DefaultEdge) cell;
			Object userObject = graphCell.getUserObject();
			
			// Every DefaultEdge gets the custom view whatever its user object is; LogicEdgeView
			// itself decides what to draw from that object.
			return new LogicEdgeView(cell);
		}

		return super.createEdgeView(cell);
	}
	
}
