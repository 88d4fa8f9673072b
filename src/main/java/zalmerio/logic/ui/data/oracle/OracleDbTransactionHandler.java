/*
 * Builds the Oracle query that pages through a data session's transactions and binds its
 * parameters. The query string is always built from a base fragment, optional paradigm and
 * transaction-id conditions, the session condition, and then an explicit ascending or descending
 * order. createNextPrevTransactionStatement binds values in that same order. A condition added to
 * the string in one method must therefore be matched by a bind in the other.
 */
package zalmerio.logic.ui.data.oracle;

import java.sql.PreparedStatement;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.data.DbTransactionHandler;
import zalmerio.logic.ui.log.data.transactions.TransactionQuery;

public class OracleDbTransactionHandler extends DbTransactionHandler{

	public OracleDbTransactionHandler(DataSessionRuntime _dataSessionRuntime) {
		super(_dataSessionRuntime);
	}

	protected String createNextPrevTransactionQueryString(DBMedia db, TransactionQuery tranQuery,int offset,int numRows, boolean forward) {
		tranQuery.isUsingStatuses();
		String paradigmId = tranQuery.getParadigmId();
		String transId = tranQuery.getTranId();

		StringBuffer buf = new StringBuffer();
		String nextToken = " and";

		buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionFromDb"));

		if (paradigmId != null && !paradigmId.equals("")) {
			buf.append(nextToken);
			buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionFromDb.1"));
		}
		if (transId != null && !transId.equals("")) {
			buf.append(nextToken);
			// The paging direction chooses between two fragments for the transaction-id condition.
			// The same flag also picks the sort order appended at the end.
			if (forward)
				buf.append(SQLManager.getInstance().getSql(db,"transaction", "getTransactionFromDb.2a"));
			else
				buf.append(SQLManager.getInstance().getSql(db,"transaction", "getTransactionFromDb.2b"));
		}

		buf.append(SQLManager.getInstance().getSql(db, "transaction","getTransactionFromDbBySessionId.1"));

		if (!forward)
			buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionFromDb.desc"));
		else
			buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionFromDb.asc"));
		
		return buf.toString();
	}

	protected PreparedStatement createNextPrevTransactionStatement(DBMedia db, String sql, TransactionQuery tranQuery, int offset,int numRows) throws Exception 
	{
		tranQuery.isUsingStatuses();
		String paradigmId = tranQuery.getParadigmId();
		String transId = tranQuery.getTranId();

		int pos = 0;
		PreparedStatement stat = createPreparedStatment(db, sql, false);
	
		// Positions start at 1 and advance only for conditions present in the query. With paradigm
		// "7" and transaction "42" the binds are 1=7, 2=42, 3=session id; without either id, the
		// session id is bound at position 1. A non-numeric id makes parseInt throw, and the
		// exception passes to the caller.
		if (paradigmId != null && !paradigmId.equals("")) {
			pos++;
			stat.setInt(pos, Integer.parseInt(paradigmId));
		}
		if (transId != null && !transId.equals("")) {
			pos++;
			stat.setInt(pos, Integer.parseInt(transId));
		}
		pos++;
		stat.setInt(pos, Integer.parseInt(getDataSessionRuntime().getId()));

		return stat;
	}

}
