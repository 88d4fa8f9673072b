/*
 * Bundles a transaction event with drawing options: a map from node name to color string, a suffix
 * for the image name, and whether to write the image to a file, which defaults to true.
 */
package zalmerio.eye.search.ui.transaction;

import java.util.HashMap;

import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;

public class SearchTransactionRequest {
	
	protected SearchDataModelTransactionEvent transactionEvent;
	protected HashMap nodeNameColors = new HashMap();
	protected String imageNameSuffix;
	protected boolean doWriteImageToFile = true;
	
	public SearchTransactionRequest(SearchDataModelTransactionEvent transactionEvent, 
			HashMap nodeNameColors) {
		this.transactionEvent = transactionEvent;
		// This replaces the empty default map, so the map can become null here.
		this.nodeNameColors = nodeNameColors;
	}	
	
	public SearchDataModelTransactionEvent getTransactionEvent() {
		return transactionEvent;
	}
	public void setTransactionEvent(SearchDataModelTransactionEvent transactionEvent) {
		this.transactionEvent = transactionEvent;
	}
	public HashMap getNodeNameColors() {
		return nodeNameColors;
	}
	public String getNodeNameColor(String nodeName) {
		// Covers a null map set through the constructor or setter; names missing from the map also
		// give null.
		if(nodeNameColors==null) return null;
		return (String)nodeNameColors.get(nodeName);
	}
	public void setNodeNameColors(HashMap nodeNameColors) {
		this.nodeNameColors = nodeNameColors;
	}
	public String getImageNameSuffix() {
		return imageNameSuffix;
	}
	public void setImageNameSuffix(String imageNameSuffix) {
		this.imageNameSuffix = imageNameSuffix;
	}

	public boolean isDoWriteImageToFile() {
		return doWriteImageToFile;
	}

	public void setDoWriteImageToFile(boolean doWriteImageToFile) {
		this.doWriteImageToFile = doWriteImageToFile;
	}
}
