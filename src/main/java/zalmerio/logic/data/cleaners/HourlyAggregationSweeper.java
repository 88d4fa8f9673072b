/*
 * Deletes old hourly aggregation rows in one transaction when run as a sweeper job. The two delete
 * statements come from SQLManager under the "sweeper" module and share one bound value built from
 * computeTimeLimit.
 */
package zalmerio.logic.data.cleaners;

import java.sql.Connection;
import java.sql.PreparedStatement;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;

public class HourlyAggregationSweeper extends Sweeper {

	public HourlyAggregationSweeper() {
		className = "zalmerio.logic.data.cleaners.HourlyAggregationSweeper";
	}


	public void discardOldData() {
		DBMedia db = getMedia();
		try {

			if (db == null)
				return;
			Connection dbcon = db.getConnection();
			// The bound is the stored period to keep, as text: 6 hours gives "21600000".
			String time = String.valueOf(computeTimeLimit());

			// Both deletes commit together, so neither is kept without the other once commit is
			// reached.
			dbcon.setAutoCommit(false);
			PreparedStatement stmt = dbcon.prepareStatement(SQLManager.getInstance().getSql(db, "sweeper", "deleteFromStatusAggHourly"));

			stmt.setString(1, time);
			stmt.execute();


			PreparedStatement stmt1 = dbcon.prepareStatement(SQLManager.getInstance().getSql(db, "sweeper", "deleteFromTransAggHourly"));
			stmt1.setString(1, time);
			stmt1.execute();

			dbcon.commit();
			dbcon.setAutoCommit(true);

			//Release
			stmt.close();
			stmt1.close();
			dbcon.close();
		} catch (Exception e) {
			log.error(e);
		} finally{
			// Runs even when the early return or an exception skips the closes above.
			if(db!=null)
				db.close();
		}
	}

	public long computeTimeLimit() {
		return getPeroidToKeep();
	}
}
