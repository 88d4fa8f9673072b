/*
 * Operation that yields null in both directions and reports itself as not reversible.
 */
package zalmerio.logic.functions.op;

public class NullOP extends OP{

	@Override
	public Object calculateIn(Object out) {
		return null;
	}

	@Override
	public Object calculateOut(Object in) {
		return null;
	}

	@Override
	public boolean isReversable() {
		return false;
	}

}
