package zalmerio.middleware.bl.commons.configuration;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A column of a table or tree view, read from the model configuration: the field of the data
 * object shown in the column, the title shown, the header type (for example "icon" or
 * "rawEvent"; empty for plain values), whether the quick filter searches the column, and the
 * cell prefs of its cells.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Header {

	private String fieldName;
	private String displayName;
	private String headerType;
	private boolean searchable;
	private List<CellPrefs> cellPrefs;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getHeaderType() {
		return headerType;
	}

	public void setHeaderType(String headerType) {
		this.headerType = headerType;
	}

	public boolean isSearchable() {
		return searchable;
	}

	public void setSearchable(boolean searchable) {
		this.searchable = searchable;
	}

	public List<CellPrefs> getCellPrefs() {
		return cellPrefs;
	}

	public void setCellPrefs(List<CellPrefs> cellPrefs) {
		this.cellPrefs = cellPrefs;
	}
}
