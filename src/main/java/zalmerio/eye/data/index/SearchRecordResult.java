package zalmerio.eye.data.index;

import zalmerio.eye.logic.MultiRecordsMaskTableModel;

/**
 * Pairs one search result with the record table model built for it; both fields are set as given
 * and may be null.
 */
public class SearchRecordResult {

	protected SearchResult result;
	protected MultiRecordsMaskTableModel recordModel;
	
	public SearchRecordResult(SearchResult _result, MultiRecordsMaskTableModel _recordModel) {
		result = _result;
		recordModel = _recordModel;
	}
	
	/**
	 * @return the recordModel
	 */
	public MultiRecordsMaskTableModel getRecordModel() {
		return recordModel;
	}
	/**
	 * @param recordModel the recordModel to set
	 */
	public void setRecordModel(MultiRecordsMaskTableModel recordModel) {
		this.recordModel = recordModel;
	}
	/**
	 * @return the result
	 */
	public SearchResult getResult() {
		return result;
	}
	/**
	 * @param result the result to set
	 */
	public void setResult(SearchResult result) {
		this.result = result;
	}
	
}
