/*
 * Holds the parameters of a transaction fetch: the anchor transaction id, paradigm id, data
 * session runtime, filter collections, online and offline flags, history flag and status
 * selections. setStatuses keeps a running total of the selected status values, which
 * isUsingStatuses compares with TOTAL_NUMBER_OF_STATUSES. getSystemStateSet turns the online and
 * offline flags into state codes, and getCurrentStatusValues picks one dimension's selection.
 */
package zalmerio.logic.ui.log.data.transactions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.logic.ui.TransactionTypeViewModel;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * Groups together the parameters needed for
 * calling the getNext/PrevTransactions function.
 */
public class TransactionQuery implements Cloneable {
    /**
     * Maps a status dimension to a Set of selected values; replace it through setStatuses so that
     * numStatuses stays in step.
     */
    private HashMap statuses = new HashMap();
    DataSessionRuntime dsr = null;
    TransactionTypeViewModel model = null;
    String sessionRuntimeId;
    String paradigmId;
    String tranId;
    boolean onlineOfflineFilterActive = false;
    boolean online = true; // on is default
    boolean offline = true; // on is default
    FilterCollection selectedFilterCollection;
    FilterCollection statusFilter;
    private int numStatuses;
    private String successStatString;
    FilterCollection dbTimeFilter;
    boolean history = false;

    String currentStatusDimension;

    /**
     * Compared with numStatuses; a selection of this many values or more makes isUsingStatuses
     * false.
     */
    private static int TOTAL_NUMBER_OF_STATUSES = 11;

    public TransactionQuery() {
    }

    public TransactionQuery(String sessionRuntimeId, String paradigmId) {
        setSessionRuntimeId(sessionRuntimeId);
        CtrlMgr.getInstance().getDataSessionRuntimeById(sessionRuntimeId);
        this.paradigmId = paradigmId;
    }

    public boolean isUsingStatuses() {
        // Example: {a: {x, y}, b: {z}} gives numStatuses 3, which is under 11, so the result is
        // true; an empty or null map gives false.
        return (statuses != null) && (!statuses.isEmpty()) && (numStatuses < TOTAL_NUMBER_OF_STATUSES);
    }

    public DataSessionRuntime getDataSessionRuntime() {
        return dsr;
    }

    public void setDataSessionRuntime(DataSessionRuntime dsr) {
        this.dsr = dsr;
    }

    public HashMap getStatuses() {
        return statuses;
    }

    public void setStatuses(HashMap statuses) {
        this.statuses = statuses;
        // Counts values across every dimension; null sets add nothing, and a null map leaves the
        // count at 0.
        numStatuses = 0;

        if (statuses == null) return;

        Iterator it = statuses.keySet().iterator();
        while (it.hasNext()) {
            Set set = (Set) statuses.get(it.next());
            if (set == null) continue;
            numStatuses += set.size();
        }
    }

    public boolean isOnlineOfflineFilterActive() {
        return onlineOfflineFilterActive;
    }

    public void setOnlineOfflineFilterActive(boolean onlineOfflineFilterActive) {
        this.onlineOfflineFilterActive = onlineOfflineFilterActive;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getParadigmId() {
        return paradigmId;
    }

    public void setParadigmId(String paradigmId) {
        this.paradigmId = paradigmId;
    }

    public String getSessionRuntimeId() {
        return sessionRuntimeId;
    }

    public void setSessionRuntimeId(String sessionRuntimeId) {
        this.sessionRuntimeId = sessionRuntimeId;

        // A non-empty id replaces dsr with the looked-up runtime, while an empty or null id keeps
        // the previous dsr. Either way dsr ends non-null, falling back to a new runtime with id
        // "0".
        if ((sessionRuntimeId != null) && (!sessionRuntimeId.equals(""))) {
            dsr = CtrlMgr.getInstance().getDataSessionRuntimeById(sessionRuntimeId);
        }
        if (dsr == null) {
            dsr = new DataSessionRuntime();
            dsr.setId("0");
        }
    }

    public String getTranId() {
        return tranId;
    }

    public void setTranId(String tranId) {
        this.tranId = tranId;
    }

    public FilterCollection getSelectedFilterCollection() {
        return selectedFilterCollection;
    }

    public void setSelectedFilterCollection(FilterCollection selectedFilterCollection) {
        this.selectedFilterCollection = selectedFilterCollection;
    }

    public FilterCollection getStatusFilter() {
        return statusFilter;
    }

    public void setStatusFilter(FilterCollection statusFilter) {
        this.statusFilter = statusFilter;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the clone shares the statuses map, dsr and the
        // filter collections with this query.
        TransactionQuery query = (TransactionQuery) super.clone();
        return query;
    }

    public String getSuccessStatString() {
        return successStatString;
    }

    public void setSuccessStatString(String successStatString) {
        this.successStatString = successStatString;
    }

    public FilterCollection getDbTimeFilter() {
        return dbTimeFilter;
    }

    public void setDbTimeFilter(FilterCollection dbTimeFilter) {
        this.dbTimeFilter = dbTimeFilter;
    }

    public boolean isHistory() {
        return history;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }

    public HashSet getSystemStateSet() {
        // Online adds code 2 and offline adds 1 and 3; with both flags false the set is empty.
        HashSet systemStatesSet = new HashSet();

        if (isOnline()) {
            systemStatesSet.add(String.valueOf(2));
        }
        if (isOffline()) {
            systemStatesSet.add(String.valueOf(1));
            systemStatesSet.add(String.valueOf(3));
        }
        return systemStatesSet;
    }

    public String getCurrentStatusDimension() {
        return currentStatusDimension;
    }

    public void setCurrentStatusDimension(String currentStatusDimension) {
        this.currentStatusDimension = currentStatusDimension;
    }

    public HashSet getCurrentStatusValues() {
        // Null when no dimension is chosen, no statuses exist, or the dimension is absent from the
        // map. The stored set must be a HashSet, or the cast throws.
        if ((currentStatusDimension == null) || (statuses == null) || (statuses.isEmpty()))
            return null;
        return (HashSet) statuses.get(currentStatusDimension);
    }

    public void resetCurrentStatusDimension() {
        currentStatusDimension = null;
    }


}
