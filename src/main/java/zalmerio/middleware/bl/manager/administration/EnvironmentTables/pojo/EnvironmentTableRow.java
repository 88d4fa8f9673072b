package zalmerio.middleware.bl.manager.administration.EnvironmentTables.pojo;

/**
 * A row of an environment table under this package; it is the manager's environment table row
 * (zalmerio.middleware.bl.manager.administration.pojo.EnvironmentTableRow).
 */
public class EnvironmentTableRow extends zalmerio.middleware.bl.manager.administration.pojo.EnvironmentTableRow {

	private static final long serialVersionUID = 2587709166120344735L;

	public EnvironmentTableRow() {
		super();
	}

	public EnvironmentTableRow(String[] values) {
		super(values);
	}
}
