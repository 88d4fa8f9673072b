package zalmerio.logic.edge;

import org._3pq.jgrapht.Edge;

import zalmerio.logic.common.ModelParadigm;

/**
 * Paradigm for Edge
 * 
 */
public class EdgeParadigm extends ModelParadigm implements Edge {

	public EdgeParadigm() {
	}

	/** link type is linear */
	public static final long LINEAR_LOGIC_TYPE = 1L;

	/**
	 * Defaults to 1. setInfo(EdgeParadigm) copies it, but logicType is not copied there.
	 */
	protected int edgeRepeat = 1;

	/**
	 * Bit mask of logic types. At 0 no bit is set, so isLogicFromType returns false for every
	 * type.
	 */
	protected long logicType = 0;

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
		// Weight is fixed at 1 and setWeight throws, so graph algorithms see this edge as
		// unweighted.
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
		// Precondition: getSource() and getTarget() are non-null, because equals is called on them
		// and not on v.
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
	 * @return Returns the edgeRepeat.
	 */
	public int getEdgeRepeat() {
		return edgeRepeat;
	}

	/**
	 * @param edgeRepeat
	 *            The edgeRepeat to set.
	 */
	public void setEdgeRepeat(int edgeRepeat) {
		this.edgeRepeat = edgeRepeat;
	}

	/**
	 * @param paradigm
	 */
	public void setInfo(EdgeParadigm paradigm) {
		// Base info is copied first, then edgeRepeat, so the value from paradigm wins over
		// anything the super call sets.
		super.setInfo(paradigm);
		this.edgeRepeat = paradigm.getEdgeRepeat();
	}

	public long getLogicType() {
		return logicType;
	}

	public void setLogicType(long logicType) {
		this.logicType = logicType;
	}

	/**
	 * @param type
	 * @return true if link of such logic type
	 */
	public boolean isLogicFromType(long type) {
		// Example: logicType 3 with type LINEAR_LOGIC_TYPE (1) gives 3 & 1 = 1, so true. logicType
		// 2 gives 2 & 1 = 0, so false.
		return (logicType & type) > 0;
	}

}
