package zalmerio.logic.rules;

import zalmerio.logic.edge.NodeLogicEdge;

/**
 * <p>Title: EdgeRule</p>
 *
 * <p>Description:
 * represents a model rule that is executed on an edge of a routine during session
 * </p>
 *
 */
public interface EdgeRule extends Rule {
	/**
	 * Runs this rule against a single edge of a routine.
	 */
	public void execute(NodeLogicEdge edge);
}
