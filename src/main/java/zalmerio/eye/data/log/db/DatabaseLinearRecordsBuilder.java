/*
 * A database-package subclass of LinearRecordsBuilder that adds nothing to its parent.
 */
package zalmerio.eye.data.log.db;

import zalmerio.eye.data.linear.LinearRecordsBuilder;

public class DatabaseLinearRecordsBuilder extends LinearRecordsBuilder {

	public DatabaseLinearRecordsBuilder() {
		super();
	}

}
