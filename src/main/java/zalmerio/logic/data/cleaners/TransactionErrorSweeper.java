/*
 * Supplies the first step for TransactionSweeper: a prepared statement, not yet executed, that
 * fills the temp clean table from transaction errors older than a cutoff.
 */
package zalmerio.logic.data.cleaners;

import java.sql.Connection;
import java.sql.PreparedStatement;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;

public class TransactionErrorSweeper extends TransactionSweeper {

	public TransactionErrorSweeper() {
		className = "zalmerio.logic.data.cleaners.TransactionErrorSweeper";
	}

	public PreparedStatement populateTempCleanTable(DBMedia db){
		try{
			if(db == null)  return null;
			Connection dbcon = db.getConnection();
			// The cutoff is now minus the period. With 24 hours kept it is now minus 86,400,000,
			// bound as text.
			String time = String.valueOf(System.currentTimeMillis()-computeTimeLimit());

			PreparedStatement tmt = dbcon
					.prepareStatement(SQLManager.getInstance().getSql(db, SWEEPER_SQL_MODULE, "populateTempCleanTableFromTransError"));
			tmt.setString(1, time);
			return tmt;
		}catch(Exception e){
			e.printStackTrace();
			log.error(e);
			// Null makes discardOldData log and stop before any delete runs.
			return null;
		}


	}
	
	public long computeTimeLimit() {	
		return super.getPeroidToKeep();
	}
}
