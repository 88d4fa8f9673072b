/*
 * Runs a configured SQL script as a Quartz job. execute takes the SqlScript stored under the
 * "JobInfo" key of the job's data map, keeps its already resolved statements in queries, and
 * passes them to runSqlScript, which runs them as one batch on the media returned by getMedia.
 */
package zalmerio.logic.data;

import java.sql.Connection;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

import zalmerio.eye.media.db.DBMedia;

public class SQLScriptExecution extends DataServiceRunner {

	Logger log = Logger.getLogger(SQLScriptExecution.class);

	public SQLScriptExecution() {
		this.className = SQLScriptExecution.class.getName();
	}
	
	public void execute(JobExecutionContext context) {
		System.out.println(this.className + ": start execute() "
				+ System.currentTimeMillis());
		JobDataMap map = context.getJobDetail().getJobDataMap();
		// The job must be scheduled with a SqlScript under "JobInfo"; any other value fails this
		// cast, and a missing one leaves info null so getStatements throws.
		SqlScript info = (SqlScript)map.get("JobInfo");
		this.queries = info.getStatements();
		runSqlScript(queries);
		System.out.println(this.className + ": end execute() "
				+ System.currentTimeMillis());
	}


	/**
	 * Every statement goes into one batch with auto-commit off, so the script is committed only
	 * after the whole batch has run; a failure rolls the batch back and is logged.
	 */
	public void runSqlScript(String[] statements) {
		DBMedia db = getMedia();
		Connection dbcon = null;
		try {
			// With no media there is no connection, so nothing runs, and the finally block skips
			// db.close().
			if (db == null)
				return;
			dbcon = db.getConnection();
			dbcon.setAutoCommit(false);
			Statement stmt = dbcon.createStatement();
			for (int i = 0; i < statements.length; i++) {
				stmt.addBatch(statements[i]);
			}
			stmt.executeBatch();
			stmt.close();
			dbcon.commit();
			dbcon.setAutoCommit(true);
			dbcon.close();
		} catch (Exception e) {
			log.error("failed to run sql script",e);
			// dbcon is still null when getConnection itself failed, and then there is nothing to
			// roll back.
			if (dbcon != null) {
				try {
					dbcon.rollback();
					dbcon.setAutoCommit(true);
				} catch (Exception re) {
					log.error("failed to roll back sql script", re);
				}
			}
		}finally{
			if(db != null)
				db.close();
		}
	}

}
