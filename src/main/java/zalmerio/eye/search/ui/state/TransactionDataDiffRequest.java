/*
 * Adds transaction drawing settings to EventDataDiffRequest: vertices per line, image size,
 * whether to produce an image and HTML, and a node cap for the collapsed view.
 */
package zalmerio.eye.search.ui.state;

public class TransactionDataDiffRequest extends EventDataDiffRequest {

  /**
   * These three int fields start at 0 and are stored unchecked, so a request that never sets them
   * passes zeros on.
   */
  private int maxVertexPerLine;
  private int transactionImageWidth;
  private int transactionImageHeight;
  /**
   * True by default, so image and HTML generation stays on unless setGenerateImageAndHtml(false)
   * is called.
   */
  private boolean generateImageAndHtml = true;
  /**
   * Starts at -1 until set; protected so subclasses and the package can read it directly.
   */
  protected int maxCollapsedViewNodes = -1;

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

  public boolean isGenerateImageAndHtml() {
    return generateImageAndHtml;
  }

  public void setGenerateImageAndHtml(boolean generateImageAndHtml) {
    this.generateImageAndHtml = generateImageAndHtml;
  }

  public int getMaxCollapsedViewNodes() {
    return maxCollapsedViewNodes;
  }

  public void setMaxCollapsedViewNodes(int maxCollapsedViewNodes) {
    this.maxCollapsedViewNodes = maxCollapsedViewNodes;
  }

}
