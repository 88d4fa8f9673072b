/*
 * Deletes old rows from two daily aggregation tables in a single transaction. The SQL for each
 * delete is looked up by name in the "sweeper" module and bound to the value from
 * computeTimeLimit. DataCleaner schedules this class as a job and puts a periodToKeep entry in its
 * data map.
 */
package zalmerio.logic.data.cleaners;

import java.sql.Connection;
import java.sql.PreparedStatement;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;

public class DailyAggregationSweeper extends Sweeper {
  
  public DailyAggregationSweeper () {
    className = "zalmerio.logic.data.cleaners.DailyAggregationSweeper";
  }
  
  /**
   * Deletes rows older than the time limit from the daily aggregation tables.
   */
  public void discardOldData(){

    DBMedia db = getMedia();
   
    Connection dbcon = null;
    try {
      if(db == null)
        return;
      dbcon = db.getConnection();
      String time = String.valueOf(computeTimeLimit());
      // Both deletes share one transaction so the commit below applies them together; autocommit
      // is switched back on only after that commit.
      dbcon.setAutoCommit(false);

      PreparedStatement stmt =  dbcon.prepareStatement(
          SQLManager.getInstance().getSql(db, "sweeper", "deleteFromStatusAggDaily"));
      // The same limit is bound to both statements as a string rather than a number.
      stmt.setString(1, time);
      stmt.execute();
      
      PreparedStatement stmt1 = dbcon.prepareStatement(
          SQLManager.getInstance().getSql(db, "sweeper", "deleteFromTransAggDaily"));
      
      stmt1.setString(1,time);
       stmt1.execute();

      dbcon.commit();
      dbcon.setAutoCommit(true);
      
      stmt.close();
      stmt1.close();
      dbcon.close();
    }
    catch (Exception ex) {
      log.error(ex);
    }
    finally {
      // Runs on every path that passed the null check, including a failed delete, so the media is
      // closed even when an exception was logged.
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * Computes the lower time limit for aggregated data to hold.
   */
  public long computeTimeLimit() {
    return this.getPeroidToKeep();
  }
  
}
