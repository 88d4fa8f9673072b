/*
 * Filters transactions by which routines they contain. Each routine paradigm id maps to one
 * operation: the routine exists, does not exist, occurs at least N times, or occurs at most N
 * times. A transaction passes only if its creation date passes the optional DateFilter and every
 * operation accepts it. The operations are inner classes that share getRoutines, which loads the
 * transaction's routines from the database and keeps one paradigm's, so each operation does its
 * own load. The configuration holds one FilterOperation element per paradigm plus the date
 * filter's element, and setConfiguration rebuilds them through addEvent.
 */
package zalmerio.logic.filters;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.data.DbRoutineHandler;

public class EventFilter
    extends TransactionFilter {

  private static final long serialVersionUID = -1161150232910556343L;
  public static final String EVENT_FILTER_TYPE = "EventFilter";
  public static final String FILTER_OP_TAG = "FilterOperation";
  public static final String ROUTINE_PARADIGM_ID_ATT = "routineParadigmId";
  public static final String OPERATION_ATT = "operation";
  public static final String VALUE_ATT = "value";
  /**
   * Operation codes are written to and parsed from XML as these numbers; -1 marks an unknown
   * operation.
   */
  public static int UNDEFINED = -1;
  public static int EXISTS = 1;
  public static int NOT_EXISTS = 2;
  public static int HAS_MIN = 3;
  public static int HAS_MAX = 4;
  /**
   * Routine paradigm id to FilterOperation; at most one operation per id, and a later addEvent for
   * the same id replaces the earlier one.
   */
  private HashMap rpToFilterOp = new HashMap();
  private DateFilter dateFilter ;
  static Logger log = Logger.getLogger(EventFilter.class);

  public void addEvent(String rpId, int op, String value) {
    // HAS_MIN and HAS_MAX parse value here, so a non-numeric or missing value throws
    // NumberFormatException out of addEvent; an unknown code yields null and nothing is stored.
    FilterOperation fop = createFilterOperation(op, value);
    if (rpId == null || fop == null) {
      return;
    }
    rpToFilterOp.put(rpId, fop);
  }

  // Accepted only if every routine paradigm operation accepts the transaction
  public boolean transWrapperAccepted(TransactionWrapper transWrapper) {
    if (rpToFilterOp == null) {
      return true;
    }
    
    Transaction t = transWrapper.getTransaction();
    // A wrapper without a transaction is rejected outright.
    if (t==null) {
      return false;
    }
    // The date test runs first, so a date-rejected transaction costs no routine loads from the
    // database.
    if (dateFilter != null){
      // The created timestamp is taken as epoch milliseconds by Date(long).
      Date transDate  = new java.util.Date(t.getCreatedTimeStamp());
      if (!dateFilter.isDateAccepted(transDate)){
        return false;
      }
    }
    // With no operations, only the date test applies and the transaction passes.
    Iterator it = rpToFilterOp.keySet().iterator();
    boolean result = true;
    while (it.hasNext()) {
      String rpId = (String) it.next();
      FilterOperation fop = (FilterOperation) rpToFilterOp.get(rpId);
      // Stops at the first rejecting operation; map order changes how many loads happen, not the
      // result.
      if (!fop.accept(rpId, transWrapper)) {
        result = false;
        break;
      }
    }
    return result;
  }

// ***** SELF *****

  public int getOpForRoutineParadigm(String rpId) {
    FilterOperation fop = (FilterOperation) rpToFilterOp.get(rpId);
    if (fop == null) {
      // -1 is the same value as UNDEFINED.
      return -1;
    }

    return fop.getOp();
  }

  public String getValueForRoutineParadigm(String rpId) {
    FilterOperation fop = (FilterOperation) rpToFilterOp.get(rpId);
    if (fop == null) {
      return null;
    }
    return fop.getValueAsString();
  }

  public String getRoutineParadigmId() {
    // Always null; the paradigm ids are the keys of rpToFilterOp.
    return null;
  }

  private FilterOperation createFilterOperation(int op, String value) {
    if (op == EXISTS) {
      return new ExistsOP();
    }
    else if (op == NOT_EXISTS) {
      return new NotExistsOP();
    }
    else if (op == HAS_MIN) {
      return new HasMinOP(value);
    }
    else if (op == HAS_MAX) {
      return new HasMaxOP(value);
    }
    return null;
  }

  public String getType() {
    return EVENT_FILTER_TYPE;
  }

  public Routine[] getRoutines(TransactionWrapper transWrapper,
                               String routineParadigmId) {
    Transaction trans = transWrapper.getTransaction();
    DataSessionRuntime dsr = transWrapper.getDsr();

    DbRoutineHandler rHandler = new DbRoutineHandler(dsr);
    Routine[] routines = rHandler.getRoutineFromDbForTransaction(trans, null, true);

    /**
     * Return only the routines that are specified by the filter
     */
    List list = new LinkedList();
    // Null means the transaction has no routines at all, while an empty array means it has
    // routines but none of this paradigm; the operations treat both as zero.
    boolean routinesExist = (routines != null && routines.length > 0);
    if(!routinesExist){
      return null;
    }
    for (int i = 0; i < routines.length; i++) {
      if (routines[i].getRoutineParadigm().getId().equals(routineParadigmId)) {
        list.add(routines[i]);
      }
    }
    return (Routine[]) list.toArray(new Routine[list.size()]);
  }

  public Element getConfiguration(Document doc) {

    if (doc == null) {
      try {
        doc = XMLUtil.buildXml();
      }
      catch (Exception e) {
        log.error("failed to build document", e);
      }
      if (doc == null) {
        return null;
      }
    }

    Element elem = super.getConfiguration(doc);

    Element e = null;
    Iterator it = rpToFilterOp.keySet().iterator();
    while (it.hasNext()) {
      String rpId = (String) it.next();
      FilterOperation fop = (FilterOperation) rpToFilterOp.get(rpId);

      if (fop != null) {
        e = doc.createElement(FILTER_OP_TAG);
        e.setAttribute(ROUTINE_PARADIGM_ID_ATT, rpId);
        int op = fop.getOp();
        // The code is stored as its number: HAS_MIN with value 2 becomes operation "3" and value
        // "2".
        e.setAttribute(OPERATION_ATT, String.valueOf(op));

        String value = fop.getValueAsString();
        // EXISTS and NOT_EXISTS return a null value, so their elements carry no value attribute.
        if (value != null) {
          e.setAttribute(VALUE_ATT, value);
        }
        elem.appendChild(e);
      }
    }

    if (dateFilter!=null){
      e = dateFilter.getConfiguration(doc);
      elem.appendChild(e);
    }
    
    return elem;
  }

  public void setConfiguration(Element elem, Indexing indexing,
                               FilterManager _fman) {
    super.setConfiguration(elem, indexing, _fman);

    // Operations are added on top of any already held; the map is not cleared before loading.
    NodeList nl = elem.getElementsByTagName(FILTER_OP_TAG);
    Element el = null;
    for (int i = 0; i < nl.getLength(); i++) {
      // If parsing fails, op stays -1, createFilterOperation returns null, and addEvent drops the
      // entry.
      int op = -1;
      el = (Element) nl.item(i);
      String rpId = el.getAttribute(ROUTINE_PARADIGM_ID_ATT);
      String opStr = el.getAttribute(OPERATION_ATT);
      try {
        op = Integer.parseInt(opStr);
      }
      catch (Exception e) {
        log.error("failed to parse operation " + opStr, e);
      }
      String valueStr = el.getAttribute(VALUE_ATT);

      addEvent(rpId, op, valueStr);
    }
    // Load date filter
    el = XMLUtil.getElementByTagName(elem, "Filter");
    if(el != null){
      dateFilter = new DateFilter();
      dateFilter.setConfiguration(el, indexing, new FilterManager());
    }

  }

  /**
   * Rekeys operations through an old-to-new id map. Operations whose old id is absent from
   * routineIds are dropped: {"a"→"b"} with operations for "a" and "c" leaves only "b". If two old
   * ids map to one new id, the one iterated later wins.
   */
  public void updateRpToFilterOp(HashMap routineIds) {
    Iterator it = routineIds.keySet().iterator();
    HashMap map = new HashMap();

    while (it.hasNext()) {
      String oldId = (String) it.next();
      String newId = (String) routineIds.get(oldId);

      FilterOperation fop = (FilterOperation) rpToFilterOp.get(oldId);
      if (fop != null) {
        map.put(newId, fop);
      }
    }
    rpToFilterOp = map;
  }

  public String getName() {
    return "EventFilter";
  }
  
  public DateFilter getDateFilter(){
    return this.dateFilter;
  }
  public void setDateFilter(DateFilter dateFilter){
    this.dateFilter = dateFilter;
  }

  /**
   * Each implementation tests one routine paradigm against a transaction and reports its code and
   * optional value for serialization.
   */
  interface FilterOperation {
    public boolean accept(String routineParadigmId,
                          TransactionWrapper transWrapper);

    public int getOp();

    public String getValueAsString();
  }

  /**
   * Non-static inner classes, so each operation calls the enclosing filter's getRoutines.
   */
  class ExistsOP
      implements FilterOperation {

    public ExistsOP() {
    }

    public boolean accept(String routineParadigmId,
                          TransactionWrapper transWrapper) {
      Routine[] routines = getRoutines(transWrapper, routineParadigmId);
      // Passes when at least one routine of the paradigm exists.
      return (routines != null && routines.length > 0);
    }

    public int getOp() {
      return EXISTS;
    }

    public String getValueAsString() {
      return null;
    }
  }

  class NotExistsOP
      implements FilterOperation {

    public NotExistsOP() {
    }

    public boolean accept(String routineParadigmId,
                          TransactionWrapper transWrapper) {
      Routine[] routines = getRoutines(transWrapper, routineParadigmId);
      // getRoutines returns null when the transaction has no routines, which also means none of
      // this paradigm exist.
      return (routines == null || routines.length == 0);
    }

    public int getOp() {
      return NOT_EXISTS;
    }

    public String getValueAsString() {
      return null;
    }
  }

  class HasMinOP
      implements FilterOperation {

    int min = 0;

    public HasMinOP(String min) {
      // Parsed once at construction, so accept never reparses and getValueAsString returns the
      // normalized number.
      this.min = Integer.parseInt(min);
    }

    public boolean accept(String routineParadigmId,
                          TransactionWrapper transWrapper) {
      Routine[] routines = getRoutines(transWrapper, routineParadigmId);
      // With min 2, a transaction with 2 or more matching routines passes; a transaction with no
      // routines at all (null from getRoutines) has zero matching routines.
      return ((routines == null ? 0 : routines.length) >= min);
    }

    public int getOp() {
      return HAS_MIN;
    }

    public String getValueAsString() {
      return String.valueOf(min);
    }
  }

  class HasMaxOP
      implements FilterOperation {

    int max = 0;

    public HasMaxOP(String max) {
      // Parsed once at construction, like HasMinOP, so a non-numeric value fails when the
      // operation is created.
      this.max = Integer.parseInt(max);
    }

    public boolean accept(String routineParadigmId,
                          TransactionWrapper transWrapper) {
      Routine[] routines = getRoutines(transWrapper, routineParadigmId);
      // With max 3, 0 to 3 matching routines pass; a transaction with no routines at all (null
      // from getRoutines) has zero matching routines and passes too.
      return (routines == null || routines.length <= max);
    }

    public int getOp() {
      return HAS_MAX;
    }

    public String getValueAsString() {
      return String.valueOf(max);
    }
  }

}
