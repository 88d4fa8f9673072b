package zalmerio.eye.data.enrichment;

import java.util.List;

/**
 * One entry of definition.json: a csv file and the log type lists it serves.
 */
public class DefinitionJSONEntry {
	private String csvFile;
	private List<String> logTypeList;

	public String getCsvFile() {
		return csvFile;
	}

	public void setCsvFile(String csvFile) {
		this.csvFile = csvFile;
	}

	public List<String> getLogTypeList() {
		return logTypeList;
	}

	public void setLogTypeList(List<String> logTypeList) {
		this.logTypeList = logTypeList;
	}
}
