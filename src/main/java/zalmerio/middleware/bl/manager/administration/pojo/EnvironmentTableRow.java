package zalmerio.middleware.bl.manager.administration.pojo;

import java.io.Serializable;

/**
 * One row (or the header row) of an environment table: its cell values in column order, stored
 * without copying.
 */
public class EnvironmentTableRow implements Serializable {

	private static final long serialVersionUID = -6158102478810613295L;

	private String[] values;

	public EnvironmentTableRow() {
	}

	public EnvironmentTableRow(String[] values) {
		this.values = values;
	}

	public String[] getValues() {
		return values;
	}

	public void setValues(String[] values) {
		this.values = values;
	}
}
