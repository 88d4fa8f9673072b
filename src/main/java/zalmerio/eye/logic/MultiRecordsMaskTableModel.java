/*
 * Table model over records merged from several sources, where each record's source id picks its
 * own record mask, customization manager, filter manager and background color from maps keyed by
 * that id. The current* fields hold whichever source setCurrentValues selected last. getValueAt
 * switches them to the row's source before formatting, so the color, column-count and column-name
 * getters reflect the last row read or the last source set. Column bounds across all sources come
 * from the smallest and largest visible column counts. sortByDate orders the records by each
 * record's own date column through the inner comparator.
 */
package zalmerio.eye.logic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.util.comparators.DefaultComparator;

/**
 * Customized {@link zalmerio.eye.data.RecordsMaskTableModel} for {@link zalmerio.logic.transaction.data.Transaction}.
 *
 */

public class MultiRecordsMaskTableModel extends RecordsMaskTableModel {

    /**
     * Per-source settings chosen by setCurrentValues. When a map has no entry for the requested
     * source id, the field keeps the previous source's value.
     */
    protected RecordMask currentMasker = null;
    protected CustomizationManager currentCustom = null;
    protected FilterManager currentFilterManager;
    protected String currentBackgroundColor;
    /**
     * Maps keyed by record source id. They are read by the lookups below and the date comparator,
     * and the getters and setters at the end expose the same instances.
     */
    protected HashMap maskers = null;
    protected HashMap customMgrs = null;
    protected HashMap filterMgrs = null;
    protected HashMap backgroundColors = null;
    public static int EVENT_ID_COLUMN_INDEX = 1;
    public static int EVENT_TYPE_COLUMN_INDEX = 2;

    public MultiRecordsMaskTableModel(RecordsResult recResult, RecordMask masking,
                                      CustomizationManager _custom, FilterManager filterManager) {
        super(recResult, masking, _custom, filterManager);
    }

    public MultiRecordsMaskTableModel(RecordsResult recResult, HashMap maskers,
                                      HashMap customMgrs, HashMap filterMgrs,
                                      RecordMask masking, CustomizationManager _custom,
                                      FilterManager filterManager, HashMap backgroundColors) {
        super(recResult, masking, _custom, filterManager);
        this.maskers = maskers;
        this.customMgrs = customMgrs;
        this.filterMgrs = filterMgrs;
        this.backgroundColors = backgroundColors;
    }


    /**
     * Passes null base settings to the superclass, so per-source values come only from the maps,
     * and the current fields stay null until setCurrentValues finds an entry.
     */
    public MultiRecordsMaskTableModel(RecordsResult recResult, HashMap maskers,
                                      HashMap customMgrs, HashMap filterMgrs, HashMap backgroundColors) {
        super(recResult, null, null, null);
        this.maskers = maskers;
        this.customMgrs = customMgrs;
        this.filterMgrs = filterMgrs;
        this.backgroundColors = backgroundColors;
    }

    /**
     * An unknown source id leaves the previous masker in place rather than clearing it; the three
     * setters below follow the same rule.
     */
    public void setCurrentMasker(String sourceId) {
        RecordMask rm = (RecordMask) maskers.get(sourceId);
        if (rm != null) {
            currentMasker = rm;
        }
    }

    public void setCurrentCustom(String sourceId) {
        CustomizationManager cm = (CustomizationManager) customMgrs.get(sourceId);
        if (cm != null) {

            currentCustom = cm;
        }
    }

    public void setCurrentFilterManager(String sourceId) {
        FilterManager fmgr = (FilterManager) filterMgrs.get(sourceId);
        if (fmgr != null) {
            currentFilterManager = fmgr;
        }
    }

    public void setCurrentBackgroundColor(String sourceId) {
        String color = (String) backgroundColors.get(sourceId);
        if (color != null) {
            currentBackgroundColor = color;
        }
    }

    /**
     * Uses currentCustom, so the row's own source applies only if it was selected beforehand, for
     * example by getValueAt on that row or by setCurrentValues.
     */
    public String getForgroundColorForRecord(int row) {
        return currentCustom.getColorForRecord(getRecordAt(row).getAllFields());
    }

    /**
     * Returns DEF_CELL_COLOR until a source with a mapped color has been selected.
     */
    public String getBackgroundColorForRecord(int row) {
        if (currentBackgroundColor != null) {
            return currentBackgroundColor;
        }
        return DEF_CELL_COLOR;
    }

    /**
     * Selects the row's source, checks the column against that source's visible column count, maps
     * the displayed column to a field index through the current customization, then formats the
     * field with the current masker's column at that index. As a side effect, this leaves the
     * row's source as the current one for later calls.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (!(rowIndex >= 0 && rowIndex < getRowCount()))
            return null;
        zalmerio.eye.data.Record rec = (zalmerio.eye.data.Record) records.get(rowIndex);
        String sourceId = getRowSourceId(rec);
        // The source must be selected before getColumnCount, so that the bound check uses this
        // row's customization rather than the previous one's.
        if (sourceId != null) {
            setCurrentValues(sourceId);
        }
        if (columnIndex >= getColumnCount())
            return null;
        // A result of -1 means the displayed column has no field, so null is returned.
        columnIndex = currentCustom.getIndexFromCustomizedCol(columnIndex);
        if (columnIndex == -1)
            return null;
        Object result = rec.getFieldAt(columnIndex);
        result = currentMasker.getMaskColumn(columnIndex).format(result);
        return result;
    }

    /**
     * True only when a filter manager has been selected and it reports an active filter id.
     */
    public boolean isUseFilter() {
        return currentFilterManager != null && currentFilterManager.getActiveFilterId() != null;
    }

    public String getRowSourceId(zalmerio.eye.data.Record rec) {
        return ((LogRecord) rec).getSourceID();
    }

    /**
     * Each map is looked up independently, so a source present in only some maps keeps the
     * previous source's settings for the others.
     */
    public  void setCurrentValues(String sourceId) {
        setCurrentMasker(sourceId);
        setCurrentCustom(sourceId);
        setCurrentFilterManager(sourceId);
        setCurrentBackgroundColor(sourceId);
    }

    /**
     * Smallest visible column count over all customization managers, or -1 when there are none;
     * for counts 5, 3 and 7 the result is 3.
     */
    public int getMinColumnCount() {
        int result = -1;
        for (Iterator it = customMgrs.values().iterator(); it.hasNext(); ) {
            int visCols = ((CustomizationManager) it.next()).getTotalVisibleCols();
            if (result != -1 && visCols < result) {
                result = visCols;
            }
            else if (result == -1) {
                result = visCols;
            }
        }
        return result;
    }

    /**
     * Largest visible column count, or -1 when customMgrs is empty; for counts 5, 3 and 7 the
     * result is 7.
     */
    public int getMaxColumnCount() {
        int result = -1;
        for (Iterator it = customMgrs.values().iterator(); it.hasNext(); ) {
            int visCols = ((CustomizationManager) it.next()).getTotalVisibleCols();
            if (visCols > result) {
                result = visCols;
            }
        }
        return result;
    }

    /**
     * Uses the selected source's visible count, and before any source is selected falls back to
     * the smallest count across sources.
     */
    public int getColumnCount() {
        int result = -1;
        if (currentCustom != null) {
            return currentCustom.getTotalVisibleCols();
        }
        else {
            return getMinColumnCount();
        }
    }

    /**
     * Unlike getColumnCount, this returns -1 rather than a cross-source value when no
     * customization has been selected.
     */
    public int getCurrentColumnCount() {
        if (currentCustom != null) {
            return currentCustom.getTotalVisibleCols();
        }
        return -1;
    }

    /**
     * Header text for a displayed column, taken from the current masker's column at the index the
     * current customization maps to. It is an empty string when either setting is missing or the
     * column is unmapped.
     */
    public String getCurrentMaskerColumnName(int columnIndex) {
        if (currentCustom != null && currentMasker != null) {
            int in = currentCustom.getIndexFromCustomizedCol(columnIndex);
            if (in == -1) {
                return "";
            }
            return currentMasker.getMaskColumn(in).getName();
        }
        return "";
    }

    public CustomizationManager getCurrentCustom() {
        return currentCustom;
    }

    public void setCurrentCustom(CustomizationManager currentCustom) {
        this.currentCustom = currentCustom;
    }

    public FilterManager getCurrentFilterManager() {
        return currentFilterManager;
    }

    public void setCurrentFilterManager(FilterManager currentFilterManager) {
        this.currentFilterManager = currentFilterManager;
    }

    public RecordMask getCurrentMasker() {
        return currentMasker;
    }

    public void setCurrentMasker(RecordMask currentMasker) {
        this.currentMasker = currentMasker;
    }

    public void sortByDate() {
        // Sorts a copy, then replaces the list.
        Object[] arr = records.toArray();
        // Arrays.sort on objects is stable, so records that compare equal keep their merged order.
        Arrays.sort(arr, new GenericDateComparator());
        records = new ArrayList(Arrays.asList(arr));
    }

    /**
     * Each side's date column index comes from the mask of that record's own source. Message
     * special-type records and non-Record objects get a null value, and two Dates compare
     * chronologically.
     */
    public class GenericDateComparator implements Comparator {

        public int compare(Object obj1, Object obj2) {
            Object value1 = null, value2 = null;
            if (obj1 != null && obj1 instanceof zalmerio.eye.data.Record) {
                zalmerio.eye.data.Record rec = (zalmerio.eye.data.Record) obj1;
                String sourceId = rec.getSourceID();
                RecordMask mask = (RecordMask) maskers.get(sourceId);
                int dateIndex = mask.getDateColumnIndex(rec);

                // Message records are treated as having no date, so they sort with the undated
                // records.
                if (rec.isSpecialType(zalmerio.eye.data.Record.MESSAGE_SPECIAL_TYPE)) {

                    value1 = null;
                }
                else {
                    value1 = extractDataForRecord(dateIndex, rec);
                }
            }

            if (obj2 != null && obj2 instanceof zalmerio.eye.data.Record) {
                zalmerio.eye.data.Record rec = (zalmerio.eye.data.Record) obj2;
                String sourceId = rec.getSourceID();
                RecordMask mask = (RecordMask) maskers.get(sourceId);
                int dateIndex = mask.getDateColumnIndex(rec);

                if (rec.isSpecialType(zalmerio.eye.data.Record.MESSAGE_SPECIAL_TYPE)) {

                    value2 = null;
                }
                else {
                    value2 = extractDataForRecord(dateIndex, rec);
                }
            }

            // records without a date are placed last
            if (value1 == null && value2 == null) {
                return 0;
            }
            if (value2 == null) {
                return -1;
            }
            else if (value1 == null) {
                return 1;
            }

            // Cell Values couldn't be null after here
            DefaultComparator comp = new DefaultComparator(true);
            // Mixed or non-Date values fall through to DefaultComparator, constructed with true.
            if (value1 instanceof Date && value2 instanceof Date) {
                Date date1 = (Date) value1;
                Date date2 = (Date) value2;
                return date1.compareTo(date2);
            }
            else {
                return comp.compare(value1, value2);
            }
        }
    }

    /**
     * The accessors below return and store the map instances themselves, so changes made through
     * them affect the source lookups directly.
     */
    public HashMap getBackgroundColors() {
        return backgroundColors;
    }

    public void setBackgroundColors(HashMap backgroundColors) {
        this.backgroundColors = backgroundColors;
    }

    public HashMap getCustomMgrs() {
        return customMgrs;
    }

    public void setCustomMgrs(HashMap customMgrs) {
        this.customMgrs = customMgrs;
    }

    public HashMap getFilterMgrs() {
        return filterMgrs;
    }

    public void setFilterMgrs(HashMap filterMgrs) {
        this.filterMgrs = filterMgrs;
    }

    public HashMap getMaskers() {
        return maskers;
    }

    public void setMaskers(HashMap maskers) {
        this.maskers = maskers;
    }
}
