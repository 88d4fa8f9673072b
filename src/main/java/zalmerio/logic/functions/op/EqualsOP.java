/*
 * Identity operation: each direction returns its argument unchanged, so it is reversible.
 */
package zalmerio.logic.functions.op;

public class EqualsOP extends OP{

	@Override
	public Object calculateIn(Object out) {
		return out;
	}

	@Override
	public Object calculateOut(Object in) {
		return in;
	}

	@Override
	public boolean isReversable() {
		return true;
	}

}
