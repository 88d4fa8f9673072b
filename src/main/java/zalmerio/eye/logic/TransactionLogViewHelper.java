/*
 * Gathers log records for one or more transactions from the log browsing managers of the routine
 * paradigms tied to those transactions' paradigms, and builds a single date-sorted
 * MultiRecordsMaskTableModel from them. The constructors resolve the routine paradigms through
 * BrainConfigurationRepository, then updateMaps fills per-source maps keyed by routine paradigm
 * id, and updateLegend assigns colors by the same index rule. As a result, paradigm i has the same
 * legend color and record background color. createTableModel merges the records, tagging each with
 * its routine paradigm id, which is the key the model uses to select per-source settings. The
 * transaction type filter methods only add or remove a filter collection on a manager.
 */
package zalmerio.eye.logic;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.logview.LogViewLegend;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.Transaction;

/**
 * Creates a {@link MultiRecordsMaskTableModel} from data
 * that is scattered among multiple {@link LogBrowsingManager}.
 *
 */

public class TransactionLogViewHelper {

    /**
     * Colors are assigned by position in routineParadigms and wrap around with modulo, so the
     * seventh paradigm (index 6) reuses the first color.
     */
    protected String[] colors = {"#FFFFCC", "#F2E099", "#A5D5E7",
                                 "#D6E2A9","#ffb784","#b7a8ff"};
    protected RoutineParadigm[] routineParadigms;
    protected HashMap maskers = new HashMap();
    protected HashMap customMgrs = new HashMap();
    protected HashMap filterMgrs = new HashMap();
    protected HashMap backgroundColors = new HashMap();
    /**
     * Routine paradigm id to LogBrowsingManager. Only paradigms found here contribute records and
     * per-source settings.
     */
    protected HashMap routineParadigmIdsToLbms = new HashMap();
    /**
     * Set from the routineLogs argument and read only by getLbms.
     */
    protected HashMap lbms;
    protected String transId;
    protected String[] transIds;
    protected LogViewLegend legend;

    /** Index of the date column. */
    public static int DATE_COLUMN_INDEX = 0;
    /** Index of the transaction id column. */
    public static int TRANS_ID_COLUMN_INDEX = 0;
    /** Index of the transaction type column. */
    public static int TRANS_TYPE_COLUMN_INDEX = 2;

    static Logger log = Logger.getLogger(TransactionLogViewHelper.class);

    public TransactionLogViewHelper() {

    }

    /**
     * routineParadigmIdsToLbms must be assigned before updateMaps runs, because updateMaps looks
     * up each paradigm's manager in it.
     */
    public TransactionLogViewHelper(Transaction trans, HashMap routineLogs, HashMap routineParadigmIdsToLbms) {
        this.transId = trans.getId();
        this.lbms = routineLogs;
        this.routineParadigmIdsToLbms = routineParadigmIdsToLbms;
        routineParadigms = BrainConfigurationRepository.getRepository().getRoutineParadigmsByTransactionParadigmId(trans.getTransactionParadigmID());
        updateMaps();
        updateLegend();
    }

    /**
     * Collects every transaction id and the distinct transaction paradigm ids in first-seen order.
     * When transactions is null, tranParadigmIds stays null and is passed to the repository as is.
     */
    public TransactionLogViewHelper(Transaction[] transactions, HashMap routineLogs, HashMap routineParadigmIdsToLbms) {
        String[] tranParadigmIds = null;
        List list;
        if (transactions != null) {
            list = new LinkedList();
            this.transIds = new String[transactions.length];
            for (int i = 0; i < transactions.length; i++) {
                transIds[i] = transactions[i].getId();
                String tranParadigmId = transactions[i].getTransactionParadigmID();
                // Duplicates are skipped, so paradigm ids P1, P2, P1 become [P1, P2].
                if (!list.contains(tranParadigmId)) {
                    list.add(tranParadigmId);
                }
            }

            tranParadigmIds = (String[]) list.toArray(new String[list.size()]);
        }

        this.lbms = routineLogs;
        this.routineParadigmIdsToLbms = routineParadigmIdsToLbms;
        routineParadigms = BrainConfigurationRepository.getRepository().getRoutineParadigmsByTransactionParadigmIds(tranParadigmIds);
        updateMaps();
        updateLegend();
    }

    /**
     * Records are appended in routine paradigm order, one query per paradigm that has a manager.
     * Paradigms without a manager add nothing.
     */
    public RecordsResult mergeRecordResults() {
        RecordsResult records = new RecordsResult();
        for (int i = 0; i < routineParadigms.length; i++) {
            String rpId = routineParadigms[i].getId();
            LogBrowsingManager lbm = (LogBrowsingManager) routineParadigmIdsToLbms.get(rpId);
            if (lbm != null) {
                LinearDataQuery query = lbm.createQuery(100, 2);
                RecordsResult recs = lbm.getRecordsResult(query);
                // Tagging must happen before the append so that every merged record carries the
                // routine paradigm id under which its settings were stored in the maps.
                this.updateRecordsSourceId(rpId, recs);
                records.append(recs);
            }
        }
        return records;
    }

    /**
     * Sets the source ID of every record in the set.
     * @param sourceId Source ID
     * @param recs Records set
     */
    protected void updateRecordsSourceId(String sourceId, RecordsResult recs) {
        // The records are changed in place, so the source id also shows on these same objects
        // wherever else the result is held.
        List list = recs.getRecords();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            LogRecord rec = (LogRecord) it.next();
            rec.setSourceID(sourceId);
        }
    }

    /**
     * Sets the Transaction Type filter to the Records Result. Note that it only updates the filter and the query is not executed.
     * @param lbm Log browsing manager which contains records result
     * @param transType Transaction Type
     */
    public void setTransTypeFilter(LogBrowsingManager lbm, String transType) {
        // Builds an equals StringFilter on TRANS_TYPE_COLUMN_INDEX under the id transTypeFilter,
        // which is the id removeTransTypeFilter removes. Column indexing comes from the manager's
        // own record mask.
        FilterManager film = lbm.getFilterManager();
        FilterCollection fc = new FilterCollection();
        fc.setName("transTypeFilter");
        fc.setId("transTypeFilter");
        StringFilter sf = new StringFilter();
        FilterField ff = null;
        sf.setOperation("equals");
        int[] cols = {TRANS_TYPE_COLUMN_INDEX};
        sf.setForColumns(cols);
        ff = new FilterField(transType, false, false);
        sf.setIndexing(lbm.getRecordMask());
        sf.addField(ff);
        fc.addFilter(sf);
        film.addFilterCollection(fc);
    }

    /**
     * Removes the Transaction Type filter from the Records Result. Note that it only updates the filter and the query is not executed.
     * @param lbm Log browsing manager which contains records result
     */
    public void removeTransTypeFilter(LogBrowsingManager lbm) {
        FilterManager film = lbm.getFilterManager();
        film.removeFilterCollection("transTypeFilter");
    }

    /**
     * Returns a new instance of {@link MultiRecordsMaskTableModel} which contains
     * records from all {@link LogBrowsingManager}s 
     *
     * @return new instance of {@link MultiRecordsMaskTableModel}
     */
    public MultiRecordsMaskTableModel createTableModel() {
        // The merged list is grouped by paradigm, so sortByDate is needed to interleave the
        // sources by date. The model shares this helper's map instances.
        RecordsResult records = mergeRecordResults();
        MultiRecordsMaskTableModel result = new MultiRecordsMaskTableModel(records, maskers, customMgrs, filterMgrs, backgroundColors);
        result.sortByDate();
        return result;
    }

    /**
     * Passes each paradigm's position in routineParadigms rather than a count of managers found,
     * so the colors match updateLegend even when some paradigms have no manager.
     */
    protected void updateMaps() {
        for (int i = 0; i < routineParadigms.length; i++) {
            String rpId = routineParadigms[i].getId();
            LogBrowsingManager lbm = (LogBrowsingManager) routineParadigmIdsToLbms.get(rpId);
            if (lbm != null) {
                updateMaps(rpId, lbm, i);
            }
        }
    }

    protected void updateMaps(String sourceId, LogBrowsingManager lbm, int i) {
        maskers.put(sourceId, lbm.getRecordMask());
        customMgrs.put(sourceId, lbm.getCustomizationManager());
        filterMgrs.put(sourceId, lbm.getFilterManager());
        backgroundColors.put(sourceId, colors[i % colors.length]);
    }

    /**
     * The array order follows the HashMap iteration order of lbms.
     */
    public LogBrowsingManager[] getLbms() {
        Collection col = lbms.values();
        return (LogBrowsingManager[]) col.toArray(new LogBrowsingManager[col.size()]);
    }

    public HashMap getRoutineParadigmIdsToLbm() {
        return routineParadigmIdsToLbms;
    }

    public void setRoutineParadigmIdsToLbm(HashMap routineParadigmIdsToLbms) {
        this.routineParadigmIdsToLbms = routineParadigmIdsToLbms;
    }

    /**
     * Uses the same i % colors.length rule as updateMaps, so each legend entry shows the
     * background color of that paradigm's records.
     */
    private void updateLegend() {
        String[] names = new String[routineParadigms.length];
        String[] ids = new String[routineParadigms.length];
        String[] cols = new String[routineParadigms.length];
        for (int i = 0; i < routineParadigms.length; i++) {
            names[i] = routineParadigms[i].getName();
            cols[i] = colors[i % colors.length];
        }
        this.legend = new LogViewLegend(names, ids, cols, true);
    }


    public LogViewLegend getLegend() {
        return legend;
    }

    public void setLegend(LogViewLegend legend) {
        this.legend = legend;
    }

}
