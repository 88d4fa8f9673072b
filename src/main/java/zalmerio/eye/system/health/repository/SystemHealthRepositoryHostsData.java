/*
 * Tracks health data for hosts in two maps, one of per-connection host infos and one of global
 * host infos. From them it builds a summary line, an indented text description, HTML tables, an
 * overall severity and status, and a list of hosts updated since the last alert check. Each map is
 * guarded by synchronizing on the map itself, and every reader copies the values into an array
 * under that lock and works on the copy afterward. HTML output starts in
 * updateHtmlDescriptionData, which delegates to an overridable method that renders a table of
 * unknown global hosts and then one table per host type 0 to 5. lastAlertUpdate is shared between
 * calls of getHostsInfosForAlert, each call filtering against the time stored by the one before.
 */
package zalmerio.eye.system.health.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.media.AddressBook;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;
import zalmerio.eye.system.health.ui.SystemHealthUIWidgetTableData;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Overrides the base repository data's summary, text and HTML description, severity, status and
 * init-clear hooks with host-specific logic.
 */
public class SystemHealthRepositoryHostsData extends SystemHealthRepositoryData {
    private static final long serialVersionUID = 7398617179907339939L;

    private static final Logger log = Logger.getLogger(SystemHealthRepositoryHostsData.class);

    /**
     * Keyed by the caller's string; its hosts with invalid connections are counted as "Connections
     * Errors" in the summary, and all of its hosts are rendered grouped by type. Every access
     * locks on this map object.
     */
    protected HashMap<String, SystemHealthRepositoryHostInfo> hostsInfoMap = new HashMap<String, SystemHealthRepositoryHostInfo>();

    /**
     * Its hosts with invalid connections are reported as "Unknown Hosts". This is the only map
     * emptied by clearDataOnInit.
     */
    protected HashMap<String, SystemHealthRepositoryHostInfo> globalHostsInfoMap = new HashMap<String, SystemHealthRepositoryHostInfo>();

    /**
     * Transient, so it is not written when the object is serialized and is null after Java
     * deserialization; getTypesToConfig checks for that null.
     */
    protected transient HashMap<Integer, SystemHealthRepositoryHostTypeConfig> typesToConfigMap = new HashMap<Integer, SystemHealthRepositoryHostTypeConfig>();

    /**
     * Holds -1 until the first getHostsInfosForAlert call, then the millisecond wall-clock time of
     * the latest call.
     */
    protected long lastAlertUpdate = -1;

    public SystemHealthRepositoryHostsData() {
    }

    public SystemHealthRepositoryHostsData(String key) {
        super(key);
    }

    /**
     * Locking on the map object is the rule every member here follows; any new code touching
     * hostsInfoMap must take the same lock, since HashMap is not thread-safe.
     */
    public SystemHealthRepositoryHostInfo getHostInfo(String key) {
        synchronized (hostsInfoMap) {
            return hostsInfoMap.get(key);
        }
    }

    /**
     * put replaces any info already stored under the key. Readers below call methods on each
     * stored value without null checks, so info is expected to be non-null.
     */
    public void setHostinfo(String key, SystemHealthRepositoryHostInfo info) {
        synchronized (hostsInfoMap) {
            hostsInfoMap.put(key, info);
        }
    }

    public void removeHostinfo(String host) {
        synchronized (hostsInfoMap) {
            hostsInfoMap.remove(host);
        }
    }

    /**
     * Returns a new array filled under the lock, so callers can iterate it while other threads
     * change the map; element order follows HashMap iteration and is not fixed.
     */
    public SystemHealthRepositoryHostInfo[] getHostsInfos() {
        synchronized (hostsInfoMap) {
            Collection<SystemHealthRepositoryHostInfo> col = hostsInfoMap.values();
            return col.toArray(new SystemHealthRepositoryHostInfo[col.size()]);
        }
    }

    /**
     * Same locking rule as the per-connection map, but on globalHostsInfoMap.
     */
    public SystemHealthRepositoryHostInfo getGlobalHostInfo(String key) {
        synchronized (globalHostsInfoMap) {
            return globalHostsInfoMap.get(key);
        }
    }

    public void setGlobalHostinfo(String key, SystemHealthRepositoryHostInfo info) {
        synchronized (globalHostsInfoMap) {
            globalHostsInfoMap.put(key, info);
        }
    }

    public void removeGlobalHostinfo(String host) {
        synchronized (globalHostsInfoMap) {
            globalHostsInfoMap.remove(host);
        }
    }

    /**
     * Builds one line from copies of both maps. For example, 3 global hosts with 1 invalid
     * connection and 5 hosts with 2 invalid connections give "Hosts: 3, Unknown Hosts: 1 ,
     * Connections Errors: 2". With both maps empty, or with no global hosts and no connection
     * errors, the result is an empty string.
     */
    @Override
    public String getSummary() {
        SystemHealthRepositoryHostInfo[] globalHosts = null;

        SystemHealthRepositoryHostInfo[] hosts = null;

        // Each map is copied under its own lock and the loops below run on the copies with no lock
        // held; the two copies are taken one after the other, so they need not reflect the same
        // instant.
        synchronized (globalHostsInfoMap) {
            Collection<SystemHealthRepositoryHostInfo> collection = globalHostsInfoMap.values();
            globalHosts = collection.toArray(new SystemHealthRepositoryHostInfo[collection.size()]);
        }

        synchronized (hostsInfoMap) {
            Collection<SystemHealthRepositoryHostInfo> collection = hostsInfoMap.values();
            hosts = collection.toArray(new SystemHealthRepositoryHostInfo[collection.size()]);
        }

        StringBuilder buffer = new StringBuilder();

        if (globalHosts != null && globalHosts.length > 0) {
            int unknownHostsCount = 0;

            for (int j = 0; j < globalHosts.length; j++) {
                if (!globalHosts[j].isConnectionValid()) {
                    unknownHostsCount++;
                }
            }

            // This count is the size of the global map, including hosts whose connections are
            // valid.
            buffer.append("Hosts: ").append(globalHosts.length);

            if (unknownHostsCount > 0) {
                buffer.append(", Unknown Hosts: ").append(unknownHostsCount);
            }
        }

        if (hosts != null && hosts.length > 0) {
            int errorsCount = 0;

            for (int i = 0; i < hosts.length; i++) {
                SystemHealthRepositoryHostInfo systemHealthRepositoryHostInfo = hosts[i];

                if (!systemHealthRepositoryHostInfo.isConnectionValid()) {
                    errorsCount++;
                }
            }

            if (errorsCount > 0) {
                // The separator is added only when the global section wrote something, so a
                // summary with only errors starts directly with "Connections Errors".
                if (buffer.length() > 0) {
                    buffer.append(" , ");
                }

                buffer.append("Connections Errors: ").append(errorsCount);
            }
        }

        return buffer.toString();
    }

    /**
     * Writes two optional sections to the request buffer. If the global map is non-empty, the
     * "Unknown Hosts" header is written even when the count is 0, followed by only the invalid
     * global hosts, each given a null address book. If the host map is non-empty, a "Hosts" header
     * with the total count is followed by every host, each given the AddressBook instance.
     */
    @Override
    protected void updateTextDescriptionData(SystemHealthDataDescriptionRequest request) {
        SystemHealthRepositoryHostInfo[] globalHosts = null;

        SystemHealthRepositoryHostInfo[] hosts = null;

        synchronized (globalHostsInfoMap) {
            Collection<SystemHealthRepositoryHostInfo> collection = globalHostsInfoMap.values();
            globalHosts = collection.toArray(new SystemHealthRepositoryHostInfo[collection.size()]);
        }

        synchronized (hostsInfoMap) {
            Collection<SystemHealthRepositoryHostInfo> collection = hostsInfoMap.values();
            hosts = collection.toArray(new SystemHealthRepositoryHostInfo[collection.size()]);
        }

        if (globalHosts != null && globalHosts.length > 0) {
            int unknownHostsCount = 0;

            for (int j = 0; j < globalHosts.length; j++) {
                if (!globalHosts[j].isConnectionValid()) {
                    unknownHostsCount++;
                }
            }

            StringBuilder buffer = request.getBuffer();
            String prefix = request.getPrefix();

            if (prefix != null) {
                buffer.append(prefix);
            }

            buffer.append("Unknown Hosts: (");
            buffer.append(unknownHostsCount);
            buffer.append(")");

            appendEndOfLine(buffer, request);

            // Host lines get the current prefix plus one tab; a null prefix becomes "\t". The
            // matching setToPrevPrefix call comes after the loop, before the next section header
            // is written.
            request.setPrefix((prefix != null ? prefix : "") + "\t");

            for (int j = 0; j < globalHosts.length; j++) {
                if (!globalHosts[j].isConnectionValid()) {
                    globalHosts[j].updateTextDescriotionDataErrorHost(request, null);
                }
            }

            request.setToPrevPrefix();
        }

        if (hosts != null && hosts.length > 0) {
            // The address book is fetched only for this section; the global entries above receive
            // null instead.
            AddressBook book = AddressBook.getInstance();

            StringBuilder buffer = request.getBuffer();
            String prefix = request.getPrefix();

            if (prefix != null) {
                buffer.append(prefix);
            }

            buffer.append("Hosts: (");
            buffer.append(hosts.length);
            buffer.append(")");

            appendEndOfLine(buffer, request);

            request.setPrefix((prefix != null ? prefix : "") + "\t");

            for (int j = 0; j < hosts.length; j++) {
                hosts[j].updateTextDescriotionDataErrorHost(request, book);
            }

            request.setToPrevPrefix();
        }
    }

    /**
     * Emits a single table row. The global section counts as data only when at least one global
     * host has an invalid connection, since only those are rendered. So a global map whose hosts
     * are all valid, together with an empty host map, yields the "No hosts information"
     * placeholder cell.
     */
    @Override
    public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest) {
        StringBuilder buffer = request.getBuffer();

        buffer.append("<tr>");

        SystemHealthRepositoryHostInfo[] globalHosts = null;

        SystemHealthRepositoryHostInfo[] hosts = null;

        synchronized (globalHostsInfoMap) {
            Collection<SystemHealthRepositoryHostInfo> collection = globalHostsInfoMap.values();
            globalHosts = collection.toArray(new SystemHealthRepositoryHostInfo[collection.size()]);
        }

        synchronized (hostsInfoMap) {
            Collection<SystemHealthRepositoryHostInfo> collection = hostsInfoMap.values();
            hosts = collection.toArray(new SystemHealthRepositoryHostInfo[collection.size()]);
        }

        boolean hasGlobalHostsData = false;

        if (globalHosts != null && globalHosts.length > 0) {
            for (int i = 0; i < globalHosts.length; i++) {
                if (!globalHosts[i].isConnectionValid()) {
                    hasGlobalHostsData = true;
                    break;
                }
            }
        }

        boolean hasHostsData = hosts != null && hosts.length > 0;

        if (!hasGlobalHostsData && !hasHostsData) {
            buffer.append("<td style=\"padding-top:15px;\" class=\"SYSTEM_HEALTH_TEXT\">No hosts information is available</td>");
        } else {
            buffer.append("<td style=\"padding-top:15px;\">");

            buffer.append("<table border=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\" cellpadding=\"0\">");
            buffer.append("<tr height=\"20px\">");

            // Both copied arrays are passed on, including a global array with no invalid entries,
            // which the global renderer then skips.
            updateHostsHtmlDescriptionData(request, uiRequest, globalHosts, hosts);

            buffer.append("</tr>");
            buffer.append("</table>");
            buffer.append("</td>");
        }

        buffer.append("</tr>");
    }

    /**
     * Protected, so subclasses can replace the body of the cell. It opens a cell and inner table,
     * renders the unknown global hosts first and the per-type tables after, then closes both.
     * Either array may be empty, in which case its part is skipped.
     */
    protected void updateHostsHtmlDescriptionData(SystemHealthDataDescriptionRequest request,
            SystemHealthUIRequest uiRequest, SystemHealthRepositoryHostInfo[] globalHosts,
            SystemHealthRepositoryHostInfo[] hosts) {
        StringBuilder buffer = request.getBuffer();
        buffer.append("<td>");
        buffer.append("<table border=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\" cellpadding=\"0\">");

        if (globalHosts != null && globalHosts.length > 0) {
            updateGlobalHostsHtmlDescriptionData(request, uiRequest, globalHosts);
        }

        if (hosts != null && hosts.length > 0) {
            updateHostsHtmlDescriptionData(request, uiRequest, hosts);
        }

        buffer.append("</table>");
        buffer.append("</td>");
    }

    /**
     * Appends nothing when no global host has an invalid connection, so no empty header or table
     * is produced.
     */
    private void updateGlobalHostsHtmlDescriptionData(SystemHealthDataDescriptionRequest request,
            SystemHealthUIRequest uiRequest, SystemHealthRepositoryHostInfo[] globalHosts) {
        int unknownHostsCount = 0;

        for (int i = 0; i < globalHosts.length; i++) {
            if (!globalHosts[i].isConnectionValid()) {
                unknownHostsCount++;
            }
        }

        if (unknownHostsCount > 0) {
            StringBuilder buffer = request.getBuffer();
            buffer.append("<tr>");
            buffer.append("<td>");
            buffer.append("<table border=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\" cellpadding=\"0\">");
            buffer.append("<tr height=\"30px\">");
            buffer.append("<td class=\"SYSTEM_HEALTH_HEADER\">Unknown Hosts Information</td>");
            buffer.append("</tr>");

            buffer.append("<tr>");buffer.append("<td>");
            // The suffix joins the timestamp and the machine uid with dots turned into
            // underscores. If getTimestamp() gave 1000 and the uid were "srv.local", the suffix
            // would be "1000_srv_local" and the table id "widgetTable_1000_srv_local". It is
            // stored on uiRequest before rendering and read back for the id.
            String widgetTableIdSuffix = getTimestamp() + "_"
                    + ZalmerioUtil.replaceAll(uiRequest.getMachineNameUid(), ".", "_");
            uiRequest.setWidgetTableIdSuffix(widgetTableIdSuffix);

            SystemHealthUIWidgetTableData widgetTableData = new SystemHealthUIWidgetTableData();
            widgetTableData.setWidgetTableId("widgetTable_"
                    + uiRequest.getWidgetTableIdSuffix());
            widgetTableData.setShowNumberOfResults(true);
            widgetTableData.setResultsPluralText("Hosts");
            widgetTableData.setResultsSingularText("Host");
            // The widget table data is registered with the request before the grid markup is
            // written.
            request.addWidgetTableData(widgetTableData);

            GridTableModel gridTableModel = new GridTableModel();
            String[] columnNames = { "Host", "Last Update Time", "Status" };
            String[] columnWidths = { "", "130px", "70px" };
            SystemHealthViewHelper.updateGridTableModelColumns(gridTableModel, columnNames, columnWidths);

            // Sorts the whole copied array in place, valid hosts included, by the elements'
            // natural ordering; the map itself is not reordered. Unlike the per-type tables, a
            // failure while sorting is not caught here and propagates to the caller.
            if (unknownHostsCount > 1) {
                Arrays.sort(globalHosts);
            }

            List<GridValue[]> gridTableRows = new ArrayList<GridValue[]>();

            // Only hosts with invalid connections become rows, in the sorted order.
            for (int i = 0; i < globalHosts.length; i++) {
                if (!globalHosts[i].isConnectionValid()) {
                    globalHosts[i].addGridTableModelRow(gridTableModel, gridTableRows);
                }
            }

            // The model gets its rows first and is then rendered into the request buffer together
            // with the widget table data.
            SystemHealthViewHelper.initGridTableModelData(gridTableModel, gridTableRows);
            SystemHealthViewHelper.updateGridTableModelHtmlDescriptionData(request.getBuffer(), uiRequest,
                    gridTableModel, widgetTableData);
            buffer.append("</td>");
            buffer.append("</tr>");
            buffer.append("</table>");
            buffer.append("</td>");
            buffer.append("</tr>");
        }
    }

    /**
     * Groups the hosts by getType(); each group keeps the order of the copied array.
     */
    private void updateHostsHtmlDescriptionData(SystemHealthDataDescriptionRequest request,
            SystemHealthUIRequest uiRequest, SystemHealthRepositoryHostInfo[] hosts) {
        HashMap<Integer, List<SystemHealthRepositoryHostInfo>> typeToHosts = new HashMap<Integer, List<SystemHealthRepositoryHostInfo>>();

        for (int i = 0; i < hosts.length; i++) {
            int type = hosts[i].getType();
            List<SystemHealthRepositoryHostInfo> hostsList = typeToHosts.get(new Integer(type));

            if (hostsList == null) {
                hostsList = new ArrayList<SystemHealthRepositoryHostInfo>();
                typeToHosts.put(new Integer(type), hostsList);
            }

            hostsList.add(hosts[i]);
        }

        // Only types 0 to 5 are rendered, in that order, and a host whose type lies outside that
        // range is grouped but never shown. For example, hosts of types 2, 0, 2 yield a table for
        // type 0 first, then one table holding both type-2 hosts.
        if (typeToHosts.size() > 0) {
            // host types in display order
            int[] types = { 0, 1, 2, 3, 4, 5 };

            for (int i = 0; i < types.length; i++) {
                updateHostsHtmlDescriptionData(request, uiRequest, types[i], typeToHosts);
            }
        }
    }

    /**
     * A type with no hosts has no list in the map and renders nothing, so no empty type table is
     * produced.
     */
    private void updateHostsHtmlDescriptionData(SystemHealthDataDescriptionRequest request,
            SystemHealthUIRequest uiRequest, int type,
            HashMap<Integer, List<SystemHealthRepositoryHostInfo>> typeToHosts) {
        List<SystemHealthRepositoryHostInfo> hostsList = typeToHosts.get(new Integer(type));
        if (hostsList != null) {
            SystemHealthRepositoryHostInfo[] hosts = hostsList.toArray(new SystemHealthRepositoryHostInfo[hostsList
                    .size()]);
            updateHostsHtmlDescriptionData(request, uiRequest, hosts, type);
        }
    }

    /**
     * Renders one headed table for a single host type with six columns per host, using the display
     * name of the type in the header.
     */
    private void updateHostsHtmlDescriptionData(SystemHealthDataDescriptionRequest request,
            SystemHealthUIRequest uiRequest, SystemHealthRepositoryHostInfo[] hosts, int type) {
        StringBuilder buffer = request.getBuffer();

        buffer.append("<tr>");
        buffer.append("<td>");
        buffer.append("<table border=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\" cellpadding=\"0\">");
        buffer.append("<tr height=\"30px\">");

        String title = SystemHealthRepositoryHostInfo.getTypeDisplayName(type) + " Hosts Information";

        buffer.append("<td class=\"SYSTEM_HEALTH_HEADER\" style=\"padding-top:25px;\">").append(title).append("</td>");
        buffer.append("</tr>");

        buffer.append("<tr>");
        buffer.append("<td>");

        // Including the type keeps the ids of the type tables distinct from each other and from
        // the global table. With timestamp 1000, type 2 and uid "srv.local", the suffix is
        // "1000_2_srv_local", versus "1000_srv_local" for the global table.
        String widgetTableIdSuffix = getTimestamp() + "_" + String.valueOf(type) + "_"
                                                + ZalmerioUtil.replaceAll(uiRequest.getMachineNameUid(), ".", "_");
        uiRequest.setWidgetTableIdSuffix(widgetTableIdSuffix);

        SystemHealthUIWidgetTableData widgetTableData = new SystemHealthUIWidgetTableData();
        widgetTableData.setWidgetTableId("widgetTable_"
                + uiRequest.getWidgetTableIdSuffix());
        widgetTableData.setShowNumberOfResults(true);
        widgetTableData.setResultsPluralText("Hosts");
        widgetTableData.setResultsSingularText("Host");
        request.addWidgetTableData(widgetTableData);

        GridTableModel gridTableModel = new GridTableModel();
        String[] columnNames = { "Host", "Account", "Last Update Time", "Time to Connect", "Connection Error",
                "Status" };
        String[] columnWidths = { "130px", "130px", "130px", "120px", "", "70px" };
        SystemHealthViewHelper.updateGridTableModelColumns(gridTableModel, columnNames, columnWidths);

        // A sort failure is logged and rendering goes on with the hosts in whatever order the
        // array was left in.
        if (hosts.length > 1) {
            try {
                Arrays.sort(hosts);
            } catch (Exception e) {
                log.error("Failed to sort hosts", e);
            }
        }

        List<GridValue[]> gridTableRows = new ArrayList<GridValue[]>();
        for (int i = 0; i < hosts.length; i++) {
            hosts[i].addGridTableModelRow(gridTableModel, gridTableRows);
        }

        SystemHealthViewHelper.initGridTableModelData(gridTableModel, gridTableRows);
        SystemHealthViewHelper.updateGridTableModelHtmlDescriptionData(request.getBuffer(), uiRequest,
                gridTableModel, widgetTableData);
        buffer.append("</td>");
        buffer.append("</tr>");
        buffer.append("</table>");
        buffer.append("</td>");
        buffer.append("</tr>");
    }

    /**
     * Picks a column set and hands it to the inherited overload: four columns with a blank last
     * header for global hosts, five columns otherwise.
     */
    protected void updateHtmlTableHeaderDescriptionData(SystemHealthDataDescriptionRequest request, boolean isGlobal) {
        if (isGlobal) {
            String[] columnNames = { "Host", "Account", "Last Update Time", "&nbsp;" };

            String[] columnWidths = { "100px", "120px", "130px", "100px" };

            updateHtmlTableHeaderDescriptionData(request, columnNames, columnWidths);
        } else {
            String[] columnNames = { "Host", "Account", "Status", "Last Update Time", "Derscription" };

            String[] columnWidths = { "100px", "120px", "100px", "130px", "100px" };

            updateHtmlTableHeaderDescriptionData(request, columnNames, columnWidths);
        }
    }

    /**
     * Returns the field itself, not a copy, so changes made by the caller affect this object; it
     * can be null after deserialization.
     */
    public HashMap<Integer, SystemHealthRepositoryHostTypeConfig> getTypesToConfigkMap() {
        return typesToConfigMap;
    }

    /**
     * Returns null both when the map is null and when the type has no config.
     */
    public SystemHealthRepositoryHostTypeConfig getTypesToConfig(int type) {
        return typesToConfigMap == null ? null : typesToConfigMap.get(Integer.valueOf(type));
    }

    public void setTypesToConfigMap(HashMap<Integer, SystemHealthRepositoryHostTypeConfig> typesToConfigMap) {
        this.typesToConfigMap = typesToConfigMap;
    }

    /**
     * Returns the highest severity over the hosts of both maps, or -1 when both maps are empty.
     * For example, host severities 1, 3 and 2 give 3.
     */
    @Override
    public int getSeverity() {
        SystemHealthRepositoryHostInfo[] globalHosts = null;

        SystemHealthRepositoryHostInfo[] hosts = null;

        synchronized (globalHostsInfoMap) {
            Collection<SystemHealthRepositoryHostInfo> collection = globalHostsInfoMap.values();
            globalHosts = collection.toArray(new SystemHealthRepositoryHostInfo[collection.size()]);
        }

        synchronized (hostsInfoMap) {
            Collection<SystemHealthRepositoryHostInfo> collection = hostsInfoMap.values();
            hosts = collection.toArray(new SystemHealthRepositoryHostInfo[collection.size()]);
        }

        int severity = -1;

        if (globalHosts != null && globalHosts.length > 0) {
            for (int i = 0; i < globalHosts.length; i++) {
                SystemHealthRepositoryHostInfo systemHealthRepositoryHostInfo = globalHosts[i];

                if (systemHealthRepositoryHostInfo.getSeverity() > severity) {
                    severity = systemHealthRepositoryHostInfo.getSeverity();
                }
            }
        }

        if (hosts != null && hosts.length > 0) {
            for (int i = 0; i < hosts.length; i++) {
                SystemHealthRepositoryHostInfo systemHealthRepositoryHostInfo = hosts[i];

                if (systemHealthRepositoryHostInfo.getSeverity() > severity) {
                    severity = systemHealthRepositoryHostInfo.getSeverity();
                }
            }
        }

        return severity;
    }

    /**
     * The result is 2 if any host in either map is failing, otherwise 1 if any host is OK,
     * otherwise 0. Trace for hosts [OK, FAIL, OK]: 0 becomes 1, then 2, and it stays 2 because
     * status is no longer 0 and the third host is not failing.
     */
    @Override
    public int getStatus() {
        SystemHealthRepositoryHostInfo[] globalHosts = null;

        SystemHealthRepositoryHostInfo[] hosts = null;

        synchronized (globalHostsInfoMap) {
            Collection<SystemHealthRepositoryHostInfo> collection = globalHostsInfoMap.values();
            globalHosts = collection.toArray(new SystemHealthRepositoryHostInfo[collection.size()]);
        }

        synchronized (hostsInfoMap) {
            Collection<SystemHealthRepositoryHostInfo> collection = hostsInfoMap.values();
            hosts = collection.toArray(new SystemHealthRepositoryHostInfo[collection.size()]);
        }

        // 0 = unknown, 1 = ok, 2 = failed
        int status = 0;

        if (globalHosts != null && globalHosts.length > 0) {
            for (int i = 0; i < globalHosts.length; i++) {
                SystemHealthRepositoryHostInfo systemHealthRepositoryHostInfo = globalHosts[i];

                if (status == 0
                        && systemHealthRepositoryHostInfo.isStatusOK()) {
                    status = 1;
                } else if (systemHealthRepositoryHostInfo.isStatusFail()) {
                    status = 2;
                }
            }
        }

        if (hosts != null && hosts.length > 0) {
            for (int i = 0; i < hosts.length; i++) {
                SystemHealthRepositoryHostInfo systemHealthRepositoryHostInfo = hosts[i];

                // This loop continues from the status left by the global loop. For example, all-OK
                // global hosts give 1, and one failing host here raises it to 2.
                if (status == 0
                        && systemHealthRepositoryHostInfo.isStatusOK()) {
                    status = 1;
                } else if (systemHealthRepositoryHostInfo.isStatusFail()) {
                    status = 2;
                }
            }
        }

        return status;
    }

    /**
     * Resets the inherited status field and empties only the global map; entries in hostsInfoMap
     * survive.
     */
    @Override
    public void clearDataOnInit() {
        this.status = 0;

        if (globalHostsInfoMap != null) {
            synchronized (globalHostsInfoMap) {
                globalHostsInfoMap.clear();
            }
        }
    }

    public long getLastAlertUpdate() {
        return lastAlertUpdate;
    }

    public void setLastAlertUpdate(long lastAlertUpdate) {
        this.lastAlertUpdate = lastAlertUpdate;
    }

    /**
     * Returns the hosts whose last update time is later than the time stored by the previous call,
     * and stores the current time for the next call. If the previous call ran at 5000, a host
     * updated at 6000 is returned and one updated at 4000 is not.
     */
    public SystemHealthRepositoryHostInfo[] getHostsInfosForAlert() {
        SystemHealthRepositoryHostInfo[] hosts = getHostsInfos();

        // The previous value is read before it is overwritten, so the filter compares against the
        // last call rather than this one. On the first call it is -1, so every host with a
        // non-negative last update time is included.
        long time = lastAlertUpdate;

        // The new time is stored even when nothing is returned, so each call takes in only the
        // updates made since the call before it.
        lastAlertUpdate = System.currentTimeMillis();

        if (hosts == null) {
            return new SystemHealthRepositoryHostInfo[0];
        }

        if (lastAlertUpdate <= 0 || hosts.length == 0) {
            return hosts;
        }

        ArrayList<SystemHealthRepositoryHostInfo> list = new ArrayList<SystemHealthRepositoryHostInfo>();

        for (int i = 0; i < hosts.length; i++) {
            SystemHealthRepositoryHostInfo systemHealthRepositoryHostInfo = hosts[i];
            // The comparison is strict: a host updated at exactly the millisecond of the previous
            // call is not returned.
            if (systemHealthRepositoryHostInfo.getLastUpdateTime() > time) {
                list.add(systemHealthRepositoryHostInfo);
            }
        }

        return list.toArray(new SystemHealthRepositoryHostInfo[list.size()]);
    }
}
