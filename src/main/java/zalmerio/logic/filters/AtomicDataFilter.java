/*
 * Filters transactions by the routines they hold. getRoutines loads every routine of a transaction
 * from the database through the wrapper's session runtime and keeps those whose routine paradigm
 * id equals routineParadigmId. Each kept routine becomes a LogRecord, which the held FilterManager
 * accepts or rejects, and one accepted record accepts the whole transaction. A Routine passed
 * straight to accept is judged the same way on its own. The filterManager is used without a null
 * check, so setRecordFilter or setConfiguration must run before any accept or getConfiguration
 * call.
 */
package zalmerio.logic.filters;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutinesToLbmsConverter;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.data.DbRoutineHandler;

public class AtomicDataFilter
    extends TransactionFilter {

  private static final long serialVersionUID = 4242719686185325583L;
  public static final String ATOMIC_DATA_FILTER_TYPE = "AtomicDataFilter";
  public static final String ROUTINE_DATA_TAG = "RoutineData";
  public static final String ROUTINE_PARADIGM_ID_ATT = "routineParadigmId";
  public static final String ATOMIC_PARADIGM_ID_ATT = "atomicParadigmId";

  /**
   * routineParadigmId chooses which routines are tested; atomicParadigmId plays no part in
   * matching here but is what DataFilterManager.getDataFiltersForAtomic compares against, and it
   * prefixes toString.
   */
  String routineParadigmId, atomicParadigmId;
  Routine routine;
  protected FilterManager filterManager;

  public AtomicDataFilter() {
  }

  @Override
  public boolean accept(Object obj) {

    // Routines are checked before delegating, so a bare routine never reaches the superclass's
    // transaction handling.
    if (obj instanceof Routine) {
      return routineAccepted( (Routine) obj);
    }

    return super.accept(obj);
  }

  @Override
  public boolean transWrapperAccepted(TransactionWrapper transWrapper) {
    Routine[] routines = getRoutines(transWrapper);
    Routine r = null;
    if (routines != null) {
      for (int ir = 0; ir < routines.length; ir++) {
        r = routines[ir];
        LogRecord record = RoutinesToLbmsConverter.getLogRecordFromRoutine(r);
        // Returns on the first accepted record: with three matching routines where the second
        // passes, the third is never converted. No matching routines gives false.
        if (filterManager.isRecordAccepted(record)) {
          return true;
        }
      }
    }

    return false;
  }

  public boolean routineAccepted(Routine routine) {

    LogRecord record = RoutinesToLbmsConverter.getLogRecordFromRoutine(routine);
    return filterManager.isRecordAccepted(record);
  }

// ***** SELF *****

  public Routine[] getRoutines(TransactionWrapper transWrapper) {
    Transaction trans = transWrapper.getTransaction();
    DataSessionRuntime dsr = transWrapper.getDsr();

    DbRoutineHandler rHandler = new DbRoutineHandler(dsr);
    Routine[] routines = rHandler.getAllRoutineFromDbForTransactoin(trans,
        new HashMap());
    /**
     * Return only the routines that are specified by the filter
     */
    List list = new LinkedList();
    for (int i = 0; i < routines.length; i++) {
      // A null routineParadigmId matches nothing, because String.equals(null) is false, so the
      // array comes back empty and transWrapperAccepted rejects.
      if (routines[i].getRoutineParadigm().getId().equals(routineParadigmId)) {
        list.add(routines[i]);
      }
    }
    // The array is sized to the matches and is empty, not null, when none match.
    return (Routine[]) list.toArray(new Routine[list.size()]);
  }

  public Routine getRoutine() {
    return routine;
  }

  public void setRoutine(Routine routine) {
    this.routine = routine;
  }

  public FilterManager getRecordFilter() {
    return filterManager;
  }

  public void setRecordFilter(FilterManager filterManager) {
    this.filterManager = filterManager;
  }

// ***** Implemented from TransactionFilter *****

  public String getType() {
    return ATOMIC_DATA_FILTER_TYPE;
  }

  public String getRoutineParadigmId() {
    return routineParadigmId;
  }

  public void setRoutineParadigmId(String routineParadigmId) {
    this.routineParadigmId = routineParadigmId;
  }

  public String getAtomicParadigmId() {
    return atomicParadigmId;
  }

  public void setAtomicParadigmId(String atomicParadigmId) {
    this.atomicParadigmId = atomicParadigmId;
  }

  /**
   * With no document given, a new one is built; if that fails, null is returned rather than a
   * partial element.
   */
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
    // All child elements are created from the same doc, so they can be appended to the element the
    // superclass built.
    Element elem = super.getConfiguration(doc);

    Element e = doc.createElement(ROUTINE_DATA_TAG);
    e.setAttribute(ROUTINE_PARADIGM_ID_ATT, routineParadigmId);
    e.setAttribute(ATOMIC_PARADIGM_ID_ATT, atomicParadigmId);
    elem.appendChild(e);

    // Add the filters configuration tag
    e = filterManager.getConfiguration(doc);
    elem.appendChild(e);

    return elem;
  }

  public void setConfiguration(Element elem, Indexing indexing,
      FilterManager _fman) {
    super.setConfiguration(elem, indexing, _fman);

    // getElementsByTagName searches all descendants, so the first RoutineData in document order is
    // the one used.
    NodeList nl = elem.getElementsByTagName(ROUTINE_DATA_TAG);

    if (nl != null && nl.getLength() > 0) {
      Element e = (Element) nl.item(0);
      String rpid = e.getAttribute(ROUTINE_PARADIGM_ID_ATT);
      if (rpid != null) {
        setRoutineParadigmId(rpid);
      }
      String apid = e.getAttribute(ATOMIC_PARADIGM_ID_ATT);
      if (apid != null) {
        setAtomicParadigmId(apid);
      }
    }
    // Add the filters
    FilterManager filterMan = new FilterManager();
    filterMan.setConfiguration(elem, indexing);

    List list = filterMan.getFilterCollections();
    if (!list.isEmpty()) {
      // The first loaded collection becomes the active one that isRecordAccepted uses; with no
      // collections, no active id is set.
      filterMan.setActiveFilterId( ( (FilterCollection) list.get(0)).getId());
    }

    this.filterManager = filterMan;
  }

  public String getName() {
    return "AtomicDataFilter";
  }

  /*** Overidden methods ***/

  public String toString() {
    // For example, atomicParadigmId "A7" and id "12" give "A7.12"; an unset atomic id prints as
    // "null.12".
    return atomicParadigmId + "." + getId();
  }

}
