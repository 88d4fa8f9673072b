/*
 * Static helpers that work on filter collections and filter managers, with no state of their own.
 * They copy a stored filter collection onto a different record mask, find a nested date filter,
 * build readable text that describes a collection, and turn priority filters into string filters.
 * They also render string, choice, priority and number filters as query text and join those pieces
 * into one query filter. Filters are looked up by the type-name constants, and column names come
 * from the RecordMask that each filter holds as its indexing. updateFromPriorityFilter changes the
 * manager it is given, so updateFilters first clones the manager and returns the changed copy.
 */
package zalmerio.eye.data.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.RecordFilter;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.data.filters.ChoiceFilter;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.data.filters.NumberFilter;
import zalmerio.eye.data.filters.PriorityFilter;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermConverter;

public class FilterHelper {

   /**
    * Type names passed to getByName on collections and managers. Each one finds the filters of the
    * matching kind.
    */
   public static final String STRING_FILTER = "StringFilter";

   public static final String PRIORITY_FILTER = "PriorityFilter";

   public static final String DATE_FILTER = "DateFilter";

   public static final String CHOICE_FILTER = "ChoiceFilter";

   public static final String MULTI_FILTER = "MultiFilter";

   public static final String NUMBER_FILTER = "NumberFilter";
   
   /**
    * Rebuilds repFc against a different mask. Each filter's column is found in repMask by index,
    * and its name and type are then matched in mask to get the new index. For example, if a filter
    * points at column 2 of repMask, named "Level" with type "string", and mask holds that pair at
    * position 0, the clone gets index 0. Returns null if any input is null, or if nothing matched
    * and allowEmptyColumnIndex is false.
    */
   public static FilterCollection createFilterCollection(FilterCollection repFc, RecordMask repMask, RecordMask mask, boolean allowEmptyColumnIndex) {

      if (repFc == null || repMask == null || mask == null)
         return null;

      List list = repFc.getFilters();
      FilterCollection fc = new FilterCollection();
      fc.setId(repFc.getId());
      fc.setName(repFc.getName());
      fc.setDescription(repFc.getDescription());
      // Identity and default units are copied from the source, so the result can stand in for
      // repFc.
      fc.setDefUnits(repFc.getDefUnitsMap());

      MaskColumn repCol = null;
      String repColName = null;
      String repColType = null;
      boolean matchFound = false;

      Filter filter = null;
      for (int i = 0; i < list.size(); i++) {
         filter = (Filter) list.get(i);

         // Non-string filters need a single column. StringFilter instances are kept out of this
         // branch and handled in the next block.
         if (filter instanceof AbstractFilter) {
            AbstractFilter repAbsFilter = (AbstractFilter) filter;
            int repColIndex = repAbsFilter.getColIndex();
            // A filter whose column index is not in repMask is skipped, whatever
            // allowEmptyColumnIndex says.
            repCol = repMask.getMaskColumn(repColIndex);
            if (repCol == null)
               continue;
            repColName = repCol.getName();
            repColType = repCol.getType();
            int colIndex = getColIndexByName(repColName, repColType, mask);

            // With allowEmptyColumnIndex and no match, the clone is added with the column index it
            // had under repMask.
            if ((colIndex != -1 || allowEmptyColumnIndex) && filter instanceof StringFilter == false) {
               matchFound = true;
               // Clones are added, so the filters in repFc are not changed when the column is
               // reassigned.
               AbstractFilter absFilter = (AbstractFilter) repAbsFilter.clone();
               if (absFilter != null) {
                  if (colIndex != -1)
                     absFilter.setColInd(colIndex);
                  fc.addFilter(absFilter);
               }
            }
         }

         // String filters can span many columns. Each column is remapped on its own, and columns
         // not found in mask are dropped.
         if (filter instanceof StringFilter) {
            StringFilter repStrFilter = (StringFilter) filter;
            int[] repColIndexes = repStrFilter.getColumnsIndexes();
            if (repColIndexes != null) {

               List colIndList = new LinkedList();

               for (int j = 0; j < repColIndexes.length; j++) {
                  repCol = repMask.getMaskColumn(repColIndexes[j]);
                  if (repCol != null) {
                     repColName = repCol.getName();
                     repColType = repCol.getType();
                     int colIndex = getColIndexByName(repColName, repColType, mask);
                     if (colIndex != -1) {
                        matchFound = true;
                        // Only a matched column sets matchFound. A string filter whose columns all
                        // fail to match is still added with an empty index array, but on its own
                        // it does not make the result non-null.
                        colIndList.add(new Integer(colIndex));
                     }
                  }
               }

               // Turns the matched indexes into an int array, keeping the order of the source
               // columns.
               int[] newIndexes = new int[colIndList.size()];
               for (int j = 0; j < colIndList.size(); j++) {
                  newIndexes[j] = ((Integer) colIndList.get(j)).intValue();
               }

               StringFilter strFilter = (StringFilter) repStrFilter.clone();

               if (strFilter != null) {
                  strFilter.setForColumns(newIndexes);
                  fc.addFilter(strFilter);
               }

            } else {
               // A string filter with no column indexes is copied unchanged, but only when empty
               // column indexes are allowed.
               if (allowEmptyColumnIndex) {
                  matchFound = true;
                  StringFilter strFilter = (StringFilter) repStrFilter.clone();
                  if (strFilter != null) {
                     fc.addFilter(strFilter);
                  }

               }
            }
         }

      }

      if (matchFound)
         return fc;
      return null;
   }

   /**
    * Linear search for the first column in mask whose name and type both equal the given ones. It
    * returns that column's position in the getMaskColumns array, or -1. For columns [Time:date,
    * Level:string] and the query Level/string, it returns 1. It assumes the array and its elements
    * are non-null.
    */
   private static int getColIndexByName(String name, String type, RecordMask mask) {
      if (name == null || type == null || mask == null)
         return -1;

      int result = -1;
      MaskColumn[] maskCols = mask.getMaskColumns();
      MaskColumn mc = null;
      for (int i = 0; i < maskCols.length; i++) {
         mc = maskCols[i];
         if (name.equals(mc.getName()) && type.equals(mc.getType()))
            return i;
      }
      return result;
   }


   /**
    * Finds the date filter that applies to filter. The filter itself is returned if it is a
    * DateFilter. For a manager, its own date filters are checked first, then a depth-first search
    * through its multi filters. Returns null when none is found.
    */
   public static DateFilter getDateFilter(RecordFilter filter) {
      if (filter instanceof DateFilter)
         return (DateFilter) filter;
      if (filter instanceof FilterManager) {
         FilterManager filterManager = (FilterManager) filter;
         List list = filterManager.getByName(DATE_FILTER);
         if (list != null && list.size() > 0) {
            return (DateFilter) list.get(0);
         } else {
            list = filterManager.getByName(MULTI_FILTER);
            if (list != null) {
               MultiFilter childFilter = null;
               for (int j = 0; j < list.size(); j++) {
                  childFilter = (MultiFilter) list.get(j);
                  // childFilter has the static type MultiFilter, so this call resolves to the
                  // MultiFilter overload and not back to this method.
                  DateFilter dateFilter = getDateFilter(childFilter);
                  if (dateFilter != null)
                     return dateFilter;
               }
            }
         }

      } else if (filter instanceof MultiFilter) {
         MultiFilter multiFilter = (MultiFilter) filter;
         return getDateFilter(multiFilter);
      }

      return null;

   }

   /**
    * Searches the multi filter's collections. An OR-combined multi filter always yields null, so
    * only AND-combined nesting can supply a date filter. Direct date filters in all collections
    * are checked before any nested multi filter is searched, so a shallower date filter wins.
    */
   public static DateFilter getDateFilter(MultiFilter multiFilter) {
      if (multiFilter.isBooleanOpOR())
         return null;

      // Assumes getFilterCollections returns a non-null array.
      FilterCollection[] cols = multiFilter.getFilterCollections();
      List list = null;
      for (int i = 0; i < cols.length; i++) {
         list = cols[i].getByName(DATE_FILTER);
         if (list != null && list.size() > 0) {
            return (DateFilter) list.get(0);
         }
      }
      for (int i = 0; i < cols.length; i++) {
         list = cols[i].getByName(MULTI_FILTER);
         if (list != null) {
            MultiFilter childFilter = null;
            for (int j = 0; j < list.size(); j++) {
               childFilter = (MultiFilter) list.get(j);
               DateFilter dateFilter = getDateFilter(childFilter);
               if (dateFilter != null)
                  return dateFilter;
            }
         }
      }

      return null;

   }

   /**
    * Builds multi-line readable text about the priority, date, number and string filters in fc.
    * Returns an empty string for a null or empty collection.
    */
   public static String getFilterInformation(FilterCollection fc) {
      String info = "";

      if (fc == null || fc.isEmpty())
         return "";
      List priorityFilters = fc.getByName(PRIORITY_FILTER);
      StringBuffer sb = null;
      // Priority values are listed only when there is exactly one priority filter. They are joined
      // with ", ", for example "ERROR, WARN".
      if (priorityFilters != null && priorityFilters.size() == 1) {
         PriorityFilter f = (PriorityFilter) priorityFilters.get(0);
         sb = new StringBuffer();
         String[] values = f.getValues();
         for (int i = 0; i < values.length; i++) {
            if (i > 0)
               sb.append(", ");
            sb.append(values[i]);
         }
      }
      if (sb != null)
         info += "Priority : " + sb.toString() + "\n";


      DateFilter datefl = null;
      Date minDate = null, maxDate = null;
      String minDateStr = "", maxDateStr = "";
      long t;
      String _timeunit = "";
      boolean isTimeLim = false;
      String timeUnit = "";
      boolean isLast = true;

      if (fc.getByName(DATE_FILTER) != null && fc.getByName(DATE_FILTER).size() > 0) {
         datefl = (DateFilter) fc.getByName(DATE_FILTER).get(0);
         // A time type of -1 marks an absolute range given by min and max dates. Any other value
         // marks a relative window given by a gap and a unit.
         if (datefl.getTimeType() == -1) {
            minDate = datefl.getMinDate();
            maxDate = datefl.getMaxDate();
         } else {
            isLast = datefl.isLastOpType();
            isTimeLim = true;
            _timeunit = String.valueOf(datefl.getTimeGap());

            // The first unit flag that is set wins, checked from years down to minutes. If no flag
            // is set, the unit shown is "Hours".
            if (datefl.isYears())
               timeUnit = "Years";
            else if (datefl.isMonths())
               timeUnit = "Months";
            else if (datefl.isWeeks())
               timeUnit = "Weeks";
            else if (datefl.isDays())
               timeUnit = "Days";
            else if (datefl.isHours())
               timeUnit = "Hours";
            else if (datefl.isMinutes())
               timeUnit = "Minutes";
            else
               timeUnit = "Hours";

         }
      }

      // A missing bound defaults to the current time cut to whole seconds. For example, t =
      // 1234567 ms gives 1234567 - 567 = 1234000.
      if (minDate == null) {
         minDate = new Date();
         t = minDate.getTime();

         minDate.setTime(t - t % 1000);
      }
      if (maxDate == null) {
         maxDate = new Date();
         t = maxDate.getTime();
         maxDate.setTime(t - t % 1000);
      }

      if (minDate != null) {
         minDateStr = DateUtil.formatTime2(minDate.getTime());
      }
      if (maxDate != null) {
         maxDateStr = DateUtil.formatTime2(maxDate.getTime());
      }

      // The date text is assigned to info, not appended, so it replaces the priority line built
      // above. Number and string text is appended after it.
      if (datefl != null) {
         if (isTimeLim)

            info = "Date limit filter : show records from the " + ((isLast) ? "last " : "previous ") + _timeunit + " "
                     + timeUnit + "\n";

         else {

            if (minDateStr != null && minDateStr.length() > 0 && maxDateStr != null && maxDateStr.length() > 0) {

               info = "Date limit filter :\n" + "show records that arrive after " + minDateStr + "\n"
                        + "show records that arrive before " + maxDateStr + ".\n";
            }

         }
      }

      List numberFilters = fc.getByName(NUMBER_FILTER);
      for (int i = 0; numberFilters != null && i < numberFilters.size(); i++) {
         NumberFilter f = (NumberFilter) numberFilters.get(i);
         int ind = f.getColInd();
         // Each number filter's column name comes from its own indexing, which is cast to
         // RecordMask. That mask must be non-null, or getMaskColumn throws.
         RecordMask mask = (RecordMask) f.getIndexing();
         MaskColumn col = mask.getMaskColumn(ind);
         if (col != null) {
            String name = col.getName();
            String operation = f.getOperation();
            String value = f.getStringValue();
            // A number filter is described only when the column name is non-empty and both the
            // operation and the value are present.
            if (name != null && name.length() > 0 && operation != null && value != null)
               info += "Number : \n" + "name  " + name + ".\n" + " operation " + operation + ".\n" + "value " + value
                        + ".\n";
         }
      }

      String colsDesc = "";

      List stringFilters = fc.getByName(STRING_FILTER);
      if (stringFilters != null && stringFilters.size() > 0) {
         // The column description comes from the first string filter only, and is then used for
         // every string filter in the list.
         StringFilter fl = (StringFilter) stringFilters.get(0);
         RecordMask mask = (RecordMask) fl.getIndexing();
         boolean allColumns = fl.isForAllColumns();
         int[] selectedCols = fl.getColumnsIndexes();

         if (allColumns)
            colsDesc = "all columns";
         else {

            StringBuffer colsDescBuffer = new StringBuffer();
            String colName = null;

            // Assumes the selected index array and the mask are non-null when the filter is not
            // for all columns. Indexes with no mask column are skipped.
            for (int j = 0; j < selectedCols.length; j++) {
               MaskColumn col = mask.getMaskColumn(selectedCols[j]);
               if (col != null) {
                  colName = col.getName();
                  if (colsDescBuffer.length() > 0)
                     colsDescBuffer.append(",");
                  colsDescBuffer.append(colName);
               }
            }
            if (colsDescBuffer.length() > 0) {
               colsDesc = colsDescBuffer.toString();
               colsDesc = "column(s) " + colsDesc;
            } else {
               // When none of the selected columns resolve, the text falls back to "record ".
               colsDesc = "record ";
            }

         }

         // Each string filter adds a line such as "column(s) Message contains(s) error." and
         // leaves out any part that is empty.
         for (int i = 0; i < stringFilters.size(); i++) {
            StringFilter f = (StringFilter) stringFilters.get(i);
            String operation = f.getOperation();
            String value = f.getValue();
            boolean caseSensitive = f.isCaseSensitive();
            boolean regExp = f.isRegExp();
            String abb = "";
            String comma = "";
            if (regExp) {
               abb = "regExp";
               comma = ", ";
            }
            if (caseSensitive)
               abb += comma + "case sensitive";

            if (abb.length() > 0)
               abb = "(" + abb + ")";
            if (colsDesc.length() > 0)
               info += colsDesc + " ";
            if (operation != null && operation.length() > 0)
               info += operation + "(s) ";

            if (value != null && value.length() > 0)
               info += value + ".\n";

         }
      }

      return info;
   }

   /**
    * Works on a clone of the manager, so the manager passed in is not changed by the conversion of
    * priority filters. Returns null for a null manager.
    */
   public static FilterManager updateFilters(FilterManager filterManager) {
      if (filterManager != null) {

         FilterManager _filterManager = (FilterManager) filterManager.clone();
         List filterCollections = _filterManager.getFilterCollections();
         if (filterCollections != null)
            for (int i = 0; i < filterCollections.size(); i++) {
               FilterCollection fc = (FilterCollection) filterCollections.get(i);
               // Each collection is rewritten in the clone, and collections may be added to or
               // removed from the clone's manager as this goes on.
               updateFilterCollection(fc, _filterManager);
            }

         return _filterManager;
      }

      return null;

   }

   /**
    * Turns the priority filters of fc into string filters. A priority filter placed straight in fc
    * is converted there. For a multi filter, the collections it lists by id are converted, and
    * that multi filter is passed as the parent. Date filters and all other filter types are left
    * alone.
    */
   protected static void updateFilterCollection(FilterCollection fc, FilterManager filterManager) {
      // The loop runs over a copy of the list, so the removals and additions made by
      // updateFromPriorityFilter do not disturb it.
      List activeFilters = new LinkedList(fc.getFilters());

      FilterCollection updatedFc = (FilterCollection) fc.clone();
      updatedFc.clearFilters();
      Iterator iter = activeFilters.iterator();
      Filter filter = null;

      while (iter.hasNext()) {
         filter = (Filter) iter.next();

         if (filter != null && filter instanceof DateFilter == false) {

            if (filter instanceof PriorityFilter) {
               updateFromPriorityFilter(fc, filterManager, (PriorityFilter) filter, null);
            } else if (filter instanceof MultiFilter) {
               MultiFilter multiFilter = (MultiFilter) filter;

               List filtersList = multiFilter.getFilterCollectionList();

               String id = null;
               for (int i = 0; filtersList != null && i < filtersList.size(); i++) {
                  id = (String) filtersList.get(i);
                  // Ids that do not resolve to a collection in the manager are skipped.
                  FilterCollection multiFc = filterManager.getFilterCollectionById(id);
                  if (multiFc != null) {
                     List _activeFilters = new LinkedList(multiFc.getFilters());
                     Iterator _iter = _activeFilters.iterator();
                     while (_iter.hasNext()) {
                        filter = (Filter) _iter.next();
                        if (filter != null && filter instanceof PriorityFilter) {
                           updateFromPriorityFilter(multiFc, filterManager, (PriorityFilter) filter, multiFilter);
                        }
                     }

                  }
               }

            }

         }

      }

   }

   /**
    * Replaces pf with string filters that test for equality on pf's column. With one value, the
    * swap happens inside fc. With several values, fc is removed from fm and split into one
    * collection per value. Each of those keeps fc's other filters plus one string filter. A new
    * multi filter lists them all and is held in a new "priorityToString" collection. For example,
    * values [ERROR, WARN] give two collections, one per value.
    */
   protected static void updateFromPriorityFilter(FilterCollection fc, FilterManager fm, PriorityFilter pf,
            MultiFilter parentFilter) {
      if (pf != null) {
         String[] values = pf.getValues();
         List sfs = new LinkedList();
         if (values != null) {
            for (int i = 0; i < values.length; i++) {
               StringFilter sf = createStringFilter(values[i], pf.getColInd());
               sfs.add(sf);
            }
         }

         // A priority filter with no values, or with a null values array, is left as it is.
         if (sfs.size() == 0)
            return;
         StringFilter sf = null;
         if (sfs.size() == 1) {
            fc.removeFilter(pf);
            fc.addFilter((StringFilter) sfs.get(0));
         } else {
            String activeFilterId = fm.getActiveFilterId();
            // Ids for the new collections come from the current time plus one for each collection,
            // skipping ids already in use.
            // Example: with 3 values and a start of 1000, the ids are "1000", "1001" and "1002".
            long id = System.currentTimeMillis();
            MultiFilter mf = new MultiFilter(fm);

            FilterCollection mfc = new FilterCollection();
            String mfcId = "priorityToString";
            // The collection name is made unique by adding a counter: "priorityToString", then
            // "priorityToString1", "priorityToString2" and so on, up to the first id not yet used
            // in fm.
            for (int n = 1; fm.getFilterCollectionById(mfcId) != null; n++)
               mfcId = "priorityToString" + n;
            mfc.setId(mfcId);
            mfc.setName("priorityToString");
            mfc.addFilter(mf);

            FilterCollection stringFc = null;
            for (int i = 0; i < sfs.size(); i++) {
               // Each per-value collection starts as a clone of fc with its filters cleared, so it
               // keeps fc's name and other settings but not its id.
               stringFc = (FilterCollection) fc.clone();
               stringFc.clearFilters();
               List fcFilters = fc.getFilters();
               for (int j = 0; fcFilters != null && j < fcFilters.size(); j++) {
                  // Compares by reference, so only the exact pf instance is left out of the copy.
                  if (fcFilters.get(j) != pf)
                     stringFc.addFilter((Filter) fcFilters.get(j));
               }
               sf = (StringFilter) sfs.get(i);
               stringFc.addFilter(sf);
               while (fm.getFilterCollectionById(id + "") != null)
                  id++;
               stringFc.setId(id + "");
               // Each copy is registered in fm before its id is added to the multi filter, so
               // every id the multi filter holds resolves in the manager.
               fm.addFilterCollection(stringFc);
               mf.addFilteCollection(stringFc.getId());
               id++;
            }

            fm.addFilterCollection(mfc);

            // fc is removed only after the replacements and the wrapper collection are added.
            fm.removeFilterCollection(fc.getId());
            if (parentFilter != null) {
               // When pf came from inside a multi filter, that parent is given the wrapper
               // collection's id so it can reach the new split.
               parentFilter.addFilteCollection(mfc.getId());
            }

            // The active filter id is set back to the value read before collections were added and
            // removed.
            fm.setActiveFilterId(activeFilterId);
         }

      }
   }

   /**
    * Builds a string filter that tests one column for equality with a single entry. For example,
    * value "ERROR" and column 3 give "equals" on column 3.
    */
   protected static StringFilter createStringFilter(String value, int colInd) {

      StringFilter sf = new StringFilter();
      FilterField ff = new FilterField();
      ff.setEntry(value);
      sf.addField(ff);
      sf.setOperation("equals");
      sf.setForColumns(new int[] { colInd });

      return sf;
   }

   /**
    * Joins the query text of each supported filter with " AND ". Each piece is wrapped in
    * parentheses when the list holds more than one filter. For example, "level = ERROR" and "port
    * > 80" give "(level = ERROR) AND (port > 80)". Returns null for a null or empty list, or when
    * no filter gives any text.
    */
   public static QueryFilter createQueryFilter(List filters) {
      if (filters == null || filters.size() == 0) {
         return null;
      }

      QueryFilter result = null;
      StringBuffer queryBuffer = new StringBuffer();
      String filterQueryString = null;

      AbstractFilter filter = null;
      for (int i = 0; i < filters.size(); i++) {
         filterQueryString = null;
         // Every element is cast to AbstractFilter. Types not checked below, such as DateFilter,
         // produce no text and are skipped.
         filter = (AbstractFilter) filters.get(i);

         if (filter instanceof StringFilter) {
            filterQueryString = getStringFilterAsQueryString((StringFilter) filter);
         } else if (filter instanceof ChoiceFilter) {
            filterQueryString = getChoiceFilterAsQueryString((ChoiceFilter) filter);
         } else if (filter instanceof PriorityFilter) {
            filterQueryString = getPriorityFilterAsQueryString((PriorityFilter) filter);
         } else if (filter instanceof NumberFilter) {
            filterQueryString = getNumberFilterAsQueryString((NumberFilter) filter);
         } else if (filter instanceof QueryFilter) {
            filterQueryString = ((QueryFilter) filter).getQuery();
         }

         if (filterQueryString != null && filterQueryString.length() > 0) {
            if (queryBuffer.length() > 0) {
               queryBuffer.append(" AND ");
            }
            // Parentheses depend on the list size, not on how many pieces were produced. A list of
            // two in which only one filter gives text still wraps that one piece.
            if (filters.size() > 1) {
               queryBuffer.append("(");
            }

            queryBuffer.append(filterQueryString);

            if (filters.size() > 1) {
               queryBuffer.append(")");
            }
         }
      }

      if (queryBuffer.length() > 0) {
         result = new QueryFilter(queryBuffer.toString(), null);
      }

      return result;
   }

   /**
    * Renders a string filter's entries as query text. The filter's column indexes are attached to
    * its search term, the term is converted to the search engine term type, and its display form
    * is rendered with the resolved column names. Returns an empty string when the filter has no
    * search term.
    */
   public static String getStringFilterAsQueryString(StringFilter filter) {

      StringBuffer queryString = new StringBuffer();
      // get columns names
      int[] colIndexes = filter.getColumnsIndexes();
      String[] colNames = null;
      // colNames stays null when there are no indexes or no mask. Indexes with no mask column are
      // dropped, so colNames can be shorter than the index array.
      if (colIndexes != null && colIndexes.length > 0) {
         RecordMask mask = (RecordMask) filter.getIndexing();
         if (mask != null) {
            List<String> colNamesList = new ArrayList<String>();
            for (int i = 0; i < colIndexes.length; i++) {
               MaskColumn maskColumn = mask.getMaskColumn(colIndexes[i]);
               if (maskColumn != null) {
                  String colName = maskColumn.getName();
                  colNamesList.add(colName);
               }
            }
            colNames = colNamesList.toArray(new String[colNamesList.size()]);
         }
      }

      SearchTerm searchTerm = filter.getFilterEntriesAsSearchTerm();
      if (searchTerm != null) {
         searchTerm.setColumns(filter.getColumnsIndexes());
         searchTerm = SearchTermConverter.convertSearchTerm(searchTerm, SearchTerm.SEARCH_ENGINE_TERM_TYPE);
         queryString.append(searchTerm.getDisplayTerm(colNames));
      }

      return queryString.toString();
   }

   /**
    * Renders a choice filter as "column = value" or "column = (a OR b OR c)". Returns an empty
    * string when there are no values, the column index is -1, the indexing is not a RecordMask, or
    * the column is missing.
    */
   public static String getChoiceFilterAsQueryString(ChoiceFilter filter) {

      StringBuffer queryString = new StringBuffer();

      List filteredValues = filter.getFilteredValues();
      int colInd = filter.getColInd();
      Indexing indexing = filter.getIndexing();

      if (filteredValues == null || filteredValues.size() <= 0 || colInd == -1) {
         return queryString.toString();
      }
      // e.g. priority = (trace OR debug OR info)
      if (indexing instanceof RecordMask) {
         MaskColumn maskColumn = ((RecordMask) indexing).getMaskColumn(colInd);
         if (maskColumn != null) {
            String columnName = getColumnNameForQueryFilter(maskColumn.getName());
            queryString.append(columnName);
            queryString.append(" ");
            queryString.append("=");
            queryString.append(" ");
            
            StringBuffer filteredValuesBuffer = new StringBuffer();
            Iterator it = filteredValues.iterator();
            String filteredValue = null;
            
            while (it.hasNext()) {
               // Each filtered value is assumed to be a String.
               filteredValue = (String) it.next();
               if (filteredValuesBuffer.length() > 0) {
                  filteredValuesBuffer.append(" OR ");
               }
               filteredValuesBuffer.append(filteredValue);
            }
            
            // Parentheses are added only for two or more values, so one value gives "priority =
            // info".
            if (filteredValues.size() > 1) {
               filteredValuesBuffer.insert(0, "(");
               filteredValuesBuffer.append(")");
            }
            
            queryString.append(filteredValuesBuffer);
         }
      }

      return queryString.toString();
   }

   /**
    * Same rendering as getChoiceFilterAsQueryString, but it reads the values from the priority
    * filter's array. For example, [trace, debug] gives "priority = (trace OR debug)".
    */
   public static String getPriorityFilterAsQueryString(PriorityFilter filter) {
      StringBuffer queryString = new StringBuffer();
      String[] values = filter.getValues();
      int colInd = filter.getColInd();
      Indexing indexing = filter.getIndexing();

      if (values == null || values.length <= 0 || colInd == -1) {
         return queryString.toString();
      }
      // e.g. priority = (trace OR debug OR info)
      if (indexing instanceof RecordMask) {
         MaskColumn maskColumn = ((RecordMask) indexing).getMaskColumn(colInd);
         if (maskColumn != null) {
            String columnName = getColumnNameForQueryFilter(maskColumn.getName());
            queryString.append(columnName);
            queryString.append(" ");
            queryString.append("=");
            queryString.append(" ");
            
            StringBuffer valuesBuffer = new StringBuffer();
            String value = null;

            for (int i = 0; i < values.length; i++) {
               value = values[i];
               if (valuesBuffer.length() > 0) {
                  valuesBuffer.append(" OR ");
               }
               valuesBuffer.append(value);
            }
            
            if (values.length > 1) {
               valuesBuffer.insert(0, "(");
               valuesBuffer.append(")");
            }
            
            queryString.append(valuesBuffer);
         }
      }

      return queryString.toString();
   }

   /**
    * Renders a number filter as a comparison on its column. Returns an empty string when the
    * column, value, RecordMask indexing or operation is missing, or when the index is past the end
    * of the mask's columns.
    */
   public static String getNumberFilterAsQueryString(NumberFilter filter) {
      StringBuffer queryString = new StringBuffer();
      int colInd = filter.getColInd();
      String stringValue = filter.getStringValue();
      Indexing indexing = filter.getIndexing();
      String operation = filter.getOperation();

      if (colInd == -1 || stringValue == null || stringValue.length() <= 0 || indexing == null
               || indexing instanceof RecordMask == false || operation == null || operation.length() <= 0) {
         return queryString.toString();
      }

      MaskColumn maskColumns[] = ((RecordMask) indexing).getMaskColumns();
      if (maskColumns != null && maskColumns.length > colInd) {
         String columnName = getColumnNameForQueryFilter(maskColumns[colInd].getName());
         boolean isBetweenOperation = operation.equals("between");
         boolean isNotEqualsOperation = operation.equals("not equals");
         boolean isRangeOperation = (isBetweenOperation || isNotEqualsOperation);

         // "between" and "not equals" take a comma-separated list of values and hyphenated ranges.
         if (isRangeOperation) {
            StringBuffer rangeBuffer = new StringBuffer();
            String rangeValue = null;
            // For "between", the items are joined with OR. For example, "1, 5-9" on port gives
            // "(port = 1) OR (port >= 5 AND port <= 9)". For "not equals", they are joined with
            // AND, and a range becomes "(port < 5 OR port > 9)".
            String[] rangeValues = stringValue.split(",");
            
            if (rangeValues != null && rangeValues.length > 0) {
               for (int i = 0; i < rangeValues.length; i++) {
                  if (rangeBuffer.length() > 0) {
                     if (isBetweenOperation) {
                        rangeBuffer.append(" OR ");
                     } else {
                        rangeBuffer.append(" AND ");
                     }
                  }
                  
                  rangeValue = rangeValues[i].trim();

                  // The split happens at the first hyphen. A value such as "-5" is read as a range
                  // with an empty minimum and a maximum of 5.
                  int index = rangeValue.indexOf("-");
                  rangeBuffer.append("(");
                  if (index == -1) {
                     // a single value
                     rangeBuffer.append(columnName);
                     if (isBetweenOperation) {
                        rangeBuffer.append(" = ");
                     } else {
                        rangeBuffer.append(" != ");
                     }
                     rangeBuffer.append(rangeValue);
                  } else {
                     // range of values
                     String minValue = rangeValue.substring(0, index).trim();
                     String maxValue = rangeValue.substring(index + 1).trim();
                     rangeBuffer.append(columnName);
                     if (isBetweenOperation) {
                        rangeBuffer.append(" >= ");
                     } else {
                        rangeBuffer.append(" < ");
                     }
                     rangeBuffer.append(minValue);
                     if (isBetweenOperation) {
                        rangeBuffer.append(" AND ");
                     } else {
                        rangeBuffer.append(" OR ");
                     }
                     rangeBuffer.append(columnName);
                     if (isBetweenOperation) {
                        rangeBuffer.append(" <= ");
                     } else {
                        rangeBuffer.append(" > ");
                     }
                     rangeBuffer.append(maxValue);
                  }
                  rangeBuffer.append(")");
               }
            }
            queryString.append(rangeBuffer.toString());

         } else {
            queryString.append(columnName);
            queryString.append(" ");

            // Any other operation name adds no operator, which leaves two spaces between the
            // column name and the value.
            if (operation.equals("equals")) {
               queryString.append("=");
            } else if (operation.equals("smaller than")) {
               queryString.append("<");
            } else if (operation.equals("smaller than or equals")) {
               queryString.append("<=");
            } else if (operation.equals("greater than")) {
               queryString.append(">");
            } else if (operation.equals("greater than or equals")) {
               queryString.append(">=");
            }

            queryString.append(" ");
            queryString.append(stringValue.trim());
         }
      }

      return queryString.toString();
   }
   
   /**
    * replace the (, ) with the \(, \)
    * 
    * @param columnName
    * @return the columnName string with the replace operation done
    */
   public static String getColumnNameForQueryFilter(String columnName) {
      // A null name gives an empty string, so callers append "" and not "null".
      if (columnName == null) return "";
      
      columnName = ZalmerioUtil.replaceAll(columnName, "(", "\\(");
      columnName = ZalmerioUtil.replaceAll(columnName, ")", "\\)");
      
      return columnName;
   }

   /**
    * Looks up a browsing manager and a collection by fixed ids, builds a query filter from that
    * collection's filters and discards the result. It then ends the JVM with status 0 whether or
    * not the lookups succeed.
    */
   public static void main(String[] args) throws Exception {
      LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager("UI_ZalmeRioMemory_1355998338617");
      if (lbm != null) {
         FilterManager filterMgr = lbm.getFilterManager();
         if (filterMgr != null) {
            FilterCollection fc = filterMgr.getFilterCollectionById("1209853123");
            if (fc != null) {
               List<Filter> list = fc.getFilters();
               if (list != null) {
                  createQueryFilter(list);
               }
            }
         }

      }
      System.exit(0);
   }
   

}
