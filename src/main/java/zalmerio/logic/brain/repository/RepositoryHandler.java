/*
 * Base class for repository handlers: it picks the database connection for a session and runs
 * small id lookups. The constructor decides whether the session is online, and getMedia0 and
 * getAccount use that flag to choose between the online data account and the regular data account
 * of BrainConfigurationRepository. The offline flag makes getMedia return null, and getMedia0
 * ignores it. The id helpers log failures instead of throwing, and return 0 or null.
 */
package zalmerio.logic.brain.repository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.util.LogicMediaManager;

public class RepositoryHandler {

    protected Logger log = Logger.getLogger(getClass());

    protected static Logger globalLog = Logger.getLogger(RepositoryHandler.class);

    protected DataSessionRuntime dataSessionRuntime;

    /**
     * When true, getMedia returns null, so subclasses using it must handle a missing connection.
     */
    protected boolean offline = false;

    protected boolean localId = true;

    /**
     * Set only by the constructor taking a runtime; the no-argument constructor leaves it false,
     * so such a handler uses the regular data account.
     */
    protected boolean isOnlineSession = false;

    protected BrainSessionConfigurationRepository sessionConfigRep;

    public static final boolean PEROF_TEST = false;

    public RepositoryHandler(DataSessionRuntime _dataSessionRuntime) {
        dataSessionRuntime = _dataSessionRuntime;
        // A null runtime counts as online, and the short-circuit keeps getId from being called on
        // null; a runtime whose id is "0" is also online.
        isOnlineSession = (dataSessionRuntime == null || dataSessionRuntime.getId().equals("0"));
    }

    public RepositoryHandler(DataSessionRuntime dataSessionRuntime, BrainSessionConfigurationRepository sessionConfigRep) {
        this(dataSessionRuntime);
        this.sessionConfigRep = sessionConfigRep;
    }

    public RepositoryHandler() {

    }

    /**
     * Always uses the regular data account, whatever kind of session this is.
     */
    protected DBMedia getAdminMedia() {
        return LogicMediaManager.getInstance().getDBMedia(BrainConfigurationRepository.getRepository().getDbDataAccount());
    }

    /**
     * Callers get null while offline; getMedia0 skips this check when a connection is needed
     * anyway.
     */
    protected DBMedia getMedia() {
        if (offline) return null;
        return getMedia0();
    }

    protected DBMedia getMedia0() {
        if (isOnlineSession) return LogicMediaManager.getInstance().getDBMedia(BrainConfigurationRepository.getRepository().getDbOnlioneDataAccount());
        return LogicMediaManager.getInstance().getDBMedia(BrainConfigurationRepository.getRepository().getDbDataAccount());
    }

    /**
     * Makes the same online/regular choice as getMedia0 but returns the account instead of the
     * media built from it.
     */
    public DBAccount getAccount() {
        if (isOnlineSession) return BrainConfigurationRepository.getRepository().getDbOnlioneDataAccount();
        return BrainConfigurationRepository.getRepository().getDbDataAccount();
    }

    /**
     * Static and synchronized, so it locks on the class and serializes calls across all handlers.
     * The SQL text comes from SQLManager under the given script name and the key "getMaxId". The
     * result is 0 when db is null, when no row comes back, or when any exception is caught. A SQL
     * NULL maximum also reads as 0, because getLong maps NULL to 0.
     */
    protected static synchronized long getMaxId(DBMedia db, String sqlScript) {
        long result = 0;
        if (db == null) return result;
        try {
            String sql = SQLManager.getInstance().getSql(db, sqlScript, "getMaxId");
            PreparedStatement stat = db.getConnection().prepareStatement(sql);
            if (stat != null) {
                ResultSet rs = stat.executeQuery();
                if (rs != null && rs.next()) {
                    result = rs.getLong(1);
                }
                if (rs != null) rs.close();
                stat.close();
            }
        } catch (Exception e) {
            globalLog.error("Failed to getMaxId id", e);
        }
        return result;
    }

    protected PreparedStatement createPreparedStatment(DBMedia db, String query) {
        return createPreparedStatment(db, query, false);
    }

    /**
     * Returns null when the media is not connected or when prepare fails. Generated keys are
     * requested only when the caller asks and the media reports support. The caller owns the
     * statement and must close it.
     */
    protected PreparedStatement createPreparedStatment(DBMedia db, String query, boolean returnGenerated) {
        if (!db.isConnected()) return null;
        PreparedStatement result = null;
        try {
            if (returnGenerated && db.isSupportGeneratedKeys()) result = db.getConnection().prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            else result = db.getConnection().prepareStatement(query);
        } catch (Exception e) {
            log.error("failed to prepare statment " + query, e);
        }
        return result;
    }

    /**
     * Builds a MAX query from the column and table names and returns the value as text, or null on
     * error or when no row comes back. Over an empty table MAX yields one NULL row, which getLong
     * turns into 0, so the result is "0".
     */
    protected String getLastId(DBMedia db, String columnName, String tableName) {
        String result = null;
        try {
            PreparedStatement stmt = db.getConnection().prepareStatement("select MAX(" + columnName + ") from " + tableName);
            ResultSet rs = stmt.executeQuery();
            if (rs != null && rs.next()) {
                result = String.valueOf(rs.getLong(1));
            }
            rs.close();
            stmt.close();
        } catch (Exception ex) {
            log.error("Failed to get last id", ex);
        }
        return result;
    }

    /**
     * Reads the first generated key of a statement that has already run, using toString so any key
     * type works. The result set and statement are left open. A missing row gives null, and so
     * does a NULL key, because its toString throws, the exception is caught and logged, and result
     * is never set.
     */
    public String getLastId(PreparedStatement stmt) {
        String result = null;
        try {
            ResultSet rs = stmt.getGeneratedKeys();
            if (rs != null && rs.next()) {
                result = rs.getObject(1).toString();
            }
        } catch (Exception ex) {
            log.error("Failed to get last id", ex);
        }
        return result;
    }

    /**
     * Same as the MAX lookup above, except that SQLManager supplies the SQL by module name and key
     * instead of it being built from a column and table.
     */
    public String getLastId0(DBMedia db, String sqlModuleName, String sqlKey) {
        String result = null;
        try {
            PreparedStatement stmt = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, sqlModuleName, sqlKey));
            ResultSet rs = stmt.executeQuery();
            if (rs != null && rs.next()) {
                result = String.valueOf(rs.getLong(1));
            }
            rs.close();
            stmt.close();
        } catch (Exception ex) {
            log.error("Failed to get last id 0", ex);
        }
        return result;
    }

    public DataSessionRuntime getDataSessionRuntime() {
        return dataSessionRuntime;
    }

    public void setDataSessionRuntime(DataSessionRuntime dataSessionRuntime) {
        this.dataSessionRuntime = dataSessionRuntime;
    }

    /**
     * Raw map from a timing key to a start time as a Long in milliseconds, read and removed by
     * releasTriggerTimeStamp.
     */
    HashMap timeTrigger = new HashMap();

    public void triggerTimeStamp(String key, boolean trigOrReleas) {
    }

    /**
     * When no start is recorded it prints a notice and returns. Otherwise it prints the elapsed
     * milliseconds and removes the key, so each recorded start is reported once.
     */
    public void releasTriggerTimeStamp(String key) {
        Long l = (Long) timeTrigger.get(key);
        if (l == null) {
            System.out.println("Key already trigged " + key);
            return;
        }
        long now = System.currentTimeMillis();
        long time = now - l;
        System.out.println("Key: " + key + " Period: " + time + "ms");
        timeTrigger.remove(key);
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isLocalId() {
        return localId;
    }

    public void setLocalId(boolean localId) {
        this.localId = localId;
    }

    public BrainSessionConfigurationRepository getSessionConfigRep() {
        return sessionConfigRep;
    }

    public void setSessionConfigRep(BrainSessionConfigurationRepository sessionConfigRep) {
        this.sessionConfigRep = sessionConfigRep;
    }
}
