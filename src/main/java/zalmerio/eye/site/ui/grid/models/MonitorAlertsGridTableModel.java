/*
 * Builds a three-column grid of name, type and details for a verifier's alert tasks, taken either
 * from a preset array or from the VerifierBuilder. init runs columns, the empty filter hook, alert
 * loading and then data, so the tasks must be set or the builder supplied before it. Plugin tasks
 * are filled in only when a kafka sender plugin is installed. Deleting a row also removes the task
 * from the builder.
 */
package zalmerio.eye.site.ui.grid.models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.plugins.PluginTask;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.verifiers.VerifierResult;
import zalmerio.eye.verifiers.admin.VerifierBuilder;

public class MonitorAlertsGridTableModel extends GridTableModel {

    protected VerifierBuilder builder;
    protected XpoTask[] monitorAlerts;
    protected String format = Configuration.getInstance().
    getPropertiesManager().
    getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");

    protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);

    /**
     * Chooses which builder list initAlerts loads, so it must be set before init.
     */
    protected boolean clearingTasksOnly = false;
    protected boolean isEdit = true;
    protected boolean isExecute = true;

    public MonitorAlertsGridTableModel() {
        super();
    }

    public XpoTask[] getMonitorAlerts() {
        return monitorAlerts;
    }

    public void setMonitorAlerts(XpoTask[] monitorAlerts) {
        this.monitorAlerts = monitorAlerts;
    }

    public void init() {
        initColumns();
        initFilters();
        initAlerts();
        initData();
    }

    protected void initColumns() {
        ArrayList list = new ArrayList();
        list.add(GridTableHelper.createGridColumn(1,"Name",200));
        list.add(GridTableHelper.createGridColumn(1,"Type",100));
        list.add(GridTableHelper.createGridColumn(1,"Details",-1));

            setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
    }

    protected void initFilters() {
    }
    
    /**
     * A preset array takes priority; otherwise the builder supplies clearing tasks or fail tasks
     * depending on clearingTasksOnly, and with neither the array stays null.
     */
    protected void initAlerts() {
        if (monitorAlerts == null) {
            if (builder != null) {
                if (clearingTasksOnly) {
                    setMonitorAlerts(builder.getClearingTasks());
                } else {
                    setMonitorAlerts( builder.getFailTasks());
                }
            }
        }
    }



    protected void initData() {
        // With no tasks, no data or rows are set at all.
        if (monitorAlerts == null) {
            return;
        }
        GridValue[][] data = new GridValue[monitorAlerts.length][columns.length];
        GridRow[] rows = new GridRow[data.length];
        boolean isKafkaExist = false;
        
        // Any error while looking up the kafka sender is logged and treated as the plugin being
        // absent.
        try {
        if (PluginManager.getInstance().getSenderByKey(new PluginKey("kafka","kafka-sender"))!=null){
            isKafkaExist = true;
        }
        }
        catch (Exception e){
            log.error("unable to get plugin kafka - not showing kafka tasks",e);
        }

        for (int i=0;i<monitorAlerts.length;i++) {
            XpoTask task = monitorAlerts[i];
            String id = task.getId();
            // create new row
            rows[i] = new GridRow(id);

            Properties prop = new Properties();
            String type = task.getType();
            // Plugin tasks without a kafka sender still get a row id, but no user data or cells,
            // so that row's values stay null.
            if (!type.equalsIgnoreCase("plugin") || isKafkaExist){
                if (type != null && type.equalsIgnoreCase("plugin")){
                    // Every task typed plugin is cast to PluginTask here. One whose plugin key is
                    // kafka reports alertType KafkaTask, and other plugin keys keep plugin.
                    String pluginKey = ((PluginTask)task).getPluginKey();
                    if (pluginKey != null && pluginKey.equalsIgnoreCase("kafka")){
                        type = "KafkaTask";
                    }
                }
                prop.setProperty("alertType",String.valueOf(type));

                rows[i].setUserData(prop);

                data[i][0] = new GridValue(task.getShortSummary());
                data[i][1] = new GridValue(task.getDisplayType());
                data[i][2] = new GridValue(task.getLongSummary());
            }
        }
        setData(data);
        setRows(rows);

    }

    /**
     * Failure is checked before success, and a null result or one that is neither gets the empty
     * bullet; every path is prefixed with baseDirectory.
     */
    public String getStatusImg(VerifierResult result) {
        if (result != null) {
            if (result.isFailure()) {
                return baseDirectory+"images/verifierview/redBullet.gif";
            } else if (result.isSuccess()) {
                return baseDirectory+"images/verifierview/greenBullet.gif";
            }
        }
        return baseDirectory+"images/verifierview/emptyBullet.gif";
    }


    /**
     * row indexes the monitorAlerts array directly. The builder entry is removed first, and the
     * value returned is only the superclass delete's result.
     */
    public boolean deleteAction(int row)  throws Exception {
        if (monitorAlerts == null) {
            throw new IllegalArgumentException("No data for monitor alerts");
        }
        boolean result = false;

        XpoTask task = monitorAlerts[row];
        result = removeAlert(task);
        result = super.deleteAction(row);

        return result;
    }

    /**
     * A null task counts as removed; otherwise builder must be set, since the task is dropped from
     * its fail task wrappers by id.
     */
    protected boolean removeAlert(XpoTask task) throws Exception {
        if (task == null) {
            return true;
        }

        builder.removeFailTaskWrapper(task.getId());
        return true;
    }

    public VerifierBuilder getBuilder() {
        return builder;
    }

    public void setBuilder(VerifierBuilder builder) {
        this.builder = builder;
    }

    public boolean isEdit() {
        return isEdit;
    }

    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    public boolean isExecute() {
        return isExecute;
    }

    public void setExecute(boolean isExecute) {
        this.isExecute = isExecute;
    }

    public boolean isClearingTasksOnly() {
        return clearingTasksOnly;
    }

    public void setClearingTasksOnly(boolean clearingTasksOnly) {
        this.clearingTasksOnly = clearingTasksOnly;
    }

}
