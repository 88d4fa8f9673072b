package zalmerio.eye.search.ui.model.result;

import java.io.Serializable;

/**
 * What the client needs to open a record's log view: the search string (escaped for JavaScript),
 * the key of the record's data reference and the searched time frame as date strings.
 */
public class LogViewLink implements Serializable {

	private static final long serialVersionUID = -3962417015402688617L;

	private String searchStringForJavaScript;
	private String dataReferenceKey;
	private String startTime;
	private String endTime;

	public LogViewLink() {
	}

	public String getSearchStringForJavaScript() {
		return searchStringForJavaScript;
	}

	public void setSearchStringForJavaScript(String searchStringForJavaScript) {
		this.searchStringForJavaScript = searchStringForJavaScript;
	}

	public String getDataReferenceKey() {
		return dataReferenceKey;
	}

	public void setDataReferenceKey(String dataReferenceKey) {
		this.dataReferenceKey = dataReferenceKey;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
}
