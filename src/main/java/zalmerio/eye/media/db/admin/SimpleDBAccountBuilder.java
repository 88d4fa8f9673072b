/*
 * Parses a database connection string into host, port, database name and extra info, and builds a
 * connection string back from those four fields. Both directions use the same list of
 * MessageFormat patterns and stop at the first pattern that works. If no pattern can format the
 * data, the stored connection string is returned, or an empty string when there is none.
 */
package zalmerio.eye.media.db.admin;

import java.text.Format;
import java.text.MessageFormat;

import zalmerio.eye.media.db.DBAccount;

/**
 * A simple DBAccountBuilder that uses connection parameters as simple strings.
 */
public class SimpleDBAccountBuilder extends DBAccountBuilder {

	@Override
	public void updateDataFromConnStr(String connString, String[] formats) {

		if (formats == null || connString == null) {
			return;
		}
		Object[] ar = null;

		// the first format that parses the connection string wins
		for (int i = 0; ar == null && i < formats.length; i++) {
			try {
				MessageFormat mf = new MessageFormat(formats[i]);
				// A string the pattern does not match makes parse throw, and the empty catch lets
				// the loop go on to the next pattern.
				ar = mf.parse(connString);
			} catch (Exception e) {
			}
		}

		if (ar == null) {
			return;
		}

		// Argument positions map to fields: {0} host, {1} port, {2} database name, {3} extra info.
		// For example, "{0}:{1}/{2}" parsing "db1:5432/sales" sets host db1, port 5432 and
		// database name sales, and leaves extra info untouched.
		if (ar.length > 0 && ar[0] != null) {
			setHost((String) ar[0]);
		}

		if (ar.length > 1 && ar[1] != null) {
			setPort((String) ar[1]);
		}

		if (ar.length > 2 && ar[2] != null) {
			setDbName((String) ar[2]);
		}

		if (ar.length > 3 && ar[3] != null) {
			setExtraInfo((String) ar[3]);
		}

	}

	@Override
	public String createConnectionString() {
		if (driverInfo == null) {
			return "";
		}

		String[] formats = getConnFormats();
		String result = null;
		Object[] data = getConnStringData();
		if (data == null) {
			return "";
		}
		for (int i = 0; formats != null && result == null
				&& (i < formats.length); i++) {
			MessageFormat mf = new MessageFormat(formats[i]);
			result = createConnectionString(mf, data);
		}

		return (result == null ? ((getConnectionString() != null) ? getConnectionString()
				: "")
				: result);
	}

	public String createConnectionString(MessageFormat format, Object[] data) {
		if (data == null) {
			return null;
		}

		Format[] formats = format.getFormatsByArgumentIndex();
		// The array's length is the highest argument index plus one. A pattern using {4} or above
		// is therefore rejected with null, so the caller tries the next pattern.
		if (formats != null && formats.length <= data.length) {
			return format.format(data);
		}
		return null;
	}

	/**
	 * Get data for formatted conn string a simple host:port/dbName string
	 * format
	 */
	protected Object[] getConnStringData() {

		// The order here must match the argument positions that updateDataFromConnStr reads.
		Object[] data = new Object[4];
		data[0] = getHost();
		data[1] = getPort();
		data[2] = getDbName();
		data[3] = getExtraInfo();
		return data;
	}

	@Override
	public DBAccount createDBAccount() {
		return new DBAccount();
	}

}
