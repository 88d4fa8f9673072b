/*
 * Result of creating a MapDB database: the opened DB handle and the file path actually used, both
 * null until set.
 */
package zalmerio.eye.persistancy.impls.mapdb;

import org.mapdb.DB;

public class CreateMapDBResponse {

	protected String actualFullFilePath = null;
	protected DB db = null;

	public String getActualFullFilePath() {
		return actualFullFilePath;
	}

	public void setActualFullFilePath(String actualFullFilePath) {
		this.actualFullFilePath = actualFullFilePath;
	}

	public DB getDb() {
		return db;
	}

	public void setDb(DB db) {
		this.db = db;
	}
}
