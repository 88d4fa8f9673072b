/*
 * Same role as TransactionErrorSweeper, but it fills the temp clean table from transaction
 * history, using the SQL keyed populateTempCleanTableFromTransHistory.
 */
package zalmerio.logic.data.cleaners;

import java.sql.PreparedStatement;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;

public class TransactionHistorySweeper extends TransactionSweeper {

	public TransactionHistorySweeper() {
		className = "zalmerio.logic.data.cleaners.TransactionHistorySweeper";
	}

	public PreparedStatement populateTempCleanTable(DBMedia db) {
		try{
			// There is no null check on db here; discardOldData returns on a null db before
			// calling this.
			String time = String.valueOf(System.currentTimeMillis()-computeTimeLimit());

			PreparedStatement tmt = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, SWEEPER_SQL_MODULE, "populateTempCleanTableFromTransHistory"));
			tmt.setString(1, time);

			return tmt;
		}catch(Exception e){
			e.printStackTrace();
			log.error(e);
			return null;
		}
	}

	public long computeTimeLimit() {
		return super.getPeroidToKeep();
	}

}
