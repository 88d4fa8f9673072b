/*
 * Plain holder pairing an integer index with a transaction node name, set by constructor or
 * setters; the no-argument constructor leaves the index 0 and the name null.
 */
package zalmerio.eye.search.ui.model.result;

public class TransactionEventLink {
	
	private int index;
	private String transactionNodeName;
	
	public TransactionEventLink() {
	}
	
	public TransactionEventLink(int index, String transactionNodeName) {
		super();
		this.index = index;
		this.transactionNodeName = transactionNodeName;
	}
	
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public String getTransactionNodeName() {
		return transactionNodeName;
	}
	public void setTransactionNodeName(String transactionNodeName) {
		this.transactionNodeName = transactionNodeName;
	}
	
	

}
