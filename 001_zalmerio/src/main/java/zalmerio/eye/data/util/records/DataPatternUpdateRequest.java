package zalmerio.eye.data.util.records;

import zalmerio.eye.data.Record;

/**
 * Request of DataPatternExtractor.getDataPatternUpdate: the record whose columns the pattern
 * update is taken from.
 */
public class DataPatternUpdateRequest {
	protected Record record;

	public DataPatternUpdateRequest() {

	}

	public DataPatternUpdateRequest(Record record) {
		this.record = record;
	}

	public Record getRecord() {
		return record;
	}

	public void setRecord(Record record) {
		this.record = record;
	}
}
