/*
 * Reads transaction counts, transaction rows and per-transaction status values from a database for
 * the UI layer. Each public method obtains a DBMedia from getMedia(), builds SQL by joining named
 * fragments from SQLManager, binds parameters by position, reads the result set, and closes its
 * statements and the media in finally. Many queries cover a runtime table scoped to the current
 * session and a history table, and either add the two results or use history only when runtime
 * finds nothing. Protected pairs of methods split the work: one builds the SQL text and the other
 * binds its placeholders, so both must agree on how many placeholders there are and in what order.
 * Helpers that take a DBMedia argument leave closing it to the caller.
 */
package zalmerio.logic.ui.data;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.eye.util.StringUtil;
import zalmerio.logic.brain.repository.db.TransactionDBHandler;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionStatus;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.log.data.transactions.TransactionQuery;

/**
 * Everything not declared here comes from TransactionDBHandler: getMedia, createPreparedStatment,
 * getTransactionFromResulSet, triggerTimeStamp, log, and the dataSessionRuntime used to limit
 * runtime queries to one session.
 */
public class DbTransactionHandler extends TransactionDBHandler {
    /**
     * Holds the SQLManager module name, although the methods below pass the literal string
     * "applicationTransaction" instead of this constant.
     */
    protected static final String APPLICATION_TRANSACTION_SQL_MODULE = "applicationTransaction";


    /**
     * Passes the session runtime to TransactionDBHandler; the methods here read it back through
     * dataSessionRuntime or getDataSessionRuntime().
     */
    public DbTransactionHandler(DataSessionRuntime _dataSessionRuntime) {
        super(_dataSessionRuntime);
    }

    /**
     * Returns the first column of the last row the count query returns. The result is -1 when
     * there is no media, the query fails or it returns no rows.
     */
    public int getCountForOnlineTransaction() {
        // Each public method calls triggerTimeStamp with true on entry and with false, under the
        // same label, just before its normal return.
        triggerTimeStamp("getCountForOnlineTransaction", true);DBMedia db = this.getMedia();
        int num = -1;
        boolean more;
        if (db != null) {
            PreparedStatement stmt = null;

            try {
                StringBuffer buf = new StringBuffer();
                // The statement is joined from two fragments of the module, and its first two
                // placeholders are bound below in this order: online flag, then session id.
                buf.append(SQLManager.getInstance().getSql(db, "applicationTransaction", "getCountForOnlineTransaction"));
                buf.append(2);
                buf.append(SQLManager.getInstance().getSql(db, "applicationTransaction", "transactionRuntimeInSession"));
                stmt = db.getConnection().prepareStatement(buf.toString());
                boolean isOnline = false;
                // isOnline is a local false, so parameter 1 is always bound as 0. The same pattern
                // appears in every method that binds this flag.
                stmt.setInt(1, isOnline ? 1 : 0);
                // With no session runtime the session id is bound as 0. Otherwise the runtime id
                // must parse as an int; if it does not, a NumberFormatException goes to the catch
                // and num stays -1.
                stmt.setInt(2, this.dataSessionRuntime == null ? 0 : Integer.parseInt(this.dataSessionRuntime.getId()));
                ResultSet rs = stmt.executeQuery();
                if (rs != null) {
                    // The for loop's update clause copies column 1 after each successful next(),
                    // so num ends up holding the last row's value. With an empty result it keeps
                    // -1.
                    for(more = true; more = rs.next(); num = rs.getInt(1)) {
                    }

                    rs.close();
                }
            } catch (Exception e) {
                // Failures are logged and swallowed, and the caller sees -1.
                log.error("failed to get count for online transaction", e);
            } finally {
                // Close errors are ignored so that releasing the media below still happens.
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (Exception e) {
                    }
                }

                // Releases the media on every path once it has been obtained, including after a
                // failure.
                if (db != null) {
                    db.close();
                }

            }
        }

        triggerTimeStamp("getCountForOnlineTransaction", false);
        return num;
    }

    /**
     * Adds a count from the runtime query to a count from the history query for one state inside a
     * time window. For example, 3 runtime rows and 5 history rows give 8. The result is 0 with no
     * media or on failure.
     */
    public int getCountForTransactionInState(long start, long end, int state) {
        triggerTimeStamp("getCountForTransactionInState", true);int num = 0;
        DBMedia db = this.getMedia();
        PreparedStatement stat = null;
        PreparedStatement stath = null;
        boolean more;
        if (db != null) {
            try {
                StringBuffer buf = new StringBuffer();
                buf.append(SQLManager.getInstance().getSql(db, "applicationTransaction", "getCountForTransactionRuntimeInState"));
                StringBuffer bufh = new StringBuffer();
                bufh.append(SQLManager.getInstance().getSql(db, "applicationTransaction", "getCountForTransactionHistoryInState"));
                // Prepares through the inherited createPreparedStatment; the false argument is
                // passed the same way by every caller in this class.
                stat = this.createPreparedStatment(db, buf.toString(), false);
                boolean isOnline = false;
                stat.setInt(1, isOnline ? 1 : 0);
                stat.setInt(2, this.dataSessionRuntime == null ? 0 : Integer.parseInt(this.dataSessionRuntime.getId()));
                stat.setInt(3, state);
                // end is bound before start, so the fragment's placeholders must expect the upper
                // bound first. The history query below uses the same order.
                stat.setLong(4, end);
                stat.setLong(5, start);
                ResultSet rs = stat.executeQuery();
                // A null result set returns 0 early, and finally still closes the statements and
                // the media.
                if (rs == null) {
                    return num;
                }

                more = true;
                int fromRuntime = 0;

                // If the query returned several rows, only the last row's count is kept.
                while(more = rs.next()) {
                    fromRuntime = rs.getInt(1);
                }

                rs.close();
                // The history query has no online flag or session id, so its parameters start at
                // state: state, end, start.
                stath = this.createPreparedStatment(db, bufh.toString(), false);
                stath.setInt(1, state);
                stath.setLong(2, end);
                stath.setLong(3, start);
                ResultSet rsh = stath.executeQuery();
                if (rsh == null) {
                    return num;
                }

                more = true;
                int fromHistory = 0;

                while(more = rsh.next()) {
                    fromHistory = rsh.getInt(1);
                }

                // total is the sum of the runtime and history tables
                num = fromHistory + fromRuntime;
                rsh.close();
            } catch (Exception e) {
                // A failure before the sum is computed leaves num at 0.
                log.error("failed to count transactions in state " + state, e);
            } finally {
                if (stat != null) {
                    try {
                        stat.close();
                    } catch (Exception e) {
                    }
                }

                if (stath != null) {
                    try {
                        stath.close();
                    } catch (Exception e) {
                    }
                }

                if (db != null) {
                    db.close();
                }

            }
        }

        triggerTimeStamp("getCountForTransactionInState", false);
        return num;
    }

    /**
     * Runs one query per paradigm id and maps each id string to an Integer count. An id whose
     * query returns no rows gets no entry. If an id does not parse as an int, the loop ends with
     * only the earlier ids in the map. With no media, every id maps to 0.
     */
    public Map getCountForTransaction(String[] paradigmid) {
        triggerTimeStamp("getCountForTransaction(only paradigmId)", true);HashMap map = new HashMap();
        DBMedia db = this.getMedia();
        PreparedStatement stmt = null;
        if (db != null) {
            try {
                for(int i = 0; i < paradigmid.length; ++i) {
                    StringBuffer buf = new StringBuffer();
                    buf.append(SQLManager.getInstance().getSql(db, "applicationTransaction", "getOfflineCountForTransactionParadigmId"));
                    buf.append(SQLManager.getInstance().getSql(db, "applicationTransaction", "getCountForTransactionParadigmId.1"));
                    // The paradigm id is parsed and then appended to the SQL text as a number
                    // literal rather than bound, so it becomes the tail of the second fragment.
                    buf.append(Integer.parseInt(paradigmid[i]));
                    stmt = db.getConnection().prepareStatement(buf.toString());
                    boolean isOnline = false;
                    stmt.setInt(1, isOnline ? 1 : 0);
                    stmt.setInt(2, this.dataSessionRuntime == null ? 0 : Integer.parseInt(this.dataSessionRuntime.getId()));
                    ResultSet rs = stmt.executeQuery();
                    // A null result set makes the method return null instead of the map, although
                    // finally still closes the statement and the media.
                    if (rs == null) {
                        return null;
                    }

                    boolean more = true;
                    // Several rows for one id overwrite each other, so the last row's count is
                    // kept.
                    while(more = rs.next()) {
                        int num = rs.getInt(1);
                        map.put(paradigmid[i], new Integer(num));
                    }

                    rs.close();
                }
            } catch (Exception e) {
                log.error("failed to get count for transactions", e);
            } finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (Exception e) {
                    }
                }

                if (db != null) {
                    db.close();
                }

            }
        } else {
            // Without media the map still gets a 0 entry for every requested id, so callers can
            // look up any id.
            for(int i = 0; i < paradigmid.length; ++i) {
                map.put(paradigmid[i], new Integer(0));
            }
        }

        triggerTimeStamp("getCountForTransaction(only paradigmId)", false);
        return map;
    }

    /**
     * Variant that limits the count per paradigm id to a time window. Exceptions are printed with
     * printStackTrace instead of being logged, and the media is closed after the try block rather
     * than in finally.
     */
    public Map getCountForTransaction(String[] paradigmid, long start, long end) {
        triggerTimeStamp("getCountForTransaction", true);HashMap map = new HashMap();
        DBMedia db = this.getMedia();
        if (db != null) {
            try {
                for(int i = 0; i < paradigmid.length; ++i) {
                    StringBuffer buf = new StringBuffer();
                    buf.append(SQLManager.getInstance().getSql(db, "applicationTransaction", "getOfflineTimeCountForTransactionParadigmId"));
                    buf.append(SQLManager.getInstance().getSql(db, "applicationTransaction", "getCountForTransactionParadigmId.1"));
                    buf.append(Integer.parseInt(paradigmid[i]));
                    PreparedStatement stmt = db.getConnection().prepareStatement(buf.toString());
                    // This fragment has no online flag, so the parameters are session id, start,
                    // end. Start comes before end here, the opposite of the state-count queries.
                    stmt.setInt(1, this.dataSessionRuntime == null ? 0 : Integer.parseInt(this.dataSessionRuntime.getId()));
                    stmt.setLong(2, start);
                    stmt.setLong(3, end);
                    ResultSet rs = stmt.executeQuery();
                    if (rs == null) {
                        return null;
                    }

                    boolean more = true;
                    while(more = rs.next()) {
                        int num = rs.getInt(1);
                        map.put(paradigmid[i], new Integer(num));
                    }

                    rs.close();
                    // Each statement is closed inside the loop because this method has no finally
                    // block for it.
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            db.close();
        } else {
            for(int i = 0; i < paradigmid.length; ++i) {
                map.put(paradigmid[i], new Integer(0));
            }
        }

        triggerTimeStamp("getCountForTransaction", false);
        return map;
    }

    /**
     * Builds the SQL and binds it through the two protected hooks, which subclasses can override.
     * Although the method declares Exception, everything thrown inside the try is caught and
     * logged. The result is -1 with no media, on failure or when no rows are returned.
     */
    public int getCountForTransaction(TransactionQuery tranQuery) throws Exception {
        triggerTimeStamp("getCountForTransaction(tranQuery)", true);int result = -1;
        DBMedia db = this.getMedia();
        PreparedStatement stmt = null;

        try {
            if (db != null) {
                // The SQL string and the statement hook must agree: the hook binds exactly the
                // placeholders that the string contains.
                String sql = this.getCountForTransactionQueryString(db, tranQuery);
                stmt = this.getCountForTransactionStatement(db, sql, tranQuery);
                ResultSet rs = stmt.executeQuery();
                // A null result set returns -1, and finally still closes the statement and the
                // media.
                if (rs == null) {
                    return -1;
                }

                while(rs.next()) {
                    result = rs.getInt(1);
                }

                rs.close();
            }
        } catch (Exception e) {
            log.error("failed to get count for transactions", e);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }

            if (db != null) {
                db.close();
            }
        }

        triggerTimeStamp("getCountForTransaction(tranQuery)", false);
        return result;
    }

    /**
     * Builds the paradigm count SQL only when the query does not use statuses; otherwise it
     * returns an empty string. The paradigm id must parse as an int. A null or non-numeric id
     * throws NumberFormatException, which the caller logs.
     */
    protected String getCountForTransactionQueryString(DBMedia db, TransactionQuery tranQuery) {
        boolean useStatuses = tranQuery.isUsingStatuses();
        String paradigmId = tranQuery.getParadigmId();
        StringBuffer buf = new StringBuffer();
        if (!useStatuses) {
            buf.append(SQLManager.getInstance().getSql(db, "applicationTransaction", "getOfflineCountForTransactionParadigmId"));
            buf.append(SQLManager.getInstance().getSql(db, "applicationTransaction", "getCountForTransactionParadigmId.1"));
            buf.append(Integer.parseInt(paradigmId));
        }

        return buf.toString();
    }

    /**
     * Prepares and binds the online flag and session id only when statuses are not used. Otherwise
     * it returns null, so the caller's executeQuery throws, is logged, and the count stays -1.
     */
    protected PreparedStatement getCountForTransactionStatement(DBMedia db, String sql, TransactionQuery tranQuery) throws Exception {
        boolean useStatuses = tranQuery.isUsingStatuses();
        PreparedStatement stmt = null;
        if (!useStatuses) {
            stmt = db.getConnection().prepareStatement(sql);
            boolean isOnline = false;
            stmt.setInt(1, isOnline ? 1 : 0);
            stmt.setInt(2, this.dataSessionRuntime == null ? 0 : Integer.parseInt(this.dataSessionRuntime.getId()));
        }

        return stmt;
    }

    /**
     * 3600000 ms is 60 × 60 × 1000, one hour. With now = 7200000 the window is 3600000 to 7200000,
     * passed with state 2.
     */
    public Map getLastHourTotalTrannsactionCount(String[] tranParaId, long now) {
        long start = now - 3600000L;
        long end = now;
        return this.getPeriodicTotalTrannsactionCountForState(tranParaId, start, end, 2);
    }

    /**
     * Uses the same one-hour window and the same arguments as getLastHourTotalTrannsactionCount.
     */
    public Map getLastHourErrorErrorCount(String[] tranParaId, long now) {
        long start = now - 3600000L;
        long end = now;
        return this.getPeriodicTotalTrannsactionCountForState(tranParaId, start, end, 2);
    }

    /**
     * 86400000 ms is 24 × 3600000, one day, so the window runs from now minus a day to now.
     */
    public Map getLastDayTotalTrannsactionCount(String[] tranParaId, long now) {
        long start = now - 86400000L;
        long end = now;
        return this.getPeriodicTotalTrannsactionCountForState(tranParaId, start, end, 2);
    }

    /**
     * Uses the same one-day window and the same arguments as getLastDayTotalTrannsactionCount.
     */
    public Map getLastDayErrorErrorCount(String[] tranParaId, long now) {
        long start = now - 86400000L;
        long end = now;
        return this.getPeriodicTotalTrannsactionCountForState(tranParaId, start, end, 2);
    }

    /**
     * For each paradigm id, adds a runtime count to a history count for one state in a time window
     * and maps the id to the sum. Unlike the other per-id methods, it leaves the map empty when
     * there is no media. An exception in the middle of the loop keeps the ids already processed.
     */
    public Map getPeriodicTotalTrannsactionCountForState(String[] paradigmid, long start, long end, int state) {
        triggerTimeStamp("getPeriodicTotalTrannsactionCountForState", true);HashMap map = new HashMap();
        DBMedia db = this.getMedia();
        PreparedStatement stat = null;
        PreparedStatement stath = null;
        boolean more;
        if (db != null) {
            try {
                StringBuffer buf = new StringBuffer();
                // Both fragments are fetched once and reused; a new statement is prepared for each
                // paradigm id.
                buf.append(SQLManager.getInstance().getSql(db, "applicationTransaction", "getPeriodicTotalTrannsactionRuntimeCountForState"));
                StringBuffer bufh = new StringBuffer();
                bufh.append(SQLManager.getInstance().getSql(db, "applicationTransaction", "getPeriodicTotalTrannsactionHistoryCountForState"));
                boolean isOnline = false;

                for(int i = 0; i < paradigmid.length; ++i) {
                    stat = this.createPreparedStatment(db, buf.toString(), false);
                    stat.setInt(1, isOnline ? 1 : 0);
                    stat.setInt(2, this.dataSessionRuntime == null ? 0 : Integer.parseInt(this.dataSessionRuntime.getId()));
                    stat.setInt(1, state);
                    stat.setInt(2, Integer.parseInt(paradigmid[i]));
                    // As in the other state counts, end precedes start in the placeholder order of
                    // both fragments.
                    stat.setLong(3, end);
                    stat.setLong(4, start);
                    ResultSet rs = stat.executeQuery();
                    // fromRuntime stays 0 when the result set is null or empty, so that id gets
                    // only its history count.
                    int fromRuntime = 0;
                    if (rs != null) {
                        more = true;

                        while(more = rs.next()) {
                            fromRuntime = rs.getInt(1);
                        }
                    }

                    rs.close();
                    stath = this.createPreparedStatment(db, bufh.toString(), false);
                    stath.setInt(1, state);
                    stath.setInt(2, Integer.parseInt(paradigmid[i]));
                    stath.setLong(3, end);
                    stath.setLong(4, start);
                    ResultSet rsh = stath.executeQuery();
                    int fromHistory = 0;
                    if (rsh != null) {
                        more = true;

                        while(more = rsh.next()) {
                            fromHistory = rsh.getInt(1);
                        }
                    }

                    // For example, 4 runtime rows and 6 history rows store 10 under that paradigm
                    // id.
                    Integer num = new Integer(fromHistory + fromRuntime);
                    map.put(paradigmid[i], num);
                    rsh.close();
                }
            } catch (Exception e) {
                log.error("failed to get periodic total transactions count for state " + state, e);
            } finally {
                if (stat != null) {
                    try {
                        stat.close();
                    } catch (Exception e) {
                    }
                }

                if (stath != null) {
                    try {
                        stath.close();
                    } catch (Exception e) {
                    }
                }

                if (db != null) {
                    db.close();
                }

            }
        }

        triggerTimeStamp("getPeriodicTotalTrannsactionCountForState", false);
        return map;
    }

    /**
     * Fills status values into the given Transaction objects and returns the same array. A null
     * array returns null. Without media the array comes back unchanged.
     */
    public Transaction[] loadStatusForTransactions(Transaction[] trarr) {
        if (trarr == null) {
            return null;
        } else {
            triggerTimeStamp("loadStatusForTransactions", true);DBMedia db = this.getMedia();
            if (db != null) {
                this.loadStatusValuesForSelectedTransactions(db, trarr);
                db.close();
            }

            triggerTimeStamp("loadStatusForTransactions", false);
            return trarr;
        }
    }

    /**
     * Reads transactions from the history query first and then from the runtime query, adding both
     * to one list, so history rows come before runtime rows in the result. A null paradigm id
     * drops the paradigm filter and its parameter from both queries. The result is an empty array
     * with no media or on failure.
     */
    public Transaction[] getOfflineTransactionFromDbByParadigmId(String paradigmid) {
        triggerTimeStamp("getOfflineTransactionFromDbByParadigmId", true);DBMedia db = this.getMedia();
        PreparedStatement stmt = null;
        ArrayList list = new ArrayList();
        if (db != null) {
            try {
                String historySQL = SQLManager.getInstance().getSql(db, "applicationTransaction", "getHistoryOfflineTransactions");
                if (paradigmid != null) {
                    // The optional filter fragment adds a second placeholder; it is bound below
                    // only under the same null check.
                    historySQL = historySQL + " " + SQLManager.getInstance().getSql(db, "applicationTransaction", "getHistoryOfflineTransactions.1");
                }

                stmt = db.getConnection().prepareStatement(historySQL);
                // The history query binds the literal 2 first and the paradigm id second. It has
                // no online flag or session id.
                stmt.setInt(1, 2);
                if (paradigmid != null) {
                    stmt.setInt(2, Integer.parseInt(paradigmid));
                }

                this.updateOfflineRuntimeTransactionFromDbByParadigmId(stmt, list, paradigmid, historySQL);
                String runtimeSQL = SQLManager.getInstance().getSql(db, "applicationTransaction", "getOfflineTransactions");
                if (paradigmid != null) {
                    runtimeSQL = runtimeSQL + " " + SQLManager.getInstance().getSql(db, "applicationTransaction", "getOfflineTransactions.1");
                }

                // The runtime query's parameter order is online flag, session id, the literal 2,
                // and then the optional paradigm id.
                stmt = db.getConnection().prepareStatement(runtimeSQL);
                boolean isOnline = false;
                stmt.setInt(1, isOnline ? 1 : 0);
                stmt.setInt(2, this.dataSessionRuntime == null ? 0 : Integer.parseInt(this.dataSessionRuntime.getId()));
                stmt.setInt(3, 2);
                if (paradigmid != null) {
                    stmt.setInt(4, Integer.parseInt(paradigmid));
                }

                this.updateOfflineRuntimeTransactionFromDbByParadigmId(stmt, list, paradigmid, runtimeSQL);
            } catch (Exception e) {
                log.error("Failed to get getOfflineTransactionFromDbByParadigmId from db by id " + paradigmid, e);
            } finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (Exception e) {
                    }
                }

                if (db != null) {
                    db.close();
                }

            }
        }

        triggerTimeStamp("getOfflineTransactionFromDbByParadigmId", false);
        return (Transaction[])list.toArray(new Transaction[list.size()]);
    }

    /**
     * Runs the statement and turns each row into a Transaction. The column order is fixed: id
     * (long), paradigm id (int), created time, last modified, system state, application name. On
     * failure the error is logged and the rows already added stay in the list.
     */
    protected void updateOfflineRuntimeTransactionFromDbByParadigmId(PreparedStatement stmt, ArrayList list, String paradigmid, String sql) {
        if (stmt != null) {
            try {
                ResultSet rs = stmt.executeQuery();
                if (rs != null) {
                    boolean more = true;
                    while(more = rs.next()) {
                        Transaction tran = new Transaction();
                        tran.setId(String.valueOf(rs.getLong(1)));
                        tran.setTransactionParadigmID(String.valueOf(rs.getInt(2)));
                        tran.setCreatedTimeStamp(rs.getLong(3));
                        tran.setLastModified(rs.getLong(4));
                        tran.setSystemState(rs.getInt(5));
                        tran.setApplicationName(rs.getString(6));
                        list.add(tran);
                    }

                    rs.close();
                }
            } catch (Exception e) {
                log.error("Failed to get transaction from db by id " + paradigmid, e);
                return;
            }

        }
    }

    /**
     * Fills four caller-supplied maps, keyed by transaction id string, with Integer status values.
     * The status type id of each row decides which map gets it. A null or blank paradigm does
     * nothing. The paradigm must parse as an int.
     */
    public void loadStatusForTransaction(String transactionParadigm, long minTime, Map topologyStatus, Map flowStatus, Map timeStatus, Map dataStatus) {
        if (transactionParadigm != null && !transactionParadigm.trim().equals("")) {
            triggerTimeStamp("loadStatusForTransaction", true);
            DBMedia db = this.getMedia();
            PreparedStatement stat = null;

            try {
                if (db != null) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(SQLManager.getInstance().getSql(db, "applicationTransaction", "loadStatusForTransaction"));
                    // A minTime of 0 or less means no lower time bound: both the extra fragment
                    // and its second parameter are left out.
                    if (minTime > 0L) {
                        buffer.append(" " + SQLManager.getInstance().getSql(db, "applicationTransaction", "loadStatusForTransaction.1"));
                    }

                    stat = this.createPreparedStatment(db, buffer.toString(), false);
                    stat.setInt(1, Integer.parseInt(transactionParadigm));
                    if (minTime > 0L) {
                        stat.setLong(2, minTime);
                    }

                    ResultSet rs = stat.executeQuery();
                    // A null result set returns early; finally still closes the statement and the
                    // media.
                    if (rs == null) {
                        return;
                    }

                    boolean more = true;
                    while(more = rs.next()) {
                        String transactionId = String.valueOf(rs.getLong(1));
                        String statusId = String.valueOf(rs.getInt(2));
                        int status = rs.getInt(3);
                        // route each status row to the map of its status type
                        if (statusId.equals("2")) {
                            timeStatus.put(transactionId, new Integer(status));
                        } else if (statusId.equals("1")) {
                            topologyStatus.put(transactionId, new Integer(status));
                        } else if (statusId.equals("4")) {
                            flowStatus.put(transactionId, new Integer(status));
                        } else if (statusId.equals("5")) {
                            dataStatus.put(transactionId, new Integer(status));
                        }
                    }

                    rs.close();
                }
            } catch (Exception e) {
                log.error("failed to load status for transactions of transaction paradigm " + transactionParadigm, e);
            } finally {
                if (stat != null) {
                    try {
                        stat.close();
                    } catch (Exception e) {
                    }
                }

                if (db != null) {
                    db.close();
                }
            }

            triggerTimeStamp("loadStatusForTransaction", false);
        }
    }

    /**
     * For each paradigm id, counts transactions that have a given value in a status dimension and
     * maps the id to an Integer. The dimension id must parse as an int. Without media every id
     * maps to 0. A null result set returns the map as it stands so far.
     */
    public Map countTransactionStatusForParadigms(String[] tprdgid, String stausDimId, int valuesId) {
        triggerTimeStamp("countTransactionStatusForParadigms", true);HashMap map = new HashMap();
        StringBuffer buffer = new StringBuffer();
        DBMedia db = this.getMedia();
        PreparedStatement stat = null;

        try {
            if (db != null) {
                boolean isOnline = false;
                // isOnline is a local false, so only the countAllTransactionStatusForParadigms
                // fragment is used and parameter 6 is never bound.
                if (isOnline) {
                    buffer.append(SQLManager.getInstance().getSql(db, "applicationTransaction", "countTransactionStatusForParadigms"));
                } else {
                    buffer.append(SQLManager.getInstance().getSql(db, "applicationTransaction", "countAllTransactionStatusForParadigms"));
                }

                for(int i = 0; i < tprdgid.length; ++i) {
                    stat = this.createPreparedStatment(db, buffer.toString(), false);
                    stat.setInt(1, isOnline ? 1 : 0);
                    stat.setInt(2, this.dataSessionRuntime == null ? 0 : Integer.parseInt(this.dataSessionRuntime.getId()));
                    // Parameters 3 to 5 are the dimension id, the value id and the paradigm id,
                    // after the online flag and the session id.
                    stat.setInt(3, Integer.parseInt(stausDimId));
                    stat.setInt(4, valuesId);
                    stat.setInt(5, Integer.parseInt(tprdgid[i]));
                    if (isOnline) {
                        stat.setInt(6, 2);
                    }

                    ResultSet rs = stat.executeQuery();
                    if (rs == null) {
                        return map;
                    }

                    boolean more = true;
                    while(more = rs.next()) {
                        Integer number = new Integer(rs.getInt(1));
                        map.put(tprdgid[i], number);
                    }

                    rs.close();
                }
            } else {
                for(int i = 0; i < tprdgid.length; ++i) {
                    map.put(tprdgid[i], new Integer(0));
                }
            }
        } catch (Exception e) {
            log.error("failed to count transaction status for paradigms", e);
        } finally {
            if (stat != null) {
                try {
                    stat.close();
                } catch (Exception e) {
                }
            }

            if (db != null) {
                db.close();
            }

        }

        triggerTimeStamp("countTransactionStatusForParadigms", false);
        return map;
    }

    /**
     * Counts transactions per paradigm id within a start–end window whose status matches any of
     * the given (dimension, value) pairs. A null or empty valuesIds returns an empty map right
     * away. stausDimIds and valuesIds are read in pairs, so valuesIds needs at least as many
     * entries as stausDimIds.
     */
    public Map countTransactionStatusForParadigms(String[] tprdgid, String[] stausDimIds, int[] valuesIds, long startTime, long endTime) {
        triggerTimeStamp("countTransactionStatusForParadigms2", true);HashMap map = new HashMap();
        if (valuesIds != null && valuesIds.length != 0) {
            StringBuffer buffer = new StringBuffer();

            DBMedia db = null;
            PreparedStatement stat = null;

            try {
                db = this.getMedia();
                if (db != null) {
                    // The SQL is the base fragment, then " AND ", then one parenthesised copy of
                    // the pair fragment per dimension id, joined with " OR ". Two ids give base
                    // AND ((p) OR (p)).
                    buffer.append(SQLManager.getInstance().getSql(db, "applicationTransaction", "countAllTransactionStatusForParadigmsByTime"));
                    String appendSql = SQLManager.getInstance().getSql(db, "applicationTransaction", "countAllTransactionStatusForParadigmsByTime.1");
                    buffer.append(" AND ");
                    // The outer parentheses keep the OR group from mixing with the AND conditions
                    // before it. They are added only when there is more than one value id.
                    if (valuesIds.length > 1) {
                        buffer.append("(");
                    }

                    for(int i = 0; i < stausDimIds.length; ++i) {
                        if (i > 0) {
                            buffer.append(" OR ");
                        }

                        buffer.append("(");
                        buffer.append(appendSql);
                        buffer.append(")");
                    }

                    if (valuesIds.length > 1) {
                        buffer.append(")");
                    }

                    for(int i = 0; i < tprdgid.length; ++i) {
                        stat = this.createPreparedStatment(db, buffer.toString(), false);
                        // Fixed parameters come first: session id, start, end, paradigm id. The
                        // dimension/value pairs start at position 5.
                        stat.setInt(1, this.dataSessionRuntime == null ? 0 : Integer.parseInt(this.dataSessionRuntime.getId()));
                        stat.setLong(2, startTime);
                        stat.setLong(3, endTime);
                        stat.setInt(4, Integer.parseInt(tprdgid[i]));
                        int t = 5;

                        // each status condition takes a dimension id and a value id
                        for(int j = 0; j < stausDimIds.length; ++t) {
                            stat.setInt(t++, Integer.parseInt(stausDimIds[j]));
                            stat.setInt(t, valuesIds[j]);
                            ++j;
                        }

                        ResultSet rs = stat.executeQuery();
                        if (rs == null) {
                            // A null result set returns what has been counted so far; finally
                            // closes the media.
                            return map;
                        }

                        boolean more = true;
                        while(more = rs.next()) {
                            Integer number = new Integer(rs.getInt(1));
                            map.put(tprdgid[i], number);
                        }

                        stat.close();
                        rs.close();
                    }
                } else {
                    for(int i = 0; i < tprdgid.length; ++i) {
                        map.put(tprdgid[i], new Integer(0));
                    }
                }
            } catch (Exception e) {
                log.error("failed to count transaction status for paradigms by time", e);
            } finally {
                if (stat != null) {
                    try {
                        stat.close();
                    } catch (Exception e) {
                    }
                }

                if (db != null) {
                    db.close();
                }
            }

            triggerTimeStamp("countTransactionStatusForParadigms2", false);
            return map;
        } else {
            return map;
        }
    }

    /**
     * Opens media, loads the statuses of one transaction through the two-argument overload, and
     * closes the media. Without media the transaction is left unchanged.
     */
    protected void loadStatusValues(Transaction transaction) {
        triggerTimeStamp("loadStatusValues", true);
        DBMedia db = this.getMedia();
        if (db != null) {
            this.loadStatusValues(db, transaction);
            db.close();
        }

        triggerTimeStamp("loadStatusValues", false);
    }

    /**
     * Loads a transaction's statuses from the runtime query, scoped to the session, and falls back
     * to the history query only when runtime returns no rows. The caller owns db. The transaction
     * id must parse as a long; otherwise the failure is only logged.
     */
    protected void loadStatusValues(DBMedia db, Transaction transaction) {
        PreparedStatement stmt = null;

        try {
            if (db != null) {
                stmt = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, "applicationTransaction", "loadStatusValues"));
                boolean isOnline = false;
                stmt.setInt(1, isOnline ? 1 : 0);
                stmt.setInt(2, this.dataSessionRuntime == null ? 0 : Integer.parseInt(this.dataSessionRuntime.getId()));
                stmt.setLong(3, Long.parseLong(transaction.getId()));
                ResultSet rs = stmt.executeQuery();
                boolean more = rs == null ? false : rs.next();
                // fall back to the history table when the runtime table has no rows
                boolean checkHistory = !more;

                for(; more; more = rs.next()) {
                    String.valueOf(rs.getLong(1));
                    final String type = String.valueOf(rs.getInt(2));
                    int status = rs.getInt(3);
                    // Each row sets one status, keyed by the status type id as a string. Later
                    // rows for the same type replace earlier ones.
                    transaction.setStatusForType(type, new TransactionStatus(status));
                }

                rs.close();
                if (checkHistory) {
                    // The history query binds only the transaction id; it has no online flag or
                    // session id.
                    stmt = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, "applicationTransaction", "loadHistoryStatusValues"));
                    stmt.setLong(1, Long.parseLong(transaction.getId()));
                    rs = stmt.executeQuery();

                    while(more = rs.next()) {
                        String.valueOf(rs.getLong(1));
                        final String type = String.valueOf(rs.getInt(2));
                        int status = rs.getInt(3);
                        transaction.setStatusForType(type, new TransactionStatus(status));
                    }

                    rs.close();
                }
            }
        } catch (Exception e) {
            // This log call leaves out the exception, and the transaction keeps any statuses set
            // before the failure.
            log.error("failed to load status values for transaction " + transaction.getId());
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }

        }
    }

    /**
     * Loads statuses for many transactions with one query. The ids are joined into "(5,9)" and
     * appended to the fragment, and each row is matched back through an id → Transaction map. A
     * null or empty array does nothing. The caller owns db.
     */
    protected void loadStatusValuesForSelectedTransactions(DBMedia db, Transaction[] trarr) {
        if (trarr != null && trarr.length != 0) {
            HashMap transMap = new HashMap();
            StringBuffer transIdsList = new StringBuffer();

            for(int i = 0; i < trarr.length; ++i) {
                if (transIdsList.length() != 0) {
                    transIdsList.append(",");
                }

                transIdsList.append(trarr[i].getId());
                // With duplicate ids, the id list repeats the value and the map keeps the last
                // Transaction for it.
                transMap.put(trarr[i].getId(), trarr[i]);
            }

            PreparedStatement stmt = null;

            try {
                if (db != null) {
                    StringBuffer buf = new StringBuffer();
                    buf.append(SQLManager.getInstance().getSql(db, "applicationTransaction", "loadStatusValuesForSelectedTransactions"));
                    buf.append("(" + transIdsList + ")");
                    stmt = db.getConnection().prepareStatement(buf.toString());
                    ResultSet rs = stmt.executeQuery();

                    while(rs.next()) {
                        String tranId = String.valueOf(rs.getLong(1));
                        // The row id is rebuilt with String.valueOf(long), so a requested id such
                        // as "07" finds no match. The resulting null causes an exception that is
                        // logged and stops the loop.
                        Transaction t = (Transaction)transMap.get(tranId);
                        String type = String.valueOf(rs.getInt(2));
                        int status = rs.getInt(3);
                        t.setStatusForType(type, new TransactionStatus(status));
                    }

                    rs.close();
                    return;
                }
            } catch (Exception e) {
                log.error("failed to load status values", e);
                return;
            } finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (Exception e) {
                    }
                }

            }

        }
    }

    /**
     * Returns one page of transactions before or after the query's transaction id. It returns null
     * when the query or its paradigm id is null, when the SQL is null, or on failure. Without
     * media it returns an empty array.
     */
    public Transaction[] getNextPrevTransactionFromDb(TransactionQuery tranQuery, int offset, int numRows, boolean forward) {
        if (tranQuery == null) {
            return null;
        } else {
            String paradigmid = tranQuery.getParadigmId();
            if (paradigmid == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Failed to get next transaction due to empty transaction paradigm id");
                }

                return null;
            } else {
                this.triggerTimeStamp("getNextPrevTransactionFromDb", true);
                DBMedia db = this.getMedia();
                PreparedStatement stat = null;
                ArrayList list = new ArrayList();
                if (db != null) {
                    String sql = this.createNextPrevTransactionQueryString(db, tranQuery, offset, numRows, forward);
                    if (sql == null) {
                        return null;
                    }

                    try {
                        // The statement is bound with the same offset and numRows that shaped the
                        // SQL, so the LIMIT placeholders exist exactly when they are bound.
                        stat = this.createNextPrevTransactionStatement(db, sql, tranQuery, offset, numRows);
                        this.addTransactionFromDb(db, list, stat, numRows);
                    } catch (Exception e) {
                        log.error("failed to create transactions query (" + sql + ")", e);
                        return null;
                    } finally {
                        if (stat != null) {
                            try {
                                stat.close();
                            } catch (Exception e) {
                            }
                        }

                        db.close();
                    }
                }

                // Backward pages are queried in descending order. Reversing returns them
                // ascending, as forward pages are; for example 10, 9, 8 becomes 8, 9, 10.
                if (!forward) {
                    Collections.reverse(list);
                }

                this.triggerTimeStamp("getNextPrevTransactionFromDb", false);
                return (Transaction[])list.toArray(new Transaction[list.size()]);
            }
        }
    }

    /**
     * Executes the statement and adds up to numRows transactions built by
     * getTransactionFromResulSet. For example, numRows 3 with 5 matching rows adds 3. Although the
     * method declares Exception, errors are logged and the rows already added stay in the list.
     */
    public void addTransactionFromDb(DBMedia db, ArrayList list, PreparedStatement stat, int numRows) throws Exception {
        if (db != null) {
            try {
                ResultSet rs = stat.executeQuery();
                if (rs != null) {
                    // numRows of -1 means no row limit
                    for(int n = 0; (numRows == -1 || n < numRows) && rs.next(); ++n) {
                        Transaction tran = this.getTransactionFromResulSet(rs);
                        list.add(tran);
                    }

                    rs.close();
                }
            } catch (Exception e) {
                log.error("Failed to get transaction from db", e);
                return;
            }

        }
    }

    /**
     * Joins the page SQL in this order: base fragment, optional paradigm filter, optional boundary
     * at the transaction id (2a forward, 2b backward), session fragment, desc or asc ordering,
     * optional limit. createNextPrevTransactionStatement binds placeholders in that same order.
     */
    protected String createNextPrevTransactionQueryString(DBMedia db, TransactionQuery tranQuery, int offset, int numRows, boolean forward) {
        tranQuery.isUsingStatuses();
        String paradigmId = tranQuery.getParadigmId();
        String transId = tranQuery.getTranId();
        StringBuffer buf = new StringBuffer();
        String nextToken = " and";
        buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionFromDb"));
        // The " and" joiner is added before each optional filter only when that filter is present,
        // so the joiners match the filters.
        if (paradigmId != null && !paradigmId.equals("")) {
            buf.append(nextToken);
            buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionFromDb.1"));
        }

        if (transId != null && !transId.equals("")) {
            buf.append(nextToken);
            if (forward) {
                buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionFromDb.2a"));
            } else {
                buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionFromDb.2b"));
            }
        }

        buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionFromDbBySessionId.1"));
        if (!forward) {
            buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionFromDb.desc"));
        } else {
            buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionFromDb.asc"));
        }

        // A numRows of -1 leaves out the limit fragment, and the statement builder then skips the
        // offset and row-count parameters.
        if (numRows != -1) {
            buf.append(SQLManager.getInstance().getSql(db, "transaction", "limitRows"));
        }

        return buf.toString();
    }

    /**
     * Binds placeholders in order with a running position. For paradigm "3", an empty transaction
     * id, offset -1 and numRows 20, it binds 1 = 3, 2 = session id, 3 = 0 and 4 = 20. The
     * transaction id is bound with setInt, so it must fit an int.
     */
    protected PreparedStatement createNextPrevTransactionStatement(DBMedia db, String sql, TransactionQuery tranQuery, int offset, int numRows) throws Exception {
        tranQuery.isUsingStatuses();
        String paradigmId = tranQuery.getParadigmId();
        String transId = tranQuery.getTranId();
        int pos = 0;
        PreparedStatement stat = this.createPreparedStatment(db, sql, false);
        if (paradigmId != null && !paradigmId.equals("")) {
            ++pos;
            stat.setInt(pos, Integer.parseInt(paradigmId));
        }

        if (transId != null && !transId.equals("")) {
            ++pos;
            stat.setInt(pos, Integer.parseInt(transId));
        }

        ++pos;
        // Unlike the count methods above, there is no fallback to 0 here: the session runtime must
        // be present and its id numeric.
        stat.setInt(pos, Integer.parseInt(this.getDataSessionRuntime().getId()));
        if (numRows != -1) {
            ++pos;
            // An offset of -1 is bound as 0, which starts the page at the first row.
            if (offset != -1) {
                stat.setInt(pos, offset);
            } else {
                stat.setInt(pos, 0);
            }

            ++pos;
            stat.setInt(pos, numRows);
        }

        return stat;
    }

    /**
     * Synchronized, so calls on the same handler run one at a time. Returns the first row's id as
     * a string, or null when there are no rows or the query fails.
     */
    public synchronized String getLastTransactionId(TransactionQuery tranQuery) {
        triggerTimeStamp("getLastTransactionId", true);String result = null;
        DBMedia db = null;
        PreparedStatement stat = null;

        try {
            db = this.getMedia();
            String sql = this.createGetLastTransactionIdQueryString(db, tranQuery);
            stat = this.createGetLastTransactionIdStatement(db, sql, tranQuery);
            ResultSet rs = stat.executeQuery();
            if (rs != null && rs.next()) {
                result = String.valueOf(rs.getLong(1));
            }

            rs.close();
        } catch (Exception e) {
            log.error("failed to get last transaction id", e);
        } finally {
            if (stat != null) {
                try {
                    stat.close();
                } catch (Exception e) {
                }
            }

            if (db != null) {
                db.close();
            }

        }

        triggerTimeStamp("getLastTransactionId", false);
        return result;
    }

    /**
     * Builds the SQL from the base fragment, an optional paradigm fragment and the session
     * fragment. No " and" joiner is inserted here, unlike the page and count builders.
     */
    protected String createGetLastTransactionIdQueryString(DBMedia db, TransactionQuery tranQuery) {
        tranQuery.isUsingStatuses();
        String paradigmId = tranQuery.getParadigmId();
        StringBuffer buf = new StringBuffer();
        buf.append(SQLManager.getInstance().getSql(db, "transaction", "getLastTransactionId"));
        if (paradigmId != null && !paradigmId.equals("")) {
            buf.append(SQLManager.getInstance().getSql(db, "transaction", "getLastTransactionId.1"));
        }

        buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionFromDbBySessionId.1"));
        return buf.toString();
    }

    /**
     * Binds the optional paradigm id first and then the session id, in the order its paired
     * builder adds their fragments.
     */
    protected PreparedStatement createGetLastTransactionIdStatement(DBMedia db, String sql, TransactionQuery tranQuery) throws Exception {
        tranQuery.isUsingStatuses();
        String paradigmId = tranQuery.getParadigmId();
        PreparedStatement stat = this.createPreparedStatment(db, sql, false);
        int pos = 0;
        if (paradigmId != null && !paradigmId.equals("")) {
            ++pos;
            stat.setInt(pos, Integer.parseInt(paradigmId));
        }

        ++pos;
        stat.setInt(pos, Integer.parseInt(this.getDataSessionRuntime().getId()));
        return stat;
    }

    /**
     * Counts the transactions matching the same filters as the page query, but without ordering or
     * limit. Returns -1 for a null query, with no media, on failure, or when no row comes back.
     */
    public int getTransactionsCountFromDb(TransactionQuery tranQuery, boolean forward) {
        if (tranQuery == null) {
            return -1;
        } else {
            triggerTimeStamp("getTransactionsCountFromDb", true);int result = -1;
            DBMedia db = this.getMedia();
            PreparedStatement stat = null;

            try {
                if (db != null) {
                    String sql = this.createTransactionsCountQueryString(db, tranQuery, forward);
                    stat = this.createTransactionsCountStatement(db, sql, tranQuery, false);
                    ResultSet rs = stat.executeQuery();
                    if (rs != null && rs.next()) {
                        result = rs.getInt(1);
                    }

                    rs.close();
                }
            } catch (Exception e) {
                log.error("failed to get transactions count", e);
            } finally {
                if (stat != null) {
                    try {
                        stat.close();
                    } catch (Exception e) {
                    }
                }

                if (db != null) {
                    db.close();
                }

            }

            triggerTimeStamp("getTransactionsCountFromDb", false);
            return result;
        }
    }

    /**
     * Same filter chain as createNextPrevTransactionQueryString, starting from the count fragment
     * and ending at the session fragment, with no ordering or limit.
     */
    protected String createTransactionsCountQueryString(DBMedia db, TransactionQuery tranQuery, boolean forward) {
        tranQuery.isUsingStatuses();
        String paradigmId = tranQuery.getParadigmId();
        String transId = tranQuery.getTranId();
        StringBuffer buf = new StringBuffer();
        String nextToken = " and";
        buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionCountFromDb"));
        if (paradigmId != null && !paradigmId.equals("")) {
            buf.append(nextToken);
            buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionFromDb.1"));
        }

        if (transId != null && !transId.equals("")) {
            buf.append(nextToken);
            if (forward) {
                buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionFromDb.2a"));
            } else {
                buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionFromDb.2b"));
            }
        }

        buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionFromDbBySessionId.1"));
        return buf.toString();
    }

    /**
     * Binds the paradigm id, then the transaction id, then the session id, skipping any filter
     * that its builder left out.
     */
    protected PreparedStatement createTransactionsCountStatement(DBMedia db, String sql, TransactionQuery tranQuery, boolean forward) throws Exception {
        tranQuery.isUsingStatuses();
        String paradigmId = tranQuery.getParadigmId();
        String transId = tranQuery.getTranId();
        PreparedStatement stat = this.createPreparedStatment(db, sql, false);
        int pos = 0;
        if (paradigmId != null && !paradigmId.equals("")) {
            ++pos;
            stat.setInt(pos, Integer.parseInt(paradigmId));
        }

        if (transId != null && !transId.equals("")) {
            ++pos;
            stat.setInt(pos, Integer.parseInt(transId));
        }

        ++pos;
        stat.setInt(pos, Integer.parseInt(this.getDataSessionRuntime().getId()));
        return stat;
    }

    /**
     * Same count as getTransactionsCountFromDb, but built inline from explicit paradigm and
     * transaction ids instead of a TransactionQuery. Returns -1 with no media, on failure or when
     * no row is returned.
     */
    public int getTransactionsCountFromDbByParadigmId(String paradigmid, String transId, boolean forward) {
        triggerTimeStamp("getTransactionsCountFromDbByParadigmId", true);int result = -1;
        DBMedia db = this.getMedia();
        PreparedStatement stat = null;

        try {
            new ArrayList();
            if (db != null) {
                StringBuffer buf = new StringBuffer();
                String nextToken = " and";
                buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionCountFromDb"));
                if (paradigmid != null && !paradigmid.equals("")) {
                    buf.append(nextToken);
                    buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionFromDb.1"));
                }

                if (transId != null && !transId.equals("")) {
                    buf.append(nextToken);
                    if (forward) {
                        buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionFromDb.2a"));
                    } else {
                        buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionFromDb.2b"));
                    }
                }

                // Placeholders are bound below under the same empty checks that chose the
                // fragments, so their positions match.
                buf.append(SQLManager.getInstance().getSql(db, "transaction", "getTransactionFromDbBySessionId.1"));
                int pos = 0;
                stat = this.createPreparedStatment(db, buf.toString(), false);
                if (paradigmid != null && !paradigmid.equals("")) {
                    ++pos;
                    stat.setInt(pos, Integer.parseInt(paradigmid));
                }

                if (transId != null && !transId.equals("")) {
                    ++pos;
                    stat.setInt(pos, Integer.parseInt(transId));
                }

                ++pos;
                stat.setInt(pos, Integer.parseInt(this.getDataSessionRuntime().getId()));
                ResultSet rs = stat.executeQuery();
                if (rs != null && rs.next()) {
                    result = rs.getInt(1);
                }

                rs.close();
            }
        } catch (Exception e) {
            log.error("failed to get transaction count from db by paradigm id " + paradigmid);
        } finally {
            if (stat != null) {
                try {
                    stat.close();
                } catch (Exception e) {
                }
            }

            if (db != null) {
                db.close();
            }
        }

        triggerTimeStamp("getTransactionsCountFromDbByParadigmId", false);
        return result;
    }

    /**
     * Returns the status value ids of one dimension as strings. The set is empty with no media, on
     * failure or when there are no rows. It uses the two-argument createPreparedStatment overload.
     */
    public HashSet getStatusValuesForDimension(int dimensionId) {
        triggerTimeStamp("getStatusValuesForDimension", true);HashSet set = new HashSet();
        DBMedia db = this.getMedia();
        PreparedStatement stat = null;

        try {
            if (db != null) {
                String sql = SQLManager.getInstance().getSql(db, "applicationTransaction", "getStatusValuesForDimension");
                stat = this.createPreparedStatment(db, sql);
                stat.setInt(1, dimensionId);
                ResultSet rs = stat.executeQuery();
                if (rs == null) {
                    return set;
                }

                boolean more = true;
                while(more = rs.next()) {
                    String statusId = String.valueOf(rs.getInt(1));
                    set.add(statusId);
                }

                rs.close();
            }
        } catch (Exception e) {
            log.error("failed to get status values for dimenstion id " + dimensionId);
        } finally {
            if (stat != null) {
                try {
                    stat.close();
                } catch (Exception e) {
                }
            }

            if (db != null) {
                db.close();
            }
        }

        triggerTimeStamp("getStatusValuesForDimension", false);
        return set;
    }

    /**
     * Loads transactions whose system state is in sysState, from history and then runtime, into
     * one array. The set becomes text such as "(1,3)", in HashSet iteration order, and is appended
     * to the SQL. A timeCreated of -1 drops the creation-time filter.
     */
    public Transaction[] getTransactionFromRepositoryByStatus(TransactionQuery tranQuery, HashSet sysState, long timeCreated) {
        triggerTimeStamp("getTransactionFromdbByStatus", true);
        String sysStates = StringUtil.getDelimitedListFromCollection(sysState, "(", ")", ",");
        DBMedia db = this.getMedia();
        ArrayList list = new ArrayList();
        if (db != null) {
            this.addAllTransactionFromdb(db, list, true, tranQuery, sysStates, timeCreated);
            this.addAllTransactionFromdb(db, list, false, tranQuery, sysStates, timeCreated);
            db.close();
        }

        this.triggerTimeStamp("getTransactionFromdbByStatus", false);
        return (Transaction[])list.toArray(new Transaction[list.size()]);
    }

    /**
     * Runs the history or runtime variant of the state query and adds the rows. The column order
     * is the same as in updateOfflineRuntimeTransactionFromDbByParadigmId. Parameters are bound
     * with a running position; failures are logged. The caller owns db.
     */
    protected void addAllTransactionFromdb(DBMedia db, ArrayList list, boolean isHistory, TransactionQuery tranQuery, String sysStates, long timeCreated) {
        if (db != null) {
            String nextToken = " where ";
            PreparedStatement stat = null;

            try {
                StringBuffer buf = new StringBuffer();
                buf.append(SQLManager.getInstance().getSql(db, "applicationTransaction", isHistory ? "getAllHistoryTransactionFromDbByParadigmIdAndSystemState" : "getAllTransactionFromDbByParadigmIdAndSystemState"));
                buf.append(sysStates);
                // The time filter is introduced with " where " after the state list, and its value
                // is bound last.
                if (timeCreated != -1L) {
                    buf.append(nextToken);
                    buf.append(SQLManager.getInstance().getSql(db, "applicationTransaction", "getTransactionsByStatus.2"));
                }

                stat = this.createPreparedStatment(db, buf.toString(), false);
                int pos = 1;
                // only the runtime table is filtered by online flag and session
                if (!isHistory) {
                    boolean isOnline = false;
                    stat.setBoolean(pos++, isOnline);
                    stat.setInt(pos++, this.dataSessionRuntime == null ? 0 : Integer.parseInt(this.dataSessionRuntime.getId()));
                }

                String paradigmid = tranQuery.getParadigmId();
                if (paradigmid != null) {
                    stat.setInt(pos++, Integer.parseInt(paradigmid));
                }

                if (timeCreated != -1L) {
                    stat.setLong(pos++, timeCreated);
                }

                boolean more = true;
                ResultSet rs = stat.executeQuery();

                while(more = rs.next()) {
                    Transaction tran = new Transaction();
                    tran.setId(String.valueOf(rs.getLong(1)));
                    tran.setTransactionParadigmID(String.valueOf(rs.getInt(2)));
                    tran.setCreatedTimeStamp(rs.getLong(3));
                    tran.setLastModified(rs.getLong(4));
                    tran.setSystemState(rs.getInt(5));
                    tran.setApplicationName(rs.getString(6));
                    list.add(tran);
                }

                rs.close();
                return;
            } catch (Exception e) {
                log.error("Failed to get transaction from db by id ", e);
                return;
            } finally {
                if (stat != null) {
                    try {
                        stat.close();
                    } catch (Exception e) {
                    }
                }

            }

        }
    }

    /**
     * Returns a new array holding the same Transaction objects that
     * getTransactionFromDbForParentTransaction found.
     */
    public Transaction[] getAllTransactionsFromDbForParentTransaction(Transaction parentTransaction, HashMap dummies) {
        Transaction[] rarr = this.getTransactionFromDbForParentTransaction(parentTransaction);
        Transaction[] allarr = new Transaction[rarr.length];
        System.arraycopy(rarr, 0, allarr, 0, rarr.length);
        return allarr;
    }

    /**
     * Loads all children of the parent, with no filter on a child transaction id.
     */
    public Transaction[] getTransactionFromDbForParentTransaction(Transaction parentTransaction) {
        return this.getTransactionFromDbForParentTransaction(parentTransaction, null);
    }

    /**
     * Loads the child transactions of a parent. A null tranId selects the plural fragments for all
     * children; otherwise the singular ones narrow the result to that id. A null parent returns an
     * empty array, and so does a missing media.
     */
    public Transaction[] getTransactionFromDbForParentTransaction(Transaction parentTransaction, String tranId) {
        if (parentTransaction == null) {
            return new Transaction[0];
        } else {
            this.triggerTimeStamp("getTransactionFromDbForParentTransaction", true);
            ArrayList list = new ArrayList();
            DBMedia db = this.getMedia();
            if (db != null) {
                this.addTransactionFromDbForParentTransaction(db, list, SQLManager.getInstance().getSql(db, "applicationTransaction", tranId == null ? "getTransactionsByParentTransaction" : "getTransactionByParentTransaction"), parentTransaction, tranId);
                // fall back to the history table when nothing is found at runtime
                if (list.isEmpty()) {
                    this.addTransactionFromDbForParentTransaction(db, list, SQLManager.getInstance().getSql(db, "applicationTransaction", tranId == null ? "getHistoryTransactionsByParentTransaction" : "getHistoryTransactionByParentTransaction"), parentTransaction, tranId);
                }

                db.close();
            }

            Transaction[] trans = (Transaction[])list.toArray(new Transaction[list.size()]);
            this.triggerTimeStamp("getTransactionFromDbForParentTransaction", false);
            return trans;
        }
    }

    /**
     * Binds the parent id as a long at position 1 and, when given, tranId at position 2. A
     * non-numeric id is logged and leaves the list unchanged. The caller owns db.
     */
    protected void addTransactionFromDbForParentTransaction(DBMedia db, ArrayList list, String sql, Transaction parentTransaction, String tranId) {
        if (db != null) {
            PreparedStatement stmt = null;

            try {
                stmt = db.getConnection().prepareStatement(sql);
                stmt.setLong(1, Long.parseLong(parentTransaction.getId()));
                if (tranId != null) {
                    stmt.setLong(2, Long.parseLong(tranId));
                }

                ResultSet rs = stmt.executeQuery();
                if (rs == null) {
                    return;
                }

                while(rs.next()) {
                    Transaction tran = this.getTransactionFromResulSet(rs);
                    list.add(tran);
                }

                rs.close();
            } catch (Exception e) {
                log.error("Failed to addRoutineFromDbForTransaction", e);
                return;
            } finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (Exception e) {
                    }
                }

            }

        }
    }
}
