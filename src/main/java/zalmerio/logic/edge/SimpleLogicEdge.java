package zalmerio.logic.edge;

/**
 * A plain directed edge of the session graph between any two vertices: from the root to a
 * transaction paradigm, and from a transaction paradigm to each of its transactions. It has no
 * id, so two such edges are equal only when they are the same object.
 */
public class SimpleLogicEdge extends LogicEdge {

	static final long serialVersionUID = -4471903726551320548L;

	protected transient Object source;
	protected transient Object target;

	public SimpleLogicEdge(Object source, Object target) {
		super();
		this.source = source;
		this.target = target;
	}

	public Object getSource() {
		return source;
	}

	public Object getTarget() {
		return target;
	}

	public String toString() {
		return "(" + source + ")->(" + target + ")";
	}
}
