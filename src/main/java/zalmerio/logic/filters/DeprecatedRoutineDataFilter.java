/*
 * Marks a filter type kept only for its type name and fields: it holds transaction and routine
 * paradigm ids and a routine purely through accessors, without consulting the database.
 */
package zalmerio.logic.filters;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.logic.routine.data.Routine;

/**
 * Deprecated routine data filter; it accepts every transaction and keeps
 * no configuration.
 */

public class DeprecatedRoutineDataFilter
    extends TransactionFilter {

  private static final long serialVersionUID = -8020862337241323765L;
  public static final String ROUTINE_DATA_FILTER_TYPE = "routineDataFilter";
  /**
   * getTransactionParadigmId exposes transactionParadigmId, so
   * DataFilterManager.getDataFiltersForTransaction matches this filter on that field.
   */
  String transactionParadigmId, routineParadigmId;
  Routine routine;

  public DeprecatedRoutineDataFilter() {
  }

  public boolean transWrapperAccepted(TransactionWrapper transWrapper) {
    // True whatever the wrapper holds, so no routines are loaded.
    return true;
  }

  public Routine getRoutine() {
    return routine;
  }

  public void setRoutine(Routine routine) {
    this.routine = routine;
  }

// ***** Implemented from TransactionFilter *****

  public String getTransactionParadigmId() {
    return transactionParadigmId;
  }

  public void setTransactionParadigmId(String trans) {
    transactionParadigmId = trans;
  }

  public String getType() {
    return ROUTINE_DATA_FILTER_TYPE;
  }

  public String getRoutineParadigmId() {
    return routineParadigmId;
  }

  public void setRoutineParadigmId(String routineParadigmId) {
    this.routineParadigmId = routineParadigmId;
  }

  public String getName() {
    return "routineDataFilter";
  }

  public void setConfiguration(Element elem, Indexing indexing,
      FilterManager _fman) {
  }

  /**
   * Null here means nothing of this filter is written into a saved configuration.
   */
  public Element getConfiguration(Document doc) {
    return null;
  }

}
