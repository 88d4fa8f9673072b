/*
 * Diff request carrying layout limits for a transaction image: the most vertices per line, plus
 * the image width and height. All three are int fields that stay zero until set.
 */
package zalmerio.eye.search.ui.state;

public class TransactionDataDiffRequest extends EventDataDiffRequest {
	
	private int maxVertexPerLine;
	private int transactionImageWidth;
	private int transactionImageHeight;
	public int getMaxVertexPerLine() {
		return maxVertexPerLine;
	}
	public void setMaxVertexPerLine(int maxVertexPerLine) {
		this.maxVertexPerLine = maxVertexPerLine;
	}
	public int getTransactionImageWidth() {
		return transactionImageWidth;
	}
	public void setTransactionImageWidth(int transactionImageWidth) {
		this.transactionImageWidth = transactionImageWidth;
	}
	public int getTransactionImageHeight() {
		return transactionImageHeight;
	}
	public void setTransactionImageHeight(int transactionImageHeight) {
		this.transactionImageHeight = transactionImageHeight;
	}
}
