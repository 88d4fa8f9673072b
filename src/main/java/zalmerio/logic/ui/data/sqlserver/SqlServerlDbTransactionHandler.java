/*
 * Builds the SQL Server query that pages through a data session's transactions and binds its
 * parameters. When the query does not use statuses, the string is made of two base fragments,
 * optional paradigm and transaction-id conditions, the session condition, and a descending-order
 * fragment for backward paging only. createNextPrevTransactionStatement binds the paradigm id,
 * transaction id and session id in that order. It skips each absent optional value exactly as the
 * query string does.
 */
package zalmerio.logic.ui.data.sqlserver;

import java.sql.PreparedStatement;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.data.DbTransactionHandler;
import zalmerio.logic.ui.log.data.transactions.TransactionQuery;

public class SqlServerlDbTransactionHandler extends DbTransactionHandler{

	public SqlServerlDbTransactionHandler(DataSessionRuntime _dataSessionRuntime) {
		super(_dataSessionRuntime);
	}

	protected String createNextPrevTransactionQueryString(DBMedia db, TransactionQuery tranQuery,int offset,int numRows, boolean forward) {
		boolean useStatuses = tranQuery.isUsingStatuses();
		String paradigmId = tranQuery.getParadigmId();
		String transId = tranQuery.getTranId();

		StringBuffer buf = new StringBuffer();
		String nextToken = " and";
			
		if (!useStatuses) {
			// No row-limit fragment goes between the two base fragments here, and the statement
			// method binds no limit parameters.
			buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionFromDb.0a"));
			buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionFromDb.0b"));
					
			if (paradigmId != null && !paradigmId.equals("")) {
				buf.append(nextToken);
				buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionFromDb.1"));
			}
			// The transaction-id condition is added only for a non-empty id, in both
			// directions, so that it matches the bound parameters.
			if ((transId != null) && !transId.equals("")) {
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

	protected PreparedStatement createNextPrevTransactionStatement(DBMedia db, String sql, TransactionQuery tranQuery, int offset,int numRows) throws Exception{
		tranQuery.isUsingStatuses();
		String paradigmId = tranQuery.getParadigmId();
		String transId = tranQuery.getTranId();

		int pos = 0;
		PreparedStatement stat = createPreparedStatment(db, sql, false);
			
		// Positions advance only for ids that are present. With only transaction "42", the binds
		// are 1=42 and 2=session id. Ids must parse as int, or NumberFormatException passes to the
		// caller.
		if (paradigmId != null && !paradigmId.equals("")) {
			pos++;
			stat.setInt(pos, Integer.parseInt(paradigmId));
		}
		if (transId != null && !transId.equals("")) {
			pos++;
			stat.setInt(pos, Integer.parseInt(transId));
		}
		// The session id from the runtime is bound last in every case.
		pos++;
		stat.setInt(pos, Integer.parseInt(getDataSessionRuntime().getId()));

		return stat;
	}

}
