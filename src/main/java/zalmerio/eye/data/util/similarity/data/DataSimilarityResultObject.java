/*
 * Wraps one record's column values as the value of a similarity result object, together with
 * include and exclude column sets, filter strings, a word set and result info. Column values are
 * rendered by joining their toString forms with " | ", which feeds the string representation,
 * descriptions and toString. The same values feed the lazily built filter strings. Objects are
 * ordered by the size of their word sets, and updateSimilarityResultInfo pushes this object's
 * per-column info into an aggregate.
 */
package zalmerio.eye.data.util.similarity.data;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import zalmerio.eye.data.util.similarity.result.SimilarityResultInfo;
import zalmerio.eye.data.util.similarity.result.SimilarityResultObject;

public class DataSimilarityResultObject extends SimilarityResultObject {

   protected Set includeColumns, excludeColumns;

   /**
    * Filled lazily by getFilterStrings while null.
    */
   protected String[] filterStrings = null;

   /**
    * Word set whose size decides ordering in compareToResultObject.
    */
   protected HashSet wordsSet = null;

   public DataSimilarityResultObject() {
   }

   public DataSimilarityResultObject(Object value) {
      super(value);
   }

   public DataSimilarityResultObject(Object[] data, Set includeColumns,
         Set excludeColumns) {
      this(data, includeColumns, excludeColumns, null, null, null);
   }

   public DataSimilarityResultObject(Object[] data, Set includeColumns,
         Set excludeColumns, String[] filterStrings, HashSet wordsSet,
         SimilarityResultInfo info) {
      super(data);
      this.includeColumns = includeColumns;
      this.excludeColumns = excludeColumns;
      this.filterStrings = filterStrings;
      this.wordsSet = wordsSet;
      this.info = info;
   }

   public Object[] getData() {
      return (Object[]) getValue();
   }

   public String getStringRepresentation() {
      return getDataAsString();
   }

   protected String getDataAsString() {
      return getDataAsString(false, false);
   }

   protected String getDataAsString(boolean getAllColumns, boolean addColNames) {
      return getDataAsString(getAllColumns, addColNames, null, null);
   }

   /**
    * Joins each column value's toString with " | ", using an empty string for null. A separator is
    * written only once the buffer holds text, so ["a", null, 5] gives "a |  | 5" but leading nulls
    * vanish: [null, "b"] gives "b".
    */
   protected String getDataAsString(boolean getAllColumns, boolean addColNames,
         HashSet includeColumns, HashSet excludeColumns) {
      StringBuffer sb = new StringBuffer();
      Object[] data = getData();
      for (int i = 0; i < data.length; i++) {
         Object object = data[i];
         String s = object == null ? "" : object.toString();
         if (s != null) {
            if (sb.length() > 0) {
               sb.append(" | ");
            }
            sb.append(s);
         }
      }
      return sb.toString();
   }

   public String getDescription() {
      return getDataAsString(true, true);
   }

   /**
    * When the info is a DataSimilarityResultInfo with a main column, returns the main-column
    * description followed by "[::]" and the rest, the rest only if non-empty; otherwise falls back
    * to the plain description.
    */
   public String getDescription(SimilarityResultInfo info) {
      if (info == null) {
         return getDescription();
      }
      if (info instanceof DataSimilarityResultInfo) {
         DataSimilarityResultInfo recSimInfo = (DataSimilarityResultInfo) info;
         if (recSimInfo.getMainColumn() == -1) {
            return getDescription();
         }
         HashSet columns = new HashSet();
         columns.add(new Integer(recSimInfo.getMainColumn()));
         String desc = getDataAsString(false, true, columns, null);
         String descRest = getDataAsString(true, true, null, columns);
         if (descRest != null && descRest.length() > 0) {
            desc += "[::]" + descRest;
         }
         return desc;
      }
      return getDescription();
   }

   /**
    * Cuts the rendering to 250 characters plus "...", then to the text before the first newline,
    * and appends the similarity unless it is -1.0.
    */
   public String toString() {
      int maxStringLength = 250;
      String s = getDataAsString(true, false);
      if (maxStringLength != -1 && s.length() > maxStringLength)
         s = s.substring(0, 250) + "...";
      if (s.indexOf("\n") != -1)
         s = s.substring(0, s.indexOf("\n"));

      return s
            + (similarity != -1.0d ? "(similarity:" + getSimilarity() + ")"
                  : "");
   }

   public Set getExcludeColumns() {
      return excludeColumns;
   }

   public void setExcludeColumns(Set excludeColumns) {
      this.excludeColumns = excludeColumns;
   }

   public Set getIncludeColumns() {
      return includeColumns;
   }

   public void setIncludeColumns(Set includeColumns) {
      this.includeColumns = includeColumns;
   }

   /**
    * Builds the strings on first use; if the data is null they stay null, so every call retries
    * and returns null.
    */
   @Override
   public String[] getFilterStrings() {
      if (filterStrings == null) {
         updateFilterStrings();
      }
      return filterStrings;
   }

   public void setFilterStrings(String[] filterStrings) {
      this.filterStrings = filterStrings;
   }

   /**
    * One string per column, with null columns as empty strings, so the array length equals the
    * data length.
    */
   public void updateFilterStrings() {
       List list = new LinkedList();
       Object[] data = getData();
       if (data != null) {
          for (int i = 0; i < data.length; i++) {
             Object object = data[i];
             String s = object == null ? "" : object.toString();
             if (s != null) {
                list.add(s);
             }
          }
          setFilterStrings((String[]) list.toArray(new String[list.size()]));
       }

   }

   /**
    * Rebuilds the filter strings exactly as updateFilterStrings does; no result info is touched.
    */
   public void updateSimilarityResultInfo() {
      List list = new LinkedList();
      Object[] data = getData();
      if (data != null) {
         for (int i = 0; i < data.length; i++) {
            Object object = data[i];
            String s = object == null ? "" : object.toString();
            if (s != null) {
               list.add(s);
            }
         }
         setFilterStrings((String[]) list.toArray(new String[list.size()]));
      }
   }

   public HashSet getWordsSet() {
      return wordsSet;
   }

   public void setWordSet(HashSet wordsSet) {
      this.wordsSet = wordsSet;
   }

   /**
    * Orders by word-set size, treating a null other as size 0: sizes 3 and 5 give -1, equal sizes
    * give 0.
    */
   public int compareToResultObject(Object other) {
      DataSimilarityResultObject ro = (DataSimilarityResultObject) other;
      int wsSize = getWordsSet().size();
      int woWsSize = (ro == null) ? 0 : ro.getWordsSet().size();

      if (wsSize == woWsSize) {
         return 0;
      } else if (wsSize > woWsSize) {
         return 1;
      } else {
         return -1;
      }
   }

   /**
    * Puts nulls first and treats the same reference as equal before comparing word-set sizes.
    */
   public Comparator getComparator() {
      return new Comparator() {
         public int compare(Object arg0, Object arg1) {
            if (arg0 == arg1) {
               return 0;
            }
            if (arg0 == null) {
               return -1;
            }
            if (arg1 == null) {
               return 1;
            }
            DataSimilarityResultObject ro0 = (DataSimilarityResultObject) arg0;
            DataSimilarityResultObject ro1 = (DataSimilarityResultObject) arg1;
            return ro0.compareToResultObject(ro1);
         }
      };
   }

   /**
    * Returns the attached info only when it is a DataSimilarityResultInfo, else null.
    */
   protected DataSimilarityResultInfo getDataSimilarityResultInfo() {
      SimilarityResultInfo info = getInfo();
      if (info != null && info instanceof DataSimilarityResultInfo) {
         return (DataSimilarityResultInfo) info;
      }
      return null;
   }

   /**
    * Merges this object's column info into the given aggregate, not the reverse; does nothing
    * unless both infos are DataSimilarityResultInfo.
    */
   public void updateSimilarityResultInfo(
         SimilarityResultInfo similarityResultInfo) {
      DataSimilarityResultInfo objInfo = getDataSimilarityResultInfo();
      if (objInfo != null
            && similarityResultInfo != null
            && similarityResultInfo instanceof DataSimilarityResultInfo) {
         DataSimilarityResultInfo logRecSimResultInfo = (DataSimilarityResultInfo) similarityResultInfo;
         logRecSimResultInfo.mergeSimilarityResultInfo(objInfo);
      }
   }
}
