package zalmerio.logic.edge;

/**
 * Plain directed edge between any two vertex objects, made by the edge factories of graphs that
 * only chain nodes (detected transactions, search transaction graphs).
 */
public class SimpleEdgeParadigm extends EdgeParadigm {

	private static final long serialVersionUID = 2617284119301158754L;

	protected Object source;
	protected Object target;

	public SimpleEdgeParadigm() {
	}

	public SimpleEdgeParadigm(Object source, Object target) {
		this.source = source;
		this.target = target;
	}

	@Override
	public Object getSource() {
		return source;
	}

	public void setSource(Object source) {
		this.source = source;
	}

	@Override
	public Object getTarget() {
		return target;
	}

	public void setTarget(Object target) {
		this.target = target;
	}
}
