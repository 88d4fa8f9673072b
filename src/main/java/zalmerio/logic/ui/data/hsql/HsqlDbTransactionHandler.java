/*
 * Builds the HSQLDB query that pages to the next or previous transactions of the current data
 * session, then binds its parameters. createNextPrevTransactionQueryString joins SQL fragments
 * fetched from SQLManager under the "transaction" group. createNextPrevTransactionStatement must
 * bind values in the same order the fragments were appended: the row-limit pair, the paradigm id,
 * the transaction id, then the session id. Both methods test the same TransactionQuery fields, so
 * each optional condition is either included in both or skipped in both.
 */
package zalmerio.logic.ui.data.hsql;

import java.sql.PreparedStatement;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.data.DbTransactionHandler;
import zalmerio.logic.ui.log.data.transactions.TransactionQuery;

public class HsqlDbTransactionHandler extends DbTransactionHandler{

	public HsqlDbTransactionHandler(DataSessionRuntime _dataSessionRuntime) {
		super(_dataSessionRuntime);
	}

	protected String createNextPrevTransactionQueryString(DBMedia db, TransactionQuery tranQuery,int offset,int numRows, boolean forward) {
		boolean useStatuses = tranQuery.isUsingStatuses();
		String paradigmId = tranQuery.getParadigmId();
		String transId = tranQuery.getTranId();

		StringBuffer buf = new StringBuffer();
		String nextToken = " and";
			
		if (!useStatuses) {
			buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionFromDb.0a"));
			// numRows of -1 means no limit. Only then is the row-limit fragment left out, and the
			// statement method skips its two limit parameters on the same test.
			if (numRows != -1 ) {//limit the number of rows fetched
				buf.append(SQLManager.getInstance().getSql(db, "transaction","limitRows"));
			}

			buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionFromDb.0b"));
					
			if (paradigmId != null && !paradigmId.equals("")) {
				buf.append(nextToken);
				buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionFromDb.1"));
			}
			// In either direction, the transaction-id condition is added only for a non-empty id.
			if ((transId != null) && (!transId.equals(""))) {
				buf.append(nextToken);
				if (forward)
					buf.append(SQLManager.getInstance().getSql(db,"transaction", "getTransactionFromDb.2a"));
				else
					buf.append(SQLManager.getInstance().getSql(db,"transaction", "getTransactionFromDb.2b"));
			}
					
			buf.append(SQLManager.getInstance().getSql(db, "transaction","getTransactionFromDbBySessionId.1"));
				
			if (!forward)
				buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionFromDb.desc"));
			//else it is by default asc.
		} 
		return buf.toString();
	}

	protected PreparedStatement createNextPrevTransactionStatement(DBMedia db, String sql, TransactionQuery tranQuery, int offset,int numRows) throws Exception 
	{
		tranQuery.isUsingStatuses();
		String paradigmId = tranQuery.getParadigmId();
		String transId = tranQuery.getTranId();

		int pos = 0;
		PreparedStatement stat = createPreparedStatment(db, sql, false);
		if (numRows != -1 ) {//row limit parameters: offset, then row count
			pos++;
			// An offset of -1 is bound as 0, so the page starts at the first row.
			if(offset != -1)
				stat.setInt(pos, offset);
			else
				stat.setInt(pos, 0);
			pos++;
			stat.setInt(pos, numRows);

		}
		// Each optional id takes the next position only when it is non-empty. Integer.parseInt
		// throws NumberFormatException for a non-numeric id, and the throws clause passes that to
		// the caller.
		if (paradigmId != null && !paradigmId.equals("")) {
			pos++;
			stat.setInt(pos, Integer.parseInt(paradigmId));
		}
		if (transId != null && !transId.equals("")) {
			pos++;
			stat.setInt(pos, Integer.parseInt(transId));
		}
		// The session id is always bound last. For example, numRows 20, offset -1, paradigm "7"
		// and an empty transaction id give 1=0, 2=20, 3=7, 4=session id.
		pos++;
		stat.setInt(pos, Integer.parseInt(getDataSessionRuntime().getId()));

		return stat;
	}

}
