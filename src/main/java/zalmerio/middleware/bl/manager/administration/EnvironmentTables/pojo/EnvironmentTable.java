/*
 * Model of one environment table, extending PlainModelType with a category, a header row, data
 * rows and a system flag. The constructor maps the source values onto the inherited id, name and
 * description. The system flag is annotated to be skipped by Jackson, and the override of getType
 * reports it as "System" or "Custom".
 */
package zalmerio.middleware.bl.manager.administration.EnvironmentTables.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmerio.middleware.bl.commons.PlainModelType;

public class EnvironmentTable extends PlainModelType {
	
	 private static final long serialVersionUID = 3900528213529561248L;
	 
	 private String category; 
	 /**
	  * Can be null when EnvironmentTablesHandler finds no row list on the source table.
	  */
	 private EnvironmentTableRow[] rows;
	 private EnvironmentTableRow headers;
	 @JsonIgnore
	 private boolean isSystem;
	

	 /**
	  * Leaves every field unset, so isSystem is false and getType returns "Custom".
	  */
	 public EnvironmentTable () {
		 
	 }
	 
	 /**
	  * The type argument sets isSystem, so getType reports "System" when it is true and "Custom"
	  * otherwise.
	  */
	 public EnvironmentTable (String id , String name, String description, boolean type, String category) {
		 this.setId(id);
		 this.setName(name);
		 this.setDescription(description);
		 this.isSystem=type;
		 this.category=category;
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

	@Override
	public String getType() {
		return isSystem ? "System" : "Custom";
	}

	 
}
