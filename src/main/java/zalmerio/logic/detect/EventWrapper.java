package zalmerio.logic.detect;

import zalmerio.eye.data.log.LogRecord;

/**
 * One sampled record of a detection source: the record together with the log and filter it was
 * read through and the columns whose values identify the transaction it belongs to.
 */
public class EventWrapper {
	protected String logId;
	protected String filterId;
	protected int[] keysIndex;
	protected LogRecord record;

	public EventWrapper (){
	}

	/**
	 * The values of the key columns joined with "_", e.g. columns {1, 4} holding "77" and "abc"
	 * give "77_abc". Null when there are no key columns or a key column is empty, since such an
	 * event cannot be tied to a transaction.
	 */
	public String getKeyForEvent (){
		if (record == null || keysIndex == null || keysIndex.length == 0)
			return null ;

		StringBuffer buffer = new StringBuffer ();
		for (int i = 0 ; i < keysIndex.length ; i++){
			Object value = record.getFieldAt(keysIndex[i]);
			if (value == null)
				return null ;

			String str = value.toString().trim();
			if (str.length() == 0)
				return null ;

			if (i > 0)
				buffer.append("_");
			buffer.append(str);
		}

		return buffer.toString();
	}

	/**
	 * The detected event type of this record: its log and filter.
	 */
	public TXDetectedEvt createDetectedEvt (){
		TXDetectedEvt evt = new TXDetectedEvt();
		evt.setLogId(logId);
		evt.setFilterId(filterId);
		evt.setKeyIndexs(keysIndex);
		return evt ;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public String getFilterId() {
		return filterId;
	}

	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}

	public int[] getKeysIndex() {
		return keysIndex;
	}

	public void setKeysIndex(int[] keysIndex) {
		this.keysIndex = keysIndex;
	}

	public LogRecord getRecord() {
		return record;
	}

	public void setRecord(LogRecord record) {
		this.record = record;
	}

	public String toString (){
		return "EventWrapper log:" + logId + " filter:" + filterId + " key:" + getKeyForEvent();
	}
}
