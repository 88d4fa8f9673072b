/*
 * Holds one shared registry of FilterCollections keyed by collection id, reached through
 * getInstance. The lookups classify a collection by its first filter only. A transaction lookup
 * needs a TransactionFilter whose transaction paradigm id matches. An atomic lookup needs an
 * AtomicDataFilter whose atomic paradigm id matches. In both, the filter must also be a status
 * filter when statusFilters is set, or a display filter when displayFilters is set. When nothing
 * matches, the lookups return null rather than an empty array. The one exception is the atomic
 * lookup on an empty registry, which returns an empty array.
 */
package zalmerio.logic.filters;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;

public class DataFilterManager {

// ****** SINGLETON *****

  private static DataFilterManager current = new DataFilterManager();
  // ===== FIELDS =====
  private HashMap filtersMap = new HashMap();

  // ===== CONSTRUCTOR =====
  private DataFilterManager() {
  }

  public static DataFilterManager getInstance() {
    return current;
  }

  // ===== DATA FILTER MANIPULATION =====

  public FilterCollection getFilterCollection(String id) {
    // A null id returns null without consulting the map, so a collection added under a null id
    // cannot be fetched here.
    if (id == null) {
      return null;
    }
    return (FilterCollection) filtersMap.get(id);
  }

  public boolean containsDataFilter(String filterCollectionId) {
    return filtersMap.containsKey(filterCollectionId);
  }

  public void addFilterCollection(FilterCollection filterCollection) {
    // A collection with an id already present replaces the earlier one.
    filtersMap.put(filterCollection.getId(), filterCollection);
  }

  public void removeFilterCollection(String id) {
    if (id == null) {
      return;
    }
    filtersMap.remove(id);
  }

  public FilterCollection[] getDataFiltersForTransaction(String
      transactionParadigmId) {
    // Both flags true: a filter qualifies if it is either a status or a display filter.
    return getDataFiltersForTransaction(
        transactionParadigmId, true, true);
  }

  public FilterCollection[] getDataFiltersForTransaction(String
      transactionParadigmId, boolean statusFilters, boolean displayFilters) {

    if (transactionParadigmId == null) {
      return null;
    }

    List list = new LinkedList();
    Iterator it = filtersMap.keySet().iterator();
    while (it.hasNext()) {
      // Like the atomic lookup, this loop skips null or empty collections.
      FilterCollection fc = (FilterCollection) filtersMap.get( (String) it.
          next());
      // Collections with no filters are skipped, since their first filter decides everything
      // below.
      if (fc == null || fc.getFilters().size() == 0) {
        continue;
      }
      // Only the first filter is inspected; later filters in the collection never affect the
      // match.
      Filter filter = (Filter) fc.getFilters().get(0);
      if (filter instanceof TransactionFilter) {
        TransactionFilter dataFilter = (TransactionFilter) filter;
        // Transaction filters with no transaction paradigm id are skipped.
        if (dataFilter.getTransactionParadigmId() != null &&
            dataFilter.getTransactionParadigmId().equals(transactionParadigmId)) {
          // && binds tighter than ||, so this reads (statusFilters && status) || (displayFilters
          // && display); with statusFilters true and displayFilters false, a display-only filter
          // is left out.
          if ( (statusFilters && dataFilter.isStatusFilter()) ||
              displayFilters && dataFilter.isDisplayFilter) {
            list.add(fc);
          }
        }
      }
    }

    // Null rather than an empty array, so callers must check before iterating.
    if (list.isEmpty()) {
      return null;
    }
    return (FilterCollection[]) list.toArray(new FilterCollection[list.size()]);
  }

  public FilterCollection[] getDataFiltersForAtomic(String atomicParadigmId) {
    return getDataFiltersForAtomic(atomicParadigmId, true, true);
  }

  public FilterCollection[] getDataFiltersForAtomic(String atomicParadigmId,
      boolean statusFilters, boolean displayFilters) {

    if (atomicParadigmId == null) {
      return null;
    }

    // An empty registry yields an empty array, while a non-empty registry with no match yields
    // null below.
    if (filtersMap == null || filtersMap.isEmpty()) {
      return new FilterCollection[0];
    }

    List list = new LinkedList();
    Iterator it = filtersMap.keySet().iterator();
    while (it.hasNext()) {

      FilterCollection fc = getFilterCollection( (String) it.next());
      if (fc == null || fc.getFilters().size() == 0) {
        continue;
      }

      Filter filter = (Filter) fc.getFilters().get(0);
      if (filter instanceof AtomicDataFilter) {
        AtomicDataFilter dataFilter = (AtomicDataFilter) filter;
        if (dataFilter.getAtomicParadigmId() != null &&
            dataFilter.getAtomicParadigmId().equals(atomicParadigmId)) {
          if ( (statusFilters && dataFilter.isStatusFilter()) ||
              displayFilters && dataFilter.isDisplayFilter) {
            list.add(fc);
          }
        }
      }
    }

    if (list.isEmpty()) {
      return null;
    }

    return (FilterCollection[]) list.toArray(new FilterCollection[list.size()]);
  }

  /**
   * Elements may be collections or collection ids; any other type, an unknown id, or an empty
   * collection is skipped. The set holds the first filters themselves, not their collections, and
   * paradigm ids are not checked.
   */
  public HashSet getFiltersOfType(Collection col, boolean statusFilters,
      boolean displayFilters) {
    HashSet result = new HashSet();

    Iterator it = col.iterator();
    while (it.hasNext()) {
      Object obj = it.next();

      FilterCollection fc = null;
      if (obj instanceof FilterCollection) {
        fc = (FilterCollection) obj;
      }
      else if (obj instanceof String) {
        fc = getFilterCollection( (String) obj);
      }
      else {
        continue;
      }

      if (fc == null || fc.getFilters().size() == 0) {
        continue;
      }

      Filter filter = (Filter) fc.getFilters().get(0);
      if (filter instanceof TransactionFilter) {
        TransactionFilter tf = (TransactionFilter) filter;
        if ( (statusFilters && tf.isStatusFilter()) ||
            (displayFilters && tf.isDisplayFilter)) {
          // HashSet collapses first filters that are equal, so two collections sharing one filter
          // contribute it once.
          result.add(filter);
        }
      }
    }

    return result;
  }

  /**
   * Replaces the map instead of clearing it, so collections already handed out stay reachable
   * through their holders.
   */
  public void reset() {
    filtersMap = new HashMap();
  }

  public boolean isSystemFilter(FilterCollection fc) {

    // Null, filter-less or empty collections count as non-system.
    if (fc == null || fc.getFilters() == null || fc.getFilters().size() == 0) {
      return false;
    }

    // The system flag is read from the first filter only; a non-transaction first filter gives
    // false.
    Filter filter = (Filter) fc.getFilters().get(0);
    if (filter instanceof TransactionFilter) {
      TransactionFilter tf = (TransactionFilter) filter;
      return tf.isSystemFilter();
    }
    return false;
  }
}
