/*
 * Wraps an existing DBMedia and forwards each overridden call to it, except close(), which does
 * nothing and returns true. DBManager closes media after an operation when it was not connected
 * beforehand, so that close leaves the wrapped connection open; closeAll() really closes it.
 */
package zalmerio.eye.media.db;

import java.sql.Connection;
import java.sql.ResultSet;

import zalmerio.eye.media.Account;

public class DBMediaWrapper extends DBMedia {

	private static final long serialVersionUID = 816624557456339428L;

	protected DBMedia db = null;
	
	public DBMediaWrapper(DBMedia db) {
		this.db = db;
	}

	public boolean close() {
		return true;
	}
	
	public boolean closeAll() {
		return db.close();
	}

	/**
	 * After connecting, the wrapped media's conn is copied into this object's inherited field, so
	 * code that reads conn on the wrapper sees the same connection.
	 */
	public boolean connect() {
		boolean connected = db.connect();
		this.conn = db.conn; 
		return connected;
	}

	public boolean connect(Account account) {
		return db.connect(account);
	}

	/**
	 * Equality is the wrapped object's: wrapper.equals(db) returns db.equals(db).
	 */
	public boolean equals(Object obj) {
		return db.equals(obj);
	}

	public ResultSet executeQuery(String query) {
		return db.executeQuery(query);
	}

	public int executeUpdate(String update) {
		return db.executeUpdate(update);
	}

	public DBAccount getAccount() {
		return db.getAccount();
	}

	public Connection getConnection() {
		return db.getConnection();
	}

	public String getDescription() {
		return db.getDescription();
	}

	public String getId() {
		return db.getId();
	}

	public String getMediaName() {
		return db.getMediaName();
	}

	public String getType() {
		return db.getType();
	}

	public boolean isConnected() {
		return db.isConnected();
	}

	public String toString() {
		return db.toString();
	}

	public boolean isSupportGeneratedKeys() {
		return db.isSupportGeneratedKeys();
	}

}
