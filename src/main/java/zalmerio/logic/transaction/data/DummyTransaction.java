/*
 * A Transaction flagged dummy on construction; while flagged, toString shows its key instead.
 */
package zalmerio.logic.transaction.data;

public class DummyTransaction extends Transaction{

	private static final long serialVersionUID = 2578116802960318410L;

	public DummyTransaction(){
		setDummy(true);
	}

	public String toString(){
		return isDummy()?"DummyTran("+getKey()+")":super.toString();
	}
}
