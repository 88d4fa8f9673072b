/*
 * Serves the rows of an SQL query from a scrollable JDBC result set, both forwards and backwards,
 * for the log data classes. executeQuery runs the query, counts its rows by moving to the last
 * one, then rewinds. pointer is the 1-based position of the cursor. A jump to a row above 1 is
 * only recorded and takes effect on the following next or prev call. executeLock serializes query
 * runs, while the object's own monitor guards the swap and release of the statement and result
 * set.
 */
package zalmerio.eye.data.log.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.media.db.ZalmerioResultSetMetaData;

public class OnlineDBResultSetInputSource extends AbstractDbInputSource {
	protected ResultSet rs = null;

	protected Statement stat = null;

	/**
	 * -1 until a query succeeds; goToEnd sets it to the last row number plus one.
	 */
	protected long pointer = -1;

	/**
	 * Row count taken at execute time; close does not reset it.
	 */
	protected long length = 0;

	protected Object executeLock = new Object();

	/**
	 * Set by a pending jump, telling next and prev to position with rs.absolute(pointer) instead
	 * of stepping.
	 */
	protected boolean goToRow = false;

	/**
	 * execute a query
	 * 
	 * @return
	 */
	public boolean executeQuery() {
		// Returns false without touching the current result when there is no SQL or the database
		// is not connected.
		if (sql == null || sql.length() == 0 || db == null || !db.isConnected())
			return false;

		boolean result = false;

		synchronized (executeLock) {
			if (rs != null)
				close();

			goToRow = false;

			Connection con = db.getConnection();
			if (con != null) {
				Statement currStat = null;
				ResultSet currRs = null;
				try {
					System.out.println("use = " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
					// A scrollable statement is needed for last, beforeFirst, absolute and
					// previous used below.
					currStat = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

					System.out.println("fetch size = " + currStat.getFetchSize());

					currStat.setFetchSize(1000);
					// At most 100000 rows are returned, so length never exceeds that.
					currStat.setMaxRows(100000);

					System.out.println("max rows = " + currStat.getMaxRows());
					System.out.println("max field = " + currStat.getMaxFieldSize());
					System.out.println("before");
					currRs = currStat.executeQuery(sql);
					db.setQueryVerification(true);
					System.out.println("use end = " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
					// Counts rows by moving to the last row and reading its number, then rewinds
					// so the first next call returns row 1.
					currRs.last();
					System.out.println("1");
					length = currRs.getRow();
					System.out.println("2");
					currRs.beforeFirst();
					pointer = 1;

					System.out.println("3");

					// The new statement and result set are published together under the same
					// monitor close uses.
					synchronized (this) {
						stat = currStat;
						rs = currRs;
						result = true;

						updateMetaData(rs.getMetaData());
					}
				} catch (Throwable e) {
					// On failure the verification flag is cleared, any partly opened resources are
					// closed and false is returned; the earlier result was already closed above.
					db.setQueryVerification(false);
					e.printStackTrace();
					if (currRs != null) {
						try {
							currRs.close();
						} catch (Exception e2) {
						}
					}

					if (currStat != null) {
						try {
							currStat.close();
						} catch (Exception e2) {
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * close result set
	 */
	public void close() {
		super.close();
		synchronized (this) {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}

			if (stat != null) {
				try {
					stat.close();
				} catch (Exception e) {
				}
			}

			rs = null;
			stat = null;
			// Metadata is reset to an empty instance along with the cursor state.
			metaData = new ZalmerioResultSetMetaData();
			goToRow = false;
		}
	}

	protected void goToRow(int row) throws Exception {
		ResultSet rs = this.rs;
		if (rs != null) {
			// Rows above 1 are only recorded for the next read; row 1 or below rewinds at once.
			if (row > 1) {
				pointer = row;
				goToRow = true;
			} else {
				rs.beforeFirst();
				pointer = 1;
				goToRow = false;
			}
		}
	}

	public DataReference getRef() {
		OnlineDBDataReference ref = new OnlineDBDataReference();
		ref.setAbsoluteRef(pointer);
		return ref;
	}

	/**
	 * go to the data pointed by ref
	 * 
	 * @param ref
	 */
	public void goToByRef(DataReference ref) {
		if (ref == null || !(ref instanceof OnlineDBDataReference))
			return;
		OnlineDBDataReference dbRef = (OnlineDBDataReference) ref;
		try {
			// The reference is clamped: 1 or less goes to the start, beyond length goes to the
			// end, anything else is a deferred jump; exceptions leave the position as it was.
			int p = (int) dbRef.getAbsoluteRef();
			if (p <= 1)
				goToStart();
			else if (p > length)
				goToEnd();
			else {
				goToRow(p);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void goToEnd() {
		ResultSet rs = this.rs;
		if (rs != null) {
			try {
				rs.last();
				// With 50 rows the pointer becomes 51; an empty result gives row 0 and pointer 1.
				pointer = rs.getRow() + 1;
				rs.afterLast();
				goToRow = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void goToStart() {
		ResultSet rs = this.rs;
		if (rs != null) {
			try {
				rs.beforeFirst();
				pointer = 1;
				goToRow = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public Object[] next() {
		Object[] result = null;
		ResultSet rs = this.rs;
		if (rs != null) {
			try {

				if (goToRow) {
					// After a jump the target row itself is read, not the one after it.
					rs.absolute((int) pointer);
					goToRow = false;
				} else {
					if (rs.isAfterLast())
						return null;
					rs.next();
				}

				if (!rs.isAfterLast()) {
					// The pointer moves past the row returned, so reading row 5 leaves it at 6.
					pointer = rs.getRow() + 1;

					result = getData(rs);
				} else {
					// Stepping past the last row still advances the pointer and returns null.
					pointer++;
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * get previous data in collection
	 * 
	 * @return Object[]
	 */
	public Object[] prev() {

		Object[] result = null;
		ResultSet rs = this.rs;

		if (rs != null) {
			try {

				if (goToRow) {
					// After a jump the cursor lands on the target and then steps back, so a jump
					// to row 5 followed by prev returns row 4.
					rs.absolute((int) pointer);
					goToRow = false;
				} else if (rs.isBeforeFirst()) {
					pointer = 1;
					return null;
				}

				rs.previous();

				if (!rs.isBeforeFirst()) {
					// The pointer is set to the number of the row returned; reaching the start
					// returns null with the pointer at 1.
					pointer = rs.getRow();

					result = getData(rs);
				} else {
					pointer = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * get total number of elements
	 * 
	 * @return long
	 */
	public long size() {
		// Count fixed when the query ran, not refreshed as rows are read.
		return length;
	}

	/**
	 * get pointer
	 * 
	 * @return long
	 */
	public long pointer() {
		return pointer;
	}

}
