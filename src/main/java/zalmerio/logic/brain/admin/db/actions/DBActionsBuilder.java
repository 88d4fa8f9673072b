/*
 * Loads alert actions from database rows into the shared brain repository, and inserts or deletes
 * single action rows. createActions runs the "getActions" query with the inherited counter, builds
 * an action from each row's XML through the builder class named in its builderKey attribute, and
 * raises counter to the highest column-7 value it read. loadConfiguration then adds or removes
 * each built action according to its system state. saveNewAction turns an action into XML and
 * inserts it with the next counter value, and deleteAction removes a row by its numeric id.
 */
package zalmerio.logic.brain.admin.db.actions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.alert.engine.actions.MediaAlertAction;
import zalmerio.logic.alert.engine.actions.SystemOutAlertAction;
import zalmerio.logic.alert.engine.actions.TaskAlertAction;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.db.DBConfigurationBuilder;
import zalmerio.logic.brain.admin.xml.actions.XMLActionBuilder;
import zalmerio.logic.brain.admin.xml.actions.XMLMediaActionBuilder;
import zalmerio.logic.brain.admin.xml.actions.XMLSystemOutActionBuilder;
import zalmerio.logic.brain.admin.xml.actions.XMLTaskActionBuilder;
import zalmerio.logic.util.LogicDBUtil;

public class DBActionsBuilder extends DBConfigurationBuilder {

    /**
     * SQL module name under which every statement in this class is looked up through SQLManager.
     */
    protected static final String GENERAL_CONFIG_SQL_MODULE = "generalConfiguration";
    /**
     * Static logger for the static methods, which cannot reach the inherited instance log.
     */
    private static Logger staticLog = Logger.getLogger(DBActionsBuilder.class);

    @Override
    public void loadConfiguration(DBMedia db) {
        AlertAction[] actions = createActions(db);
        if (actions != null) {
            BrainConfigurationRepository repository = BrainConfigurationRepository.getRepository();
            for (int i = 0; i < actions.length; i++) {
                // actions in system state 1 are removed from the repository
                if (actions[i].getSystemState() != 1) {
                    repository.addAlertAction(actions[i]);
                } else {
                    // Removal is keyed by the id string that createActions set from column 1.
                    repository.removeAlertAction(actions[i].getId());
                }
            }
        }
    }

    @Override
    public void saveConfiguration(DBMedia db) {
    }

    public AlertAction[] createActions(DBMedia db) {
        boolean more = true;
        ArrayList list = new ArrayList();
        ResultSet rs = null;
        PreparedStatement ps = null;
        XMLActionBuilder builder = null;
        Element dataElem;
        String className;
        String xmlStr;
        AlertAction action;
        // Starts below any possible value so the first row always sets it; with no rows counter
        // stays as it was.
        int highest = Integer.MIN_VALUE;
        try {
            ps = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "getActions"));
            // Passes the inherited counter, so each call queries with the highest counter reached
            // by earlier calls.
            ps.setLong(1, counter);
            rs = ps.executeQuery();
            while (more = rs.next()) {
                int id = rs.getInt(1);
                int newCounter = rs.getInt(7);
                if (newCounter > highest) {
                    highest = newCounter;
                }
                String name = rs.getString(2);
                String desc = rs.getString(3);
                rs.getString(4);
                xmlStr = rs.getString(5);
                // Rows whose XML does not parse give a null element and are skipped.
                dataElem = XMLUtil.parseString(xmlStr);
                className = (dataElem == null ? null : dataElem.getAttribute("builderKey"));
                if (className != null) {
                    Object created = ClassResourceManager.createObject(className);
                    // A created object that is not an XMLActionBuilder leaves builder null, so the
                    // row is dropped without logging.
                    builder = created instanceof XMLActionBuilder ? (XMLActionBuilder) created : null;
                    action = builder == null ? null : builder.createAction(dataElem);
                    if (action != null) {
                        action.setId(String.valueOf(id));
                        action.setName(name);
                        action.setDescription(desc);
                        // Column 6 holds the system state that loadConfiguration uses to choose
                        // between add and remove.
                        action.setSystemState(rs.getInt(6));
                        list.add(action);
                    }
                }

            }
            // Counter only moves forward; for example, with counter 5 and rows carrying 6 and 9 it
            // becomes 9.
            if (highest > counter) {
                counter = highest;
            }
            rs.close();
        } catch (Exception e) {
            // On failure counter is not raised, and any actions built before the error are still
            // returned.
            log.error("Failed to create actions with counter " + counter, e);
        } finally {
            // Close errors are ignored so they cannot hide the result or an earlier logged error.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
            }
        }
        return (AlertAction[]) list.toArray(new AlertAction[list.size()]);
    }

    public static void saveNewAction(DBMedia db, AlertAction action) {
        try {
            String data = "";
            Element elem = null;
            // The instanceof test comes first, so a media action is handled here whatever its type
            // string is; the other two branches choose by type string and then cast.
            if (action instanceof MediaAlertAction) {
                elem = (new XMLMediaActionBuilder()).getElementForAction(null, (MediaAlertAction) action);
            } else if (action.getType().equals("sysout")) {
                elem = (new XMLSystemOutActionBuilder()).getElementForAction(null, (SystemOutAlertAction) action);
            } else if (action.getType().equals("xpotask")) {
                elem = (new XMLTaskActionBuilder()).getElementForAction(null, (TaskAlertAction) action);
            } else {
                elem = (new XMLActionBuilder()).getElementForAction(null, action);
            }
            // A null element leaves data as the empty string, which is still inserted.
            if (elem != null) {
                data = XMLUtil.getXml(elem, true);
            }
            // The new row gets the stored maximum plus one; a maximum of 41 stores 42.
            int counter = LogicDBUtil.getMaxCounter(db, GENERAL_CONFIG_SQL_MODULE, "getMaxActionCounter");
            PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "saveNewAction"));
            // Columns 1 and 2 are written as empty strings.
            stat.setString(1, "");
            stat.setString(2, "");
            stat.setString(3, action.getType());
            stat.setString(4, data);
            counter++;
            stat.setInt(5, counter);
            // Column 6 gets the current time in epoch milliseconds.
            stat.setLong(6, (System.currentTimeMillis()));
            int r = stat.executeUpdate();
            stat.close();
            // The action gets its database id only when the insert reports at least one affected
            // row.
            if (r > 0) { // OK, success
                action.setId(LogicDBUtil.getLastId(db, GENERAL_CONFIG_SQL_MODULE, "getLastActionId"));
            }
        } catch (Exception e) {
            staticLog.error("Failed to save new Action - " + action, e);
        }
    }

    @Override
    public boolean isConfigurationChanged(DBMedia db) {
        return isConfigurationChanged(db, GENERAL_CONFIG_SQL_MODULE, "isActionConfigurationChanged");
    }

    public static void deleteAction(DBMedia db, AlertAction action) throws Exception {
        // A null or blank id skips the delete; a non-numeric id makes parseInt throw to the
        // caller.
        if (action.getId() != null && action.getId().trim().length() > 0) {
            PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "deleteAction"));
            stat.setInt(1, Integer.parseInt(action.getId()));
            stat.executeUpdate();
            stat.close();
        }
    }
}
