/*
 * Quartz job that runs an SqlScript's statements and then a fixed set of named SQL statements from
 * the "integrity" module, all in one database transaction. execute takes the script from the job
 * data map and puts its statements in the static queries field. moveToHistory then reads that
 * field, so the two steps must run under the class lock. moveToHistory gets a connection from
 * getMedia, runs the script statements in order, stamps two last-modified columns with the current
 * time, and runs three deletes. It commits once at the end.
 */
package zalmerio.logic.data.integerity;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.data.DataServiceRunner;
import zalmerio.logic.data.SqlScript;

public class RuntimeToHistorySQL extends DataServiceRunner{
	protected static final String INTEGRITY_SQL_MODULE = "integrity";
	/**
	 * Shared by every instance and every execute call, and read by moveToHistory; it is set only
	 * inside the synchronized block in execute.
	 */
	protected static String[] queries;

	Logger log = Logger.getLogger(RuntimeToHistorySQL.class);
	public RuntimeToHistorySQL(){
		 className = RuntimeToHistorySQL.class.getName();
	}

	public void execute(JobExecutionContext context) {
		System.out.println(className + ": start execute() "+ System.currentTimeMillis());
		JobDataMap map = context.getJobDetail().getJobDataMap();
		long time = -1L;
		// The job data map must hold a SqlScript under the key "JobInfo". If the key is absent,
		// info is null and getStatements throws before any database work.
		SqlScript info = (SqlScript)map.get("JobInfo");
		// queries is static, so setting it and running moveToHistory are done under the class
		// lock to keep each execute's statements its own.
		synchronized (RuntimeToHistorySQL.class) {
			queries = info.getStatements();
			moveToHistory();
		}
		System.out.println(className + ": end execute() " + System.currentTimeMillis());
	}


	public void moveToHistory(){

		DBMedia db = getMedia();
		Connection dbcon = null;
		try {
			// With no media there is nothing to do; finally sees db as null and skips close.
			if(db == null){
				return;
			}
			dbcon = db.getConnection();
			// With auto-commit off, the script statements and the updates and deletes below take
			// effect together at the single commit. An exception rolls them back and is logged.
			dbcon.setAutoCommit(false);

			// Script statements run in array order, before any of the fixed integrity statements.
			// An empty array skips straight to the updates.
			PreparedStatement[] stmt = new PreparedStatement[queries.length];
			for (int i = 0; i < queries.length; i++) {
				stmt[i] = dbcon.prepareStatement(queries[i]);
				stmt[i].execute();
			}
			PreparedStatement stmt1 = dbcon.prepareStatement(SQLManager.getInstance().getSql(db,INTEGRITY_SQL_MODULE,"updateTransactionHistoryLastModified"));
			// Parameter 1 is the time in epoch milliseconds. Each update reads the clock on its
			// own, so the two stamps can differ by a few milliseconds.
			stmt1.setLong(1, System.currentTimeMillis());
			stmt1.execute();

			stmt1 = dbcon.prepareStatement(SQLManager.getInstance().getSql(db,INTEGRITY_SQL_MODULE,"updateTransactionErrorHistoryLastModified"));
			stmt1.setLong(1, System.currentTimeMillis());
			stmt1.execute();


			stmt1 = dbcon.prepareStatement(SQLManager.getInstance().getSql(db,INTEGRITY_SQL_MODULE,"deleteFromStatusToTransactionRuntime"));
			stmt1.execute();


			stmt1 = dbcon.prepareStatement(SQLManager.getInstance().getSql(db,INTEGRITY_SQL_MODULE,"deleteFromTransactionRuntime"));
			stmt1.execute();


			stmt1 = dbcon.prepareStatement(SQLManager.getInstance().getSql(db,INTEGRITY_SQL_MODULE,"deleteFromTransactionIdTemp"));
			stmt1.execute();


			dbcon.commit();
			// Turns auto-commit back on before the connection is handed back through close.
			dbcon.setAutoCommit(true);

			for (int i = 0; i < stmt.length; i++) {
				stmt[i].close();
			}

			stmt1.close();
			dbcon.close();


		}catch (Exception e) {
			log.error(e);
			if (dbcon != null) {
				try {
					dbcon.rollback();
					dbcon.setAutoCommit(true);
				} catch (Exception re) {
					log.error("failed to roll back", re);
				}
			}
		}finally{
			// Runs after both success and failure, so the media is released even when the
			// transaction was rolled back.
			if (db != null) {
				db.close();
			}
		}
	}
}
