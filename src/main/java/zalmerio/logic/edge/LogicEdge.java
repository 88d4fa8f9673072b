package zalmerio.logic.edge;

import java.io.Serializable;

import org._3pq.jgrapht.Edge;

import zalmerio.logic.common.RuntimeInstance;

/**
 * Relation between nodes in trees
 * 
 */
public class LogicEdge extends RuntimeInstance implements Edge, Serializable

{
	/** serial id */
	static final long serialVersionUID = 6937403717401063432L;

	/** Entity type */
	public static final String EDGE_ENTITY_TYPE = "Edge";

	/**
	 * Defaults to 1.
	 */
	protected int edgeCount = 1;

	/*
	 * @see org._3pq.jgrapht.Edge#getSource()
	 */
	public Object getSource() {
		return null;
	}

	/*
	 * @see org._3pq.jgrapht.Edge#getTarget()
	 */
	public Object getTarget() {
		return null;
	}

	/*
	 * @see org._3pq.jgrapht.Edge#setWeight(double)
	 */
	public void setWeight(double weight) {
		throw new UnsupportedOperationException();
	}

	/*
	 * @see org._3pq.jgrapht.Edge#getWeight()
	 */
	public double getWeight() {
		// Weight is fixed at 1 and setWeight throws.
		return 1;
	}

	/*
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(); // will not happen
		}
	}

	/**
	 * is this vertex in the edge
	 * 
	 * @param v -
	 *            vertex
	 * @return true if vertex is a part of the edge, false otherwise
	 */
	public boolean containsVertex(Object v) {
		// Precondition: getSource() and getTarget() are non-null. Both return null in this class.
		return getSource().equals(v) || getTarget().equals(v);
	}

	/**
	 * returns the opposite vertex to the input vertex or error if no vertex
	 * 
	 * @param v -
	 *            vertex
	 * @return vertex which is not the input vertex or error if input vertex is
	 *         not a part of this edge
	 */
	public Object oppositeVertex(Object v) {
		// v must be non-null. When source equals target, the target is always returned.
		if (v.equals(getSource())) {
			return getTarget();
		} else if (v.equals(getTarget())) {
			return getSource();
		} else {
			throw new IllegalArgumentException("no such vertex");
		}
	}

	/**
	 * Compare two edges by their ids
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		// Equality is by id only. An edge with a null id is equal only to itself.
		if (this == obj) {
			return true;
		}
		// Any LogicEdge subclass qualifies, so an InnerLogicEdge and a RoutineLogicEdge with the
		// same id are equal.
		if (obj != null && id != null && obj instanceof LogicEdge) {
			String otherId = ((LogicEdge) obj).getId();
			return id.equals(otherId);
		}
		return false;
	}

	/**
	 * @return Returns the edgeCount.
	 */
	public int getEdgeCount() {
		return edgeCount;
	}

	/**
	 * @param edgeCount
	 *            The edgeCount to set.
	 */
	public void setEdgeCount(int edgeCount) {
		this.edgeCount = edgeCount;
	}

}
