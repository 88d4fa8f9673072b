package zalmerio.logic.functions.op;

/**
 * An operation that maps one cell value of a transform function: calculateOut maps a source value
 * to its target value, calculateIn maps a target value back to its source. A transform function
 * is reversible only when every operation it holds is.
 */
public abstract class OP {

	/**
	 * @param in the source value
	 * @return the target value for in
	 */
	public abstract Object calculateOut(Object in);

	/**
	 * @param out the target value
	 * @return the source value for out
	 */
	public abstract Object calculateIn(Object out);

	public abstract boolean isReversable();

	public String toString() {
		return getClass().getName();
	}
}
