/*
 * Sets up the application's own logging database from per-database-type SQL scripts and saves the
 * connection accounts that point at it. At construction the singleton reads an XML catalogue that
 * maps each database type and action to an ordered list of script files, plus the outcome of the
 * previous run. createTxExpoDb runs the requested actions in a fixed order through runScript,
 * which splits each script into statements with getSqlStatements and executes them over a fresh
 * connection. After a clean run it saves the account, touches a change-marker file and restarts
 * the configuration manager. createXpoLogicDB instead hands the work to an external loader
 * process.
 */
package zalmerio.logic.ui.admin.system;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.media.db.XpoDriverInfo;
import zalmerio.eye.media.db.XpoDriversManager;
import zalmerio.eye.media.db.admin.DBAccountBuilder;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.tools.loaders.ProcessLoaderHelper;
import zalmerio.eye.util.InputStreamConsumer;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.util.LogicMediaManager;

public class LogicCreatorManager {

    /**
     * Shared across all instances because the logger is static.
     */
    protected static Logger log = Logger.getLogger(LogicCreatorManager.class);
    /**
     * All script and catalogue paths below are built under the configured root path, so changing
     * the root moves every file this class reads or writes.
     */
    public static final String DB_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/db/";
    public static final String DB_CREATOR_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/db/dbcreator/";
    public static final String DB_CREATOR_FILE = DB_CREATOR_PATH + "dbCreatorScripts.xml";
    public static final String DB_CREATOR_EXECUTION_FILE = DB_CREATOR_PATH + "execHistory.xml";
    public static final String DB_CREATION_SCRIPTS_TAG = "dbCreationScripts";
    public static final String DB_TAG = "db";
    public static final String ACTION_TAG = "action";
    public static final String SQL_TAG = "sql";
    public static final String NAME_ATT = "name";
    public static final String STMT_SEP_ATT = "statementSeperator";
    /**
     * Placeholder that runScript replaces in every statement with the builder's database name
     * before executing it.
     */
    public static final String TXEXPO_DB_NAME = "[TXEXPO_DB_NAME]";
    public static final String LAST_EXECUTION_TAG = "LastExecution";
    public static final String DATE_ATT = "date";
    public static final String STAT_ATT = "status";
    public static final String MESSAGE_TAG = "Message";
    public static final String VALUE_ATT = "value";
    /**
     * Default statement separator used when an sql element carries no statementSeperator
     * attribute.
     */
    private static final String DEF_STMT_SEP = ";";
    private static final String DEF_START_COMMENT = "/*";
    private static final String DEF_END_COMMENT = "*/";
    private static final String RESET_TX_EXPO = "resetXpologic";
    private static final String CREATE_TX_EXPO = "createXpologic";
    private static final String BUILD_TX_EXPO = "buildXpologic";
    private static final String INIT_TX_EXPO = "initXpologic";
    private static final String OPTIMIZE_TX_EXPO = "optimizeXpologic";
    private static final String CLEAR_TX_EXPO_CONFIGURATION = "clearConfiguration";
    private static final String CLEAR_TX_EXPO_DATA = "clearData";
    private static final String BUILD_TX_EXPO_ONLINE = "buildXpologicOnline";
    private static final String INIT_TX_EXPO_ONLINE = "initXpologicOnline";
    /**
     * Status codes stored in lastExecutionStatus and written to the execution history file;
     * getLastExecutionStatus turns them into display text.
     */
    public static final int NO_STAT = 0;
    public static final int SUCCESS_STAT = 1;
    public static final int FAIL_STAT = 2;
    /**
     * Maps "<dbType>_<action>" keys to LinkedLists of SqlWrapper, in document order; filled by
     * setScriptsConfiguration and read by getSqlScripts.
     */
    private HashMap dbScripts = new HashMap();
    protected long lastExecutionDate;
    protected int lastExecutionStatus;
    protected List lastErrorMessages;
    /**
     * Created eagerly when the class loads, so the catalogue and last-run data are read once,
     * before the first getInstance call returns.
     */
    private static LogicCreatorManager current = new LogicCreatorManager();

    public static LogicCreatorManager getInstance() {
        return current;
    }

    /**
     * Private so callers go through getInstance; loadExecutionData also seeds lastErrorMessages
     * with an empty list so the getter does not return null before any run.
     */
    private LogicCreatorManager() {
        loadSqlActions();
        loadExecutionData();
    }

    /**
     * Return the XpoDriverInfo entries supported by the TxExpo installer
     */
    public XpoDriverInfo[] getLogicSupportedDrivers() {
        // Keeps a driver only if its type is non-empty and either has a build script on disk or is
        // one of the two special types "datasource" and "other". For example type "oracle" is
        // checked against DB_PATH + "oracle/scripts/BuildXpologic.sql".
        XpoDriversManager driverMgr = XpoDriversManager.getInstance();
        List list = driverMgr.getAllDriversList();
        List result = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            XpoDriverInfo driver = (XpoDriverInfo) list.get(i);
            String type = driver.getType();
            if (type == null || type.length() <= 0) {
                continue;
            }
            File f = new File(DB_PATH + type + "/scripts/BuildXpologic.sql");
            if (f.exists() || type.equals("datasource") || type.equals("other")) {
                result.add(driver);
            }
        }
        return (XpoDriverInfo[]) result.toArray(new XpoDriverInfo[result.size()]);
    }

    /**
     * Runs the selected steps in the order reset, create, build, init, optimize, clear data, clear
     * configuration; each step after reset runs only while the messages so far are null or empty,
     * so the first failing step stops the rest. Synchronized because it rewrites the shared
     * last-run fields and the builder's account.
     */
    public synchronized List createTxExpoDb(DBAccountBuilder builder, boolean resetDb, boolean createDb,
            boolean buildDb, boolean initDb, boolean optimizeDb, boolean clearData, boolean clearConf) {
        lastExecutionDate = System.currentTimeMillis();
        lastExecutionStatus = NO_STAT;
        lastErrorMessages = new LinkedList();
        // Returns before anything is saved, so a demo refusal does not overwrite the stored
        // execution history.
        if (ZalmerioLicenseManager.getInstance().isDemo()) {
            lastErrorMessages.add("Database settings are not available in trial version");
            return lastErrorMessages;
        }
        if (builder == null) {
            lastErrorMessages.add("No builder available");
            return lastErrorMessages;
        }
        // Rebuilds the builder's account from its current fields before any script opens a
        // connection with it.
        builder.updateDbAccount();
        if (resetDb) {
            // The reset step uses stopWhenError false and its return value is not assigned, so
            // reset messages never block the steps that follow. The hasCreateDbScript result is
            // passed as useDefaultDB, so the connection drops the database name only when a create
            // script exists for this type.
            runScript(builder, RESET_TX_EXPO, hasCreateDbScript(builder.getDbDriverType()), false);
        }
        if ((createDb && (lastErrorMessages == null || lastErrorMessages.isEmpty()))) {
            // runScript returns null when all statements succeed, which the checks below treat the
            // same as an empty list.
            lastErrorMessages = runScript(builder, CREATE_TX_EXPO, hasCreateDbScript(builder.getDbDriverType()));
        }
        if ((buildDb && (lastErrorMessages == null || lastErrorMessages.isEmpty()))) {
            // Account kind picks the script set: the main account uses BUILD_TX_EXPO, any other
            // uses BUILD_TX_EXPO_ONLINE; the init step below chooses the same way.
            lastErrorMessages = runScript(builder, builder.isTxExpoAccount() ? BUILD_TX_EXPO : BUILD_TX_EXPO_ONLINE, false);
        }
        if ((initDb && (lastErrorMessages == null || lastErrorMessages.isEmpty()))) {
            lastErrorMessages = runScript(builder, builder.isTxExpoAccount() ? INIT_TX_EXPO : INIT_TX_EXPO_ONLINE, false);
        }
        if ((optimizeDb && (lastErrorMessages == null || lastErrorMessages.isEmpty()))) {
            lastErrorMessages = runScript(builder, OPTIMIZE_TX_EXPO, false);
        }
        if ((clearData && (lastErrorMessages == null || lastErrorMessages.isEmpty()))) {
            lastErrorMessages = runScript(builder, CLEAR_TX_EXPO_DATA, false);
        }
        if ((clearConf && (lastErrorMessages == null || lastErrorMessages.isEmpty()))) {
            lastErrorMessages = runScript(builder, CLEAR_TX_EXPO_CONFIGURATION, false);
        }
        // Success path: the configuration manager is stopped before the account is saved and only
        // restarted if its persistence medium is usable afterwards.
        if ((lastErrorMessages == null || lastErrorMessages.isEmpty())) {
            lastExecutionStatus = SUCCESS_STAT;
            ConfigMgr configMgr = ConfigMgr.getInstance();
            try {
                configMgr.stop();
            } catch (Throwable t) {
                log.error("failed to stop TxExpo confiugration manager");
            }
            // Only the main account resets the configuration manager; both kinds get a fixed id
            // and display name before saving.
            if (builder.isTxExpoAccount()) {
                configMgr.reset();
                builder.setId("xpologicDB");
                builder.setXpoName("Xpologic DB");
            } else {
                builder.setId("xpologicOnlineDB");
                builder.setXpoName("Xpologic Online DB");
            }
            builder.saveAccount();
            updateDbSettingChangedFile();
            if (configMgr.getCtrlMgr().persistencyMediumOk()) {
                ConfigMgr.getInstance().reload();
                configMgr.start();

            }

        }
        // Runs on both success and failure, so the history file always reflects the latest attempt
        // that got past the demo and null-builder checks.
        saveExecutionData();
        return lastErrorMessages;
    }

    /**
     * Advances the modification time of the accounts-changed file as a signal that settings
     * changed. lastModified is read before the file may be created, giving 0 for a missing file.
     */
    private void updateDbSettingChangedFile() {
        File file = new File(ConfigMgr.TX_EXPO_ACCOUNTS_CHANGED_FILE);
        long lastChange = file.lastModified();
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            log.error("failed to created file " + file.getAbsolutePath());
            return;
        }
        long curr = System.currentTimeMillis();
        // If the clock reads the same millisecond as the old timestamp, adding one makes sure the
        // stored time really changes; for example an old value of 1000 and a current value of 1000
        // becomes 1001.
        if (curr == lastChange) {
            curr++;
        }
        file.setLastModified(curr);
    }

    /**
     * Writes the builder's connection fields to a temporary properties file, runs the external
     * loader with the driver type as its target, then verifies and saves two accounts. Null host,
     * port, name, extra info, user and password are written as empty strings, since
     * Properties.setProperty does not accept null values.
     */
    public synchronized boolean createXpoLogicDB(DBAccountBuilder builder, List messages) {
        File propFile = null;
        FileOutputStream fos = null;
        try {
            propFile = new File(DB_CREATOR_PATH + "db.properties");
            if (propFile.exists()) {
                // An old file is deleted first so no stale settings from an earlier call are read
                // by the loader.
                propFile.delete();
            }
            Properties prop = new Properties();
            prop.setProperty("dbType", builder.getDbDriverType());
            prop.setProperty("dbHost", (builder.getHost() == null) ? "" : builder.getHost());
            prop.setProperty("dbPort", (builder.getPort() == null) ? "" : builder.getPort());
            prop.setProperty("dbName", (builder.getDbName() == null) ? "" : builder.getDbName());
            prop.setProperty("dbExtra", (builder.getExtraInfo() == null) ? "" : builder.getExtraInfo());
            prop.setProperty("dbUserId", (builder.getUserName() == null) ? "" : builder.getUserName());
            prop.setProperty("dbPassword", (builder.getPassword() == null) ? "" : builder.getPassword());
            fos = new FileOutputStream(propFile);
            prop.store(fos, "");
            // The loader reads the properties file written above, so the stream must have been
            // stored before this call.
            boolean result = runAntPatch(builder.getDbDriverType(), messages);
            if (result) {
                builder.setEnableSave(true);
                builder.setId("xpologicDB");
                builder.setXpoName("Xpologic DB");
                // Accounts are saved only if verifyAccount succeeds against the database the
                // loader created.
                result = builder.verifyAccount();
                if (result) {
                    builder.saveAccount();
                    builder.setDbAccount(builder.getDbAccount());
                    // The second account reuses the same settings with "Online" appended to the
                    // name, for example "logs" becomes "logsOnline", under its own id and display
                    // name.
                    builder.setDbName(builder.getDbName() + "Online");
                    builder.setId("xpologicOnlineDB");
                    builder.setXpoName("Xpologic Online DB");
                    builder.saveAccount();
                    if (ConfigMgr.getInstance().getCtrlMgr().persistencyMediumOk()) {
                        ConfigMgr.getInstance().reload();
                    }
                }
            }
            return (result);
        } catch (Exception e) {
            log.error("Failed to createXpoLogicDB for db type " + ((builder == null) ? "N/A" : builder.getDbDriverType()), e);
            messages.add("Failed to createXpoLogicDB for db type " + ((builder == null) ? "N/A" : builder.getDbDriverType()));
            StackTraceElement[] ste = e.getStackTrace();
            for (int i = 0; i < ste.length; i++) {
                messages.add(ste[i].toString());
            }
            return (false);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                // Ignore
                }
            }
            if (propFile != null && propFile.exists()) {
                try {
                    propFile.delete();
                } catch (Exception e) {
                // Ignore
                }
            }
        }
    }

    /**
     * Checks a connection by running a query against the statusdimension table; the query result
     * is not inspected. Returns false for a null account or for any exception on the way,
     * including a media object that is null.
     */
    public boolean getTxExpoConnectionStatus(DBAccount dbAccount) {
        if (dbAccount == null) {
            return false;
        }
        String result = dbAccount.getConnectionString();
        DBMedia db = LogicMediaManager.getInstance().createNewDBMedia(dbAccount);
        Connection dbcon = null;
        PreparedStatement stmt = null;
        try {
            if (db == null || db.isConnected() == false) {
                result += ": no connection";
            }
            dbcon = db.getConnection();
            stmt = dbcon.prepareStatement("select * from statusdimension");
            ResultSet rs = stmt.executeQuery();
            rs.close();
        } catch (Exception e) {
            return false;
        } finally {
            // Each close is in its own try so one failing close does not skip the others.
            try {
                stmt.close();
            } catch (Exception e) {
            }
            try {
                if (dbcon != null) {
                    dbcon.close();
                }
            } catch (Exception e) {
            }
            if (db != null) {
                db.close();
            }
        }
        return true;
    }

    /**
     * Starts the loader process with the build file and, if given, a target after -k, waits for
     * it, and copies its error output plus the tail of the ant.out log into messages. The result
     * is always true once the log has been read; problems reach the caller only as messages or as
     * a thrown exception.
     */
    protected boolean runAntPatch(String target, List messages) throws Exception {
        File antXML = new File(DB_CREATOR_PATH + "buildXpoLogicDb.xml");
        String command = "-f \"" + antXML.getPath() + "\"";
        if (target != null) {
            command += " -k " + target;
        }
        Process proc = ProcessLoaderHelper.runLoader("antLoader", new File(Configuration.ZALMERIO_ROOT_PATH), command);
        InputStreamConsumer errorConsumer = new InputStreamConsumer(proc.getErrorStream(), "ERROR");
        InputStreamConsumer outputConsumer = new InputStreamConsumer(proc.getInputStream(), "OUTPUT");
        // Both streams are drained on separate threads before waitFor, because a child process can
        // block when its output pipes fill and nobody reads them.
        errorConsumer.start();
        outputConsumer.start();
        proc.waitFor();

        if (errorConsumer.hasMessages()) {
            List list = errorConsumer.getMessages();
            for (int i = 0; i < list.size(); i++) {
                messages.add(list.get(i));
            }
        }

        //extract last messages from ant execution
        File antout = new File(Configuration.ZALMERIO_ROOT_PATH + "ant.out");
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(antout)));
        String line;
        List list = new ArrayList();
        boolean buildFailed = false;
        // Collects every line from the first one containing "build failed" (any case) to the end
        // of the log; lines before that are dropped.
        while ((line = br.readLine()) != null) {
            if (line.toLowerCase().indexOf("build failed") != -1) {
                buildFailed = true;
            }
            if (buildFailed) {
                list.add(line);
            }
        }
        // At most the first 25 collected lines are added, so a long failure log does not flood the
        // caller.
        for (int i = 0; i < Math.min(list.size(), 25); i++) {
            messages.add(list.get(i));
        }
        br.close();
        return true;
    }

    /**
     * Mirrors the account-saving part of createXpoLogicDB without running the loader. Exceptions
     * are logged and reported as false.
     */
    public synchronized boolean connectToExistingXpoLogicDB(DBAccountBuilder builder) {
        boolean result = false;
        try {
            if (result) {
                builder.setEnableSave(true);
                builder.setId("xpologicDB");
                builder.setXpoName("Xpologic DB");
                result = builder.verifyAccount();
                if (result) {
                    builder.saveAccount();
                    builder.setDbAccount(builder.getDbAccount());
                    builder.setDbName(builder.getDbName() + "Online");
                    builder.setId("xpologicOnlineDB");
                    builder.setXpoName("Xpologic Online DB");
                    builder.saveAccount();
                    if (ConfigMgr.getInstance().getCtrlMgr().persistencyMediumOk()) {
                        ConfigMgr.getInstance().reload();
                    }
                }
            }
            return (result);
        } catch (Exception e) {
            log.error("Failed to createXpoLogicDB for db type " + ((builder == null) ? "N/A" : builder.getDbDriverType()), e);
            return (false);
        }
    }

    private void loadSqlActions() {

        File file = new File(DB_CREATOR_FILE);
        loadSqlActions(file);

    }

    /**
     * Only the first dbCreationScripts element is used; a missing file, a document that fails to
     * parse or a parse exception leaves the script map as it was.
     */
    public void loadSqlActions(File file) {
        if (file == null || file.exists() == false) {
            return;
        }
        try {
            Document doc = XMLUtil.parseXML(file.getAbsolutePath());
            if (doc == null) {
                return;
            }
            NodeList nl = doc.getElementsByTagName(DB_CREATION_SCRIPTS_TAG);
            Element initElement = (Element) nl.item(0);
            setConfiguration(initElement);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("failed to load sql scripts", e);
        }

    }

    /**
     * Walks each db element with a non-empty name and hands each of its action elements to
     * setScriptsConfiguration; elements without a name are skipped.
     */
    public void setConfiguration(Element elem) {
        if (elem == null) {
            return;
        }
        List dbs = XMLUtil.getChildsElementsByTagName(elem, DB_TAG);
        for (int i = 0; i < dbs.size(); i++) {
            Element dbElement = (Element) dbs.get(i);
            if (dbElement == null) {
                continue;
            }
            String dbName = dbElement.getAttribute(NAME_ATT);
            if (dbName == null || dbName.length() == 0) {
                continue;
            }
            List actions = XMLUtil.getChildsElementsByTagName(dbElement, ACTION_TAG);
            for (int j = 0; j < actions.size(); j++) {
                Element actionElement = (Element) actions.get(j);
                if (actionElement == null) {
                    continue;
                }
                setScriptsConfiguration(actionElement, dbName);
            }

        }
    }

    /**
     * Appends one SqlWrapper per sql child to the list for "<dbType>_<action>", creating the list
     * on first use. Because lists are appended to, loading the same catalogue twice repeats every
     * script.
     */
    protected void setScriptsConfiguration(Element actionElem, String dbType) {
        if (actionElem == null) {
            return;
        }
        String actionName = actionElem.getAttribute(NAME_ATT);
        if (actionName == null || actionName.length() == 0) {
            return;
        }
        LinkedList scripts = (LinkedList) dbScripts.get(dbType + "_" + actionName);
        if (scripts == null) {
            scripts = new LinkedList();
            dbScripts.put(dbType + "_" + actionName, scripts);
        }
        List sqls = XMLUtil.getChildsElementsByTagName(actionElem, SQL_TAG);
        for (int i = 0; i < sqls.size(); i++) {
            Element e = (Element) sqls.get(i);
            if (e == null) {
                continue;
            }
            String scriptName = e.getAttribute(NAME_ATT);
            // A per-script separator lets scripts whose statements contain semicolons use another
            // terminator.
            String sep = XMLUtil.getAttribute(e, STMT_SEP_ATT, DEF_STMT_SEP);
            SqlWrapper sw = new SqlWrapper(scriptName, sep);
            scripts.add(sw);
        }

    }

    /**
     * Looks up "<dbType>_<action>" first and falls back to "default_<action>"; for example
     * ("oracle", "buildXpologic") tries "oracle_buildXpologic" and then "default_buildXpologic".
     * Returns an empty array when neither exists.
     */
    public SqlWrapper[] getSqlScripts(String dbType, String action) {
        LinkedList list = (LinkedList) dbScripts.get(dbType + "_" + action);
        if (list == null) {
            list = (LinkedList) dbScripts.get("default_" + action);
        }
        if (list == null) {
            return new SqlWrapper[0];
        }
        return (SqlWrapper[]) list.toArray(new SqlWrapper[list.size()]);
    }

    /**
     * Reads each script file for the action in catalogue order and turns its lines into a flat
     * list of statements. The file path always uses the requested dbType folder, even when the
     * script list came from the default entry.
     */
    public String[] getSqlStatements(String dbType, String action) throws Exception {
        List result = new LinkedList();
        SqlWrapper[] scripts = getSqlScripts(dbType, action);
        for (int i = 0; i < scripts.length; i++) {
            String fileName = DB_PATH + dbType + "/scripts/" + scripts[i].sqlScriptFile;
            String sep = scripts[i].stmtSeperator;
            File file = new File(fileName);
            // A missing script is written to the audit log and aborts the whole call, so callers
            // get no partial statement list.
            if (file.exists() == false) {
                AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
                        "Could not find file " + fileName);
                throw new Exception("Script " + file.getPath() + " could not be found");
            }
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String line;
                StringBuffer sb = new StringBuffer();
                boolean inComment = false;
                // Lines are trimmed, so comment markers and separators are recognised only at the
                // start or end of a line.
                while ((line = br.readLine()) != null) {
                    if (line != null) {
                        line = line.trim();
                    }
                    if (line.startsWith(DEF_START_COMMENT)) {
                        if (line.endsWith(DEF_END_COMMENT) == false) {
                            inComment = true;
                        }
                        continue;
                    }
                    if (inComment) {
                        if (line.endsWith(DEF_END_COMMENT)) {
                            inComment = false;
                        }
                        continue;
                    }
                    // Lines not ending in the separator are joined into the buffer with single
                    // spaces until a line that does end with it.
                    if (!line.endsWith(sep)) {
                        if (sb.length() > 0) {
                            sb.append(" ");
                        }
                        sb.append(line.trim());
                        continue;
                    }
                    // The last line is joined, the trailing separator is cut off and the statement
                    // is stored. For example "CREATE TABLE t (" and "id INT);" give "CREATE TABLE
                    // t ( id INT)". Text left in the buffer at the end of a file without a
                    // separator is not added.
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(line.trim());
                    String sql = sb.toString();
                    if (sql.endsWith(sep)) {
                        sql = sql.substring(0, sql.length() - 1);
                    }
                    result.add(sql);
                    sb = new StringBuffer();
                }


            } catch (IOException e) {
            } finally {
                try {
                    br.close();
                } catch (Exception e) {
                }
            }
        }
        return (String[]) result.toArray(new String[result.size()]);
    }

    /**
     * Restores date, status and messages from the history file; missing attributes fall back to -1
     * for the date and NO_STAT for the status, and messages without a value attribute are skipped.
     */
    private void loadExecutionData() {
        lastErrorMessages = new LinkedList();
        try {
            File f = new File(DB_CREATOR_EXECUTION_FILE);
            if (f.exists() == false) {
                return;
            }
            Document doc = XMLUtil.parseXML(DB_CREATOR_EXECUTION_FILE);
            if (doc == null) {
                return;
            }
            NodeList nl = doc.getElementsByTagName(LAST_EXECUTION_TAG);
            Element elem = (Element) nl.item(0);
            lastExecutionDate = XMLUtil.getAttribute(elem, DATE_ATT, -1L);
            lastExecutionStatus = XMLUtil.getAttribute(elem, STAT_ATT, NO_STAT);
            List l = XMLUtil.getChildsElementsByTagName(elem, MESSAGE_TAG);
            for (int i = 0; i < l.size(); i++) {
                Element e = (Element) l.get(i);
                if (e == null) {
                    continue;
                }
                String m = XMLUtil.getAttribute(e, VALUE_ATT, null);
                if (m != null) {
                    lastErrorMessages.add(m);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("failed to load sql scripts", e);
        }

    }

    /**
     * Writes a single LastExecution element with the date, status and one Message child per stored
     * message, replacing the previous history file. Errors are only printed, so a failed write
     * never breaks the caller.
     */
    private void saveExecutionData() {
        try {
            Document doc = XMLUtil.buildXml();
            Element elem = doc.createElement(LAST_EXECUTION_TAG);
            elem.setAttribute(DATE_ATT, String.valueOf(lastExecutionDate));
            elem.setAttribute(STAT_ATT, String.valueOf(lastExecutionStatus));
            if (lastErrorMessages != null) {
                for (int i = 0; i < lastErrorMessages.size(); i++) {
                    Element e = doc.createElement(MESSAGE_TAG);
                    e.setAttribute(VALUE_ATT, (String) lastErrorMessages.get(i));
                    elem.appendChild(e);
                }
            }
            doc.appendChild(elem);
            XMLUtil.saveXml(doc, new File(DB_CREATOR_EXECUTION_FILE));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stops at the first failing statement.
     */
    public List runScript(DBAccountBuilder builder, String action, boolean useDefaultDB) {
        return runScript(builder, action, useDefaultDB, true);
    }

    /**
     * Executes every statement of the action against the builder's database and returns the
     * failure messages, or null after the statement loop completes. The "datasource" driver type
     * is swapped for the builder's database type, since scripts are stored per database type.
     */
    public List runScript(DBAccountBuilder builder, String action, boolean useDefaultDB,
            boolean stopWhenError) {
        List list = new LinkedList();
        String dbType = builder.getDbDriverType();
        if ("datasource".equals(dbType)) {
            dbType = builder.getDatabaseType();
        }
        if (dbType == null || dbType.length() == 0) {
            list.add("No database type available");
            return list;
        }
        String[] scripts = null;
        try {
            scripts = getSqlStatements(dbType, action);
        } catch (Exception e) {
            list.add("No statements were found for script " + action);
            log.error("No statements were found for script " + action, e);
            return list;
        }
        DBAccount dbAccount = builder.getDbAccount();
        // The name is captured before useDefaultDB may blank it, so the placeholder is still
        // replaced with the real name. For example "CREATE DATABASE [TXEXPO_DB_NAME]" with name
        // "logs" runs as "CREATE DATABASE logs".
        String dbName = builder.getDbName();
        String orgDbName = builder.getDbName();
        if (useDefaultDB) {
            // An empty name makes the account connect without selecting the target database, which
            // a create or reset script needs because that database may not exist yet.
            builder.setDbName("");
            dbAccount = builder.updateDbAccount();
        }
        Connection dbcon = null;
        LogicMediaManager mediaMgr = LogicMediaManager.getInstance();
        DBMedia db = mediaMgr.createNewDBMedia(dbAccount);
        Statement[] stmt = null;
        String s = null;
        try {
            if (db == null || db.isConnected() == false) {
                list.add("Failed to connect to database " + dbAccount.getConnectionString());
                return list;
            }
            dbcon = db.getConnection();
            stmt = new Statement[scripts.length];
            // Each statement gets its own Statement object, closed in the inner finally whether it
            // succeeded or not.
            for (int i = 0; i < stmt.length; i++) {
                try {
                    s = ZalmerioUtil.replaceAll(scripts[i], TXEXPO_DB_NAME, dbName);
                    stmt[i] = dbcon.createStatement();
                    stmt[i].execute(s);
                } catch (Exception e) {
                    log.error("Failed to execute statement " + s, e);
                    list.add("Failed to execute statement " + s);
                    list.add(e.getMessage());
                    // With stopWhenError true, the first failure returns right away with the
                    // failing statement text and the driver's message.
                    if (stopWhenError) {
                        return list;
                    }
                } finally {
                    if (stmt[i] != null) {
                        stmt[i].close();
                    }
                }
            }
        } catch (Exception e) {
            log.error("Failed to execute statement " + s, e);
            list.add("Failed to execute statement " + s);
            list.add(e.getMessage());
            return list;
        } finally {
            // Restores the builder's original name and account on every exit path, so later steps
            // connect to the real database again.
            if (useDefaultDB) {
                dbName = builder.getDbName();
                builder.setDbName(orgDbName);
                builder.updateDbAccount();
            }
            try {
                dbcon.close();
            } catch (Exception e) {
                log.error("failed to close connection", e);
            }
            if (db != null) {
                db.close();
            }
        }
        return null;
    }

    /**
     * True when the create action resolves to at least one statement for this type, counting the
     * default fallback. A missing script file counts as no script.
     */
    public boolean hasCreateDbScript(String dbType) {
        String[] scripts = null;
        try {
            scripts = getSqlStatements(dbType, CREATE_TX_EXPO);
        } catch (Exception e) {
            log.error("Failed to get scripts for action createXpologic", e);
            return false;
        }
        if (scripts != null && scripts.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Pairs a script file name, resolved under DB_PATH/<dbType>/scripts/, with the separator that
     * ends each statement in it.
     */
    class SqlWrapper {

        String sqlScriptFile;
        String stmtSeperator = DEF_STMT_SEP;

        SqlWrapper() {
        }

        SqlWrapper(String sqlScriptFile, String stmtSeperator) {
            this.sqlScriptFile = sqlScriptFile;
            this.stmtSeperator = stmtSeperator;
        }
    }

    /**
     * Prints the parsed statements of one type and action for a manual check; it builds its own
     * instance through the private constructor, so it also loads the catalogue and history.
     */
    public static void main(String args[]) {

        LogicCreatorManager mgr = new LogicCreatorManager();
        String dbType = "oracle";
        String action = "buildXpologic";
        String[] sqls = null;
        try {
            sqls = mgr.getSqlStatements(dbType, action);
        } catch (Exception e) {
        }

        if (sqls != null) {
            for (int i = 0; i < sqls.length; i++) {
                System.out.println(sqls[i]);
            }
        }
        System.exit(0);
    }

    /**
     * May be null after a successful run, since the last script step's null result is stored as
     * is.
     */
    public List getLastErrorMessages() {
        return lastErrorMessages;
    }

    public long getLastExecutionDate() {
        return lastExecutionDate;
    }

    /**
     * Turns the stored status code into display text; NO_STAT and any unknown code fall to the
     * default text.
     */
    public String getLastExecutionStatus() {
        switch (lastExecutionStatus) {
            case SUCCESS_STAT:
                return "Successful";
            case FAIL_STAT:
                return "Failed";
            default:
                return "No available status";
        }

    }

}
