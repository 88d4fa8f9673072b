/*
 * Holds two separate byte arrays, one for transactions and one for data, with plain accessors and
 * no logic of its own.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.io.Serializable;

public class SimpleSegementTransactionsWrapperBytes implements Serializable {
	private static final long serialVersionUID = -1342706042419813892L;
	
	protected byte[] transactionsBytes = null;
	protected byte[] dataBytes = null;
	
	public byte[] getTransactionsBytes() {
		return transactionsBytes;
	}
	public void setTransactionsBytes(byte[] transactionsBytes) {
		this.transactionsBytes = transactionsBytes;
	}
	public byte[] getDataBytes() {
		return dataBytes;
	}
	public void setDataBytes(byte[] dataBytes) {
		this.dataBytes = dataBytes;
	}
}
