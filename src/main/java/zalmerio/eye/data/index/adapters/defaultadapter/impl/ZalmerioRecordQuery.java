/*
 * Contract for queries that match records through a mask and columns, can be negated, carry date
 * search results and can be deep-copied.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;

public interface ZalmerioRecordQuery {
    RecordMask getRecordMask();
    int[] getColumns();
    boolean isNot();
    void setNot(boolean isNot);
    DateSearchResults getDateSearchResults();
    void setDateSearchResults(DateSearchResults dateSearchResults);
    Object deepClone();
}
