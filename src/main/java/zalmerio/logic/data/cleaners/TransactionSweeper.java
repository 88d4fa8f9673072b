/*
 * Runs a cleanup in two steps. First the subclass's populateTempCleanTable statement executes.
 * Then each statement in queries, which Sweeper.execute takes from the job's script, runs inside
 * one transaction that commits as a whole.
 */
package zalmerio.logic.data.cleaners;

import java.sql.Connection;
import java.sql.PreparedStatement;

import zalmerio.eye.media.db.DBMedia;

public abstract class  TransactionSweeper extends Sweeper {

	protected static final String  SWEEPER_SQL_MODULE="sweeper";
	
	public void discardOldData() {

		DBMedia db = getMedia();
		try {

			if (db == null)
				return;
			Connection dbcon = db.getConnection();

			PreparedStatement tmt = populateTempCleanTable(db);

			if (tmt == null){
				log.error("failed to populate transaction clean table");
				return;
			}

			// Executed before auto-commit is switched off, so it is not part of the transaction
			// that follows.
			tmt.execute();

			dbcon.setAutoCommit(false);

			PreparedStatement[] stmt = new PreparedStatement[queries.length];
			
			for(int i=0;i<queries.length;i++){
				// The statements run in array order, each prepared and executed before the next.
				stmt[i] = dbcon.prepareStatement(queries[i]);
				stmt[i].execute();
			}

			dbcon.commit();
			dbcon.setAutoCommit(true);

			//Release
			tmt.close();

			for(int i=0;i<stmt.length;i++)
				stmt[i].close();
			
			dbcon.close();
		} 
		catch (Exception e) {
			log.error(e);
		}
		finally{
			// Runs after the early returns too, so the media is closed on every path out.
			if(db!=null)
				db.close();
		}
	}

	public abstract PreparedStatement populateTempCleanTable(DBMedia db);
}
