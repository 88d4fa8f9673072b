/*
 * Extraction whose hook injects the configured constant name into the value, either filling only
 * empty input, combining it with the input around groupSep, or replacing the input outright; a
 * null name passes the value through.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions;

import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerHandlerData;

public class GeneralListenerRecordHandlerExtractionFixed extends
		GeneralListenerRecordHandlerExtractionInfo {
	protected String name;
	protected boolean appendOnEmpty;
	protected boolean prefix = true;
	protected boolean appended;

	public void init() {
		super.init();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isAppendOnEmpty() {
		return appendOnEmpty;
	}

	public void setAppendOnEmpty(boolean appendOnEmpty) {
		this.appendOnEmpty = appendOnEmpty;
	}

	public boolean isPrefix() {
		return prefix;
	}

	public void setPrefix(boolean prefix) {
		this.prefix = prefix;
	}

	public String extractCurrentData(GeneralListenerHandlerData data,
			String extractedData) {
		boolean found = false;
		if (name != null) {
			// appendOnEmpty takes precedence over appended.
			if (isAppendOnEmpty()) {
				if (extractedData == null || extractedData.length() == 0) {
					extractedData = name;
					found = true;
				}
			} else {
				// Example: name X, groupSep -, input 42 gives X-42 as prefix and 42-X otherwise;
				// empty input gives just X.
				if (appended) {
					if (extractedData == null || extractedData.length() == 0) {
						extractedData = name;
					} else if (isPrefix()) {
						extractedData = name + getGroupSep() + extractedData;
					} else {
						extractedData = extractedData + getGroupSep() + name;
					}
					found = true;
				} else {
					// With neither flag set the input is discarded and name is always returned.
					extractedData = name;
					found = true;
				}
			}
		}
		return extractedData;
	}

	public boolean isAppended() {
		return appended;
	}

	public void setAppended(boolean appended) {
		this.appended = appended;
	}
}
