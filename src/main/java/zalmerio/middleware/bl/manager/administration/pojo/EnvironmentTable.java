/*
 * Describes a table that has a category, one header row and an array of data rows. It reports its
 * type as "System" or "Custom" based on the isSystem flag.
 */
package zalmerio.middleware.bl.manager.administration.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmerio.middleware.bl.commons.PlainModelType;

public class EnvironmentTable extends PlainModelType {

	private static final long serialVersionUID = 3900528213529561248L;
	private String category;
	private EnvironmentTableRow[] rows;
	private EnvironmentTableRow headers;

	@JsonIgnore
	private boolean isSystem;

	public EnvironmentTable() {
	}

	/**
	 * The boolean type argument is not stored, so isSystem stays false and getType returns
	 * "Custom" until setSystem(true) is called.
	 */
	public EnvironmentTable(String id, String name, String description, boolean type, String category) {
		setId(id);
		setName(name);
		setDescription(description);
		this.category = category;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public EnvironmentTableRow[] getRows() {
		return rows;
	}

	public void setRows(EnvironmentTableRow[] rows) {
		this.rows = rows;
	}

	public EnvironmentTableRow getHeaders() {
		return headers;
	}

	public void setHeaders(EnvironmentTableRow headers) {
		this.headers = headers;
	}

	public boolean isSystem() {
		return isSystem;
	}

	public void setSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}

	/**
	 * Overrides the inherited type with a value computed from isSystem instead of a stored one.
	 */
	@Override
	public String getType() {
		return isSystem ? "System" : "Custom";
	}
}
