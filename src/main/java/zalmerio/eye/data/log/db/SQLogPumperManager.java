/*
 * Exports the rows of one or more configured logs into temporary database tables, runs a user
 * query over them and writes the query result to a file in the target location. Log ids and filter
 * ids are paired by index and stored as LogRef elements, with the query in a CDATA Query element.
 * startPumpingData runs pumpData on a new thread. That thread connects, creates and fills one temp
 * table per log through DBManager objects, rewrites the names Table1, Table2... in the query to
 * the temp names, runs it and drops the tables. Progress and failures go to the shared JobStatus,
 * and connection or query errors also go into db.txt. createDataTables and dropTables() do only
 * the table setup and teardown, keeping the managers in a field between the two calls.
 */
package zalmerio.eye.data.log.db;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.external.PumperManager;
import zalmerio.eye.data.log.external.PumpingHelper;
import zalmerio.eye.data.log.external.PumpingTask;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBHelper;
import zalmerio.eye.media.db.DBManager;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.MessageChanger;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class SQLogPumperManager extends PumperManager {

	Logger log = Logger.getLogger(SQLogPumperManager.class);

	public static final String TARGET_FILE_NAME = "db.txt";

	public static final String LOG_REF_ELE = "LogRef";

	public static final String LOG_ID_ATT = "logId";

	public static final String FILTER_ID_ATT = "filterId";

	public static final String QUERY_ELE = "Query";

	/**
	 * Log ids paired by index with filterIds; getConfiguration reads filterIds at each index of
	 * lbmIds, so filterIds must be at least as long.
	 */
	protected String[] lbmIds = new String[0];

	protected String[] filterIds = new String[0];

	/**
	 * User SQL that refers to each log as Table1, Table2... in lbmIds order; updateSql swaps those
	 * names for the temp table names.
	 */
	protected String query = "";

	/**
	 * When false, pumpData creates the temp tables but inserts no rows into them.
	 */
	protected boolean useData = true;

	protected boolean isFinished = false;

	protected DBMedia db = null;

	protected JobStatus status = null;

	protected Thread taskThread;

	/**
	 * Guards taskThread and is the monitor a foreground startPumpingData waits on until the task
	 * thread or stopPumpingData calls notifyAll.
	 */
	protected Object taskLock = new Object();

	/**
	 * Set only by createDataTables and cleared by dropTables(); pumpData keeps its own local array
	 * instead.
	 */
	protected DBManager[] dbManagers;

	/**
	 * Row cap passed to each insert; -1 selects the insert call without a cap.
	 */
	protected int maxLogRecord = -1;

	protected int lastQueryResultCount = 0;

	protected FilterCollection filterCol = null;

	protected boolean isDuringAdministration = false;

	public SQLogPumperManager() {
		super();
		this.status = new JobStatus();
	}

	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);

		for (int i = 0; i < lbmIds.length; i++) {
			Element logElem = doc.createElement(LOG_REF_ELE);
			logElem.setAttribute(LOG_ID_ATT, lbmIds[i]);
			logElem.setAttribute(FILTER_ID_ATT, filterIds[i]);
			e.appendChild(logElem);
		}

		if (query != null) {
			Element queryElem = doc.createElement(QUERY_ELE);
			queryElem.appendChild(doc.createCDATASection(query));
			e.appendChild(queryElem);
		}

		return e;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);

		// Under DOM an absent attribute gives the empty string, which getLbm treats as no log or
		// no filter.
		List list = XMLUtil.getChildsElementsByTagName(elem, LOG_REF_ELE);
		lbmIds = new String[list.size()];
		filterIds = new String[list.size()];

		for (int i = 0; i < lbmIds.length; i++) {
			Element e = (Element) list.get(i);
			lbmIds[i] = e.getAttribute(LOG_ID_ATT);
			filterIds[i] = e.getAttribute(FILTER_ID_ATT);
		}

		Element sqlElem = XMLUtil.getFirstElementByTagName(elem, QUERY_ELE);
		if (sqlElem != null) {
			query = XMLUtil.getElementData(sqlElem);
		}

		// media and the account come from the superclass configuration, so this must follow
		// super.setConfiguration.
		db = (DBMedia) media;
		db.setAccount((DBAccount) getAccount());
	}

	protected void writeError(String error) {

		try {
			if (error == null) {
				error = "";
			}
			error = ZalmerioUtil.replaceAllIgnoreCase(error, "<br>", "\n");

			// FileWriter without append replaces any earlier db.txt, so only the last error is
			// kept.
			PrintWriter out = new PrintWriter(new FileWriter(new File(getTargetLocation(), TARGET_FILE_NAME)));
			out.println("ZalmeRio : The following errors occured while loading the log from");
			out.println("The Data Source : " + error);
			out.println("Please check if the data source is running and ready for connections");
			out.flush();
			out.close();
		} catch (Exception e) {
			// A failure to write the message is only logged, so callers go on with their own
			// status updates.
			log.error(e);
		}
	}

	public void startPumpingData() {
		// The previous task is interrupted and joined outside the lock, because its run ends by
		// synchronizing on taskLock and joining while holding it would block both threads.
		Thread previous;
		synchronized (taskLock) {
			previous = this.taskThread;
			if (previous != null) {
				previous.interrupt();
			}
		}
		if (previous != null) {
			try {
				previous.join();
			} catch (InterruptedException e) {
				// Restores the caller's interrupt flag and starts no new task.
				Thread.currentThread().interrupt();
				return;
			}
		}
		// Status is cleared only after the old task has ended, so its late messages do not mix
		// into the new run.
		status.reset();
		synchronized (taskLock) {

			if (this.taskThread != null) {
				taskThread.interrupt();
			}

			// Any earlier task thread was interrupted and joined above, so it has ended before
			// the new one starts. Errors from pumpData are swallowed here; only status
			// records them.
			taskThread = new Thread() {
				public void run() {
					try {
						pumpData();
					} catch (Throwable e) {
					}

					synchronized (taskLock) {
						// A thread interrupted by stopPumpingData skips this, since
						// stopPumpingData has already called notifyAll.
						if (!isInterrupted()) {
							taskLock.notifyAll();
						}
					}
				}
			};

			taskThread.start();

			// In foreground mode wait releases taskLock, letting the task thread enter its final
			// block and wake this caller.
			if (!isWorkOnBackground()) {
				try {
					taskLock.wait();
				} catch (InterruptedException e) {
				}
			}

		}
	}

	protected void pumpData() {

		// Covers a pumpData run in which setConfiguration has not set db.
		if (db == null) {
			db = (DBMedia) media;
			db.setAccount((DBAccount) getAccount());
		}

		lastQueryResultCount = 0;

		try {

			status.addStatus("Connecting database");
			if (!db.connect()) {
				writeError(db.getLastErrorMessage());
				status.addStatus("Connection Failed");
				status.setFailed(true);
				return;
			}

			DBManager[] dbManagers = createDBManagers(db);

			// createDBManager has already written db.txt when a log id did not resolve; status is
			// not marked failed here.
			if (dbManagers == null) {
				return;
			}
			status.addStatus("Database connected");

			boolean suc = executeDBManagers(dbManagers, useData);

			// The query runs only when every table was created and, with useData, filled without
			// an interrupt.
			if (suc && !Thread.currentThread().isInterrupted()) {
				runSqls(dbManagers);
			}

			if (Thread.currentThread().isInterrupted()) {
				status.addStatus("Stop getting data");

			}

			// Tables are dropped after a normal run or an interrupt; the generic exception path
			// returns without this call.
			dropTables(dbManagers);

		} catch (InterruptedException ie) {
			status.addStatus("Stop getting data");

		} catch (Exception e) {
			log.error("Failed to execute pumping data for sql query", e);
			writeError(e.getMessage());
			status.addStatus("Failed execute query");
			status.setFailed(true);
			return;

		} finally {
			// close runs on every path, including the early returns above.
			db.close();
		}

		// Reached only when no return or exception branch ran.
		isFinished = true;

	}

	protected void runSqls(DBManager[] dbManagers) throws Exception {
		String sql = updateSql(query, dbManagers);
		if (log.isDebugEnabled()) {
			log.debug("running sql query = " + sql);
		}

		status.addStatus("Excecuting query");

		// The result first goes to a file built from sourceFilePattern, then is renamed to
		// PumpingTask.DEFAULT_FILE_NAME in the same directory.
		File targetFile = PumpingHelper.buildTargetFile(sourceFilePattern, getTargetLocation());
		File targetDir = targetFile.getParentFile();
		File defaultFile = new File(targetDir, PumpingTask.DEFAULT_FILE_NAME);

		lastQueryResultCount = db.putQueryResultAtLocation(sql, sourceFilePattern, targetFile, filterCol);

		targetFile.renameTo(defaultFile);
		// Outside administration, the result directory is also copied into its parent directory.
		if (!this.isDuringAdministration() && targetDir.exists()) {
			File parent = targetDir.getParentFile();
			if (parent != null && parent.exists() && parent.isDirectory()) {
				FileUtil.copyDir(targetDir, parent, false);
			}
		}

		// On a failed verify the error goes to db.txt and status fails, but the files written
		// above stay in place.
		if (!db.verifyQuery()) {
			writeError(db.getLastErrorMessage());
			status.addStatus("Query Failed");
			status.setFailed(true);
		} else {
			status.addStatus("Finish running query");
		}
	}

	protected String updateSql(String sql, DBManager[] dbManagers) {

		for (int i = dbManagers.length - 1; i >= 0; i--) {
			// An interrupt returns sql with only the higher-numbered names replaced so far.
			if (Thread.currentThread().isInterrupted()) {
				return sql;
			}
			// Each user name "Table1", "Table2"... is replaced without regard to case by its temp
			// table name. The loop runs from the highest index downward, so "Table10" is replaced
			// before "Table1" can match inside it.
			sql = ZalmerioUtil.replaceAllIgnoreCase(sql, getUserSpecifiedTableName(i), dbManagers[i].getTableName());
		}
		return sql;
	}

	/**
	 * Creates the empty temp tables for all logs (doInsert false) and returns the query rewritten
	 * to use them; call dropTables() afterwards to remove them.
	 */
	public String createDataTables(DBMedia db) throws Exception {

		this.dbManagers = createDBManagers(db);

		if (this.dbManagers == null) {
			// createDBManagers gives null when any log or manager could not be made.
			throw new Exception("Failed to load all logs");
		}

		boolean suc = executeDBManagers(this.dbManagers, false);

		if (!suc) {
			throw new Exception("Failed to create tables");
		}

		return updateSql(query, this.dbManagers);
	}

	public void dropTables() throws Exception {
		if (dbManagers != null) {
			dropTables(dbManagers);
			dbManagers = null;
		}
	}

	protected void dropTables(DBManager[] dbManagers) throws Exception {

		// Only tables whose manager reports them created are dropped, so a partial setup can be
		// torn down.
		for (int i = 0; i < dbManagers.length; i++) {
			if (log.isDebugEnabled()) {
				log.debug("drop table = " + dbManagers[i].getDropTableStmt());
			}
			if (dbManagers[i].isTableCreated()) {
				dbManagers[i].executeDropTable();
			}
		}
	}

	protected boolean executeDBManagers(DBManager[] dbManagers, boolean doInsert) throws Exception {

		for (int i = 0; i < dbManagers.length; i++) {
			status.addStatus("Insert data to Table" + (i + 1));

			if (log.isDebugEnabled()) {
				log.debug("create " + getUserSpecifiedTableName(i) + " = " + dbManagers[i].getCreateTableStmt());
			}

			if (Thread.currentThread().isInterrupted()) return false;

			int createResult = dbManagers[i].executeCreateTable();
			// Only -1 ends the whole run with false; any other negative result skips the insert
			// for that table and goes on to the next.
			if (createResult >= 0 && doInsert) {

				if (Thread.currentThread().isInterrupted()) return false;

				if (log.isDebugEnabled()) {
					log.debug("insert data into " + getUserSpecifiedTableName(i) + " = " + dbManagers[i].getInsertStmtPattern());
				}

				int i1;
				long l = System.currentTimeMillis();
				// Example: maxLogRecord 500 calls executeInsertStatement(500), while the default
				// -1 calls the variant without a cap.
				if (maxLogRecord == -1) {
					i1 = dbManagers[i].executeInsertStatement();
				} else {
					i1 = dbManagers[i].executeInsertStatement(maxLogRecord);
				}

			} else if (createResult == -1) {
				return false;
			}
		}
		return true;
	}

	protected DBManager[] createDBManagers(DBMedia db) {
		// Every table shares this millisecond suffix, so two logs give logTemp1_<ms> and
		// logTemp2_<ms>, which differ from the names of any call made at another millisecond.
		long uniqueParam = System.currentTimeMillis();

		DBManager[] dbManagers = new DBManager[this.getLbmsCount()];
		String[] tempTableNames = new String[dbManagers.length];
		String[] origTableNames = new String[dbManagers.length];

		for (int i = 0; i < dbManagers.length; i++) {

			dbManagers[i] = createDBManager(i, db);
			if (dbManagers[i] == null) {
				// One log that fails makes the whole result null.
				return null;
			}
			dbManagers[i].setTableName("logTemp" + (i + 1) + "_" + uniqueParam, true);

			dbManagers[i].updateDefaultStatements();

			tempTableNames[i] = dbManagers[i].getTableName();
			origTableNames[i] = getUserSpecifiedTableName(i);
		}

		// Pairs each temp name with the user name Table<i+1> at the same index and installs the
		// pair on db as its error message changer.
		db.setErrorMessageChanger(new MessageChanger(tempTableNames, origTableNames));

		return dbManagers;
	}

	public int getLbmsCount() {
		return lbmIds == null ? 0 : lbmIds.length;
	}

	/**
	 * Index 0 gives Table1 and index 1 gives Table2, matching the order of lbmIds.
	 */
	protected String getUserSpecifiedTableName(int index) {
		return "Table" + (index + 1);
	}

	public LogBrowsingManager getLbm(int index) {
		String lbmId = lbmIds[index];
		String filterId = filterIds[index];

		LogBrowsingManager lbm = null;

		try {
			// A null or empty id gives null without a lookup; a failing lookup is logged and also
			// gives null.
			lbm = ((lbmId == null) || (lbmId.length() == 0)) ? null : SiteManagment.getInstance().getLogBrowserManager(lbmId);
		} catch (Exception e) {
			log.error("Failed to get lbm", e);
		}

		if (lbm == null) return null;

		// Background use is disabled on the log's data source before createDBManager hands the log
		// to a DBManager.
		lbm.getLinearDataBuilder().getLinearDataSource().setAllowUseInBackground(false);

		if (filterId != null && filterId.length() > 0) {
			lbm.getFilterManager().setActiveFilterId(filterId);
		}

		return lbm;
	}

	protected DBManager createDBManager(int index, DBMedia db) {
		LogBrowsingManager lbm = getLbm(index);

		if (lbm == null) {
			writeError("No log is found for id " + lbmIds[index]);
			return null;
		}

		DBManager dbManager = DBHelper.getDBManager(db, lbm);
		if (dbManager != null) {
			dbManager.setUseOrigLbm(true);
		}
		return dbManager;
	}

	public void stopPumpingData() {
		synchronized (taskLock) {
			if (taskThread == null) {
				return;
			}
			taskThread.interrupt();
			// notifyAll wakes a foreground startPumpingData waiting on taskLock; clearing
			// taskThread keeps the next start from interrupting and joining this thread.
			taskLock.notifyAll();
			this.taskThread = null;
		}

		// db is closed from the stopping thread as well, and pumpData's finally closes it again
		// when the task ends.
		if (db != null && db.isConnected()) {
			db.close();
		}

		isFinished = true;
	}

	public String[] getFilterIds() {
		return filterIds;
	}

	public void setFilterIds(String[] filterIds) {
		this.filterIds = filterIds;
	}

	public String[] getLbmIds() {
		return lbmIds;
	}

	public void setLbmIds(String[] lbmIds) {
		this.lbmIds = lbmIds;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public boolean isUseData() {
		return useData;
	}

	public void setUseData(boolean useData) {
		this.useData = useData;
	}

	public boolean isFinished() {
		return isFinished;
	}

	public boolean isRunning() {
		return false;
	}

	public boolean isFailed() {
		return false;
	}

	public JobStatus getJobStatus() {
		return status;
	}

	public int getMaxLogRecord() {
		return maxLogRecord;
	}

	public void setMaxLogRecord(int maxLogRecord) {
		this.maxLogRecord = maxLogRecord;
	}

	public int getLastQueryResultCount() {
		return lastQueryResultCount;
	}

	/**
	 * The collection is passed to putQueryResultAtLocation on the next query run.
	 */
	public void filterDataSource(FilterCollection col) {
		this.filterCol = col;
	}

	public boolean isDuringAdministration() {
		return isDuringAdministration;
	}

	public void setDuringAdministration(boolean isDuringAdministration) {
		this.isDuringAdministration = isDuringAdministration;
	}

}
