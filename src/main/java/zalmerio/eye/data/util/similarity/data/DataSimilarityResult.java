/*
 * Combines per-field string similarity results for a pair of records into one record-level result.
 * updateSimilarity joins each field's two strings, token counts and string blocks into a single
 * StringsSimilarityResult. It scores that result with UnmatchedBlocksComputationLogic using the
 * shared dictionary and copies the score as the record similarity. The per-field common patterns
 * are joined into a record pattern that serves as the similarity key and appears in toString.
 * getCommonData turns the same patterns into data, filter strings, a word set and per-column
 * language-token counts, which getSimilarityObject wraps in a DataSimilarityResultObject. Without
 * setFieldsResults the pattern and similarity object are null and updateSimilarity builds no
 * combined result.
 */
package zalmerio.eye.data.util.similarity.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.util.similarity.result.SimilarityResult;
import zalmerio.eye.data.util.similarity.result.SimilarityResultObject;
import zalmerio.eye.data.util.similarity.strings.LanguageDictionary;
import zalmerio.eye.data.util.similarity.strings.StringsSimilarityComputation;
import zalmerio.eye.data.util.similarity.strings.StringsSimilarityComputationLogic;
import zalmerio.eye.data.util.similarity.strings.StringsSimilarityResult;
import zalmerio.eye.data.util.similarity.strings.StringsSimilarityResultObject;
import zalmerio.eye.data.util.similarity.strings.UnmatchedBlocksComputationLogic;

public class DataSimilarityResult extends SimilarityResult {

   /**
    * One result per field (column), indexed by column position; null entries mark fields without a
    * result and contribute no data.
    */
   protected StringsSimilarityResult[] fieldsResults;

   /**
    * Record-level result assembled by updateAllDataResult from all fields; stays null until then
    * unless set directly.
    */
   protected StringsSimilarityResult allRecordResult;

   /**
    * Used to count recognised words per field in getCommonData and by the computation logic that
    * weights the combined result; when null, no words are counted.
    */
   protected LanguageDictionary dictionary;

   protected DataSimilarityResultInfo info = new DataSimilarityResultInfo();

   public DataSimilarityResult() {
   }

   /**
    * Rebuilds the combined record result and copies its similarity; with no field results and no
    * combined result set directly, the similarity is left unchanged.
    */
   public void updateSimilarity() {
      updateAllDataResult();
      if (allRecordResult != null) {
         setSimilarity(allRecordResult.getSimilarity());
      }
   }

   /**
    * Alternative scoring that averages the similarity of the non-null field results, e.g. fields
    * scoring 0.8 and 0.4 plus one null field give 0.6; a null array gives 0.
    */
   public void _updateSimilarity() {
      if (fieldsResults == null) {
         setSimilarity(0d);
      } else {
         double total = 0d;
         int numResults = 0;
         for (int i = 0; i < fieldsResults.length; i++) {
            if (fieldsResults[i] != null) {
               total += fieldsResults[i].getSimilarity();
               numResults++;
            }
         }
         setSimilarity(total / numResults);
      }
   }

   /**
    * Joins the per-field patterns with spaces, writing "<TEXT> " for a field that has a result but
    * no pattern; a null field still adds a separator but no text.
    */
   protected String getCommonPattern() {
      if (fieldsResults == null) {
         return null;
      }
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < fieldsResults.length; i++) {
         if (sb.length() > 0) {
            sb.append(" ");
         }
         if (fieldsResults[i] != null) {
            String s = fieldsResults[i].getCommonPattern();
            if (s == null)
               sb.append("<TEXT> ");
            else
               sb.append(s);
         }
      }

      // Example for the replacement below: "abc .* .* def" becomes "abc .* def", because the group
      // matches the first wildcard plus every following one separated from it only by whitespace.
      String s = sb.toString();
      // collapse consecutive ".*" wildcards into a single one
      s = s.replaceAll("(\\.\\*)(\\s*\\.\\*)*", "$1");
      return s;
   }

   /**
    * Bundles the four outputs of getCommonData so getSimilarityObject can unpack them.
    */
   static class DataWrapper {
      Object[] data;
      String[] filterStrings;
      HashSet wordsSet;
      DataSimilarityResultInfo simResultInfo;

      public DataWrapper(Object[] data, String[] filterStrings,
            HashSet wordsSet, DataSimilarityResultInfo simResultInfo) {
         super();
         this.data = data;
         this.filterStrings = filterStrings;
         this.wordsSet = wordsSet;
         this.simResultInfo = simResultInfo;
      }
   }

   /**
    * Each field's pattern becomes that column's value, its words go into one shared set, words the
    * dictionary accepts are counted per column, and each field's filter string is collected.
    * Returns null without field results, or without a query whose first data array is set.
    */
   protected DataWrapper getCommonData() {
      if (fieldsResults == null) {
         return null;
      }
      List filtersList = new LinkedList();
      DataSimilarityQuery q = (DataSimilarityQuery) getQuery();
      if (q != null && q.getData1() != null) {
         String[] fields = new String[q.getData1().length];
         StringsSimilarityResultObject resultObj = null;
         HashSet wordsSet = new HashSet();
         DataSimilarityResultInfo simResultInfo = new DataSimilarityResultInfo();
         for (int i = 0; i < fieldsResults.length; i++) {
            int fieldLanguageTokens = 0;
            if (fieldsResults[i] == null) {
               fields[i] = null;
            } else {
               fields[i] = fieldsResults[i].getCommonPattern();
               if (fields[i] != null) {
                  String[] w = StringsSimilarityComputation
                        .replaceDigitsInString(fields[i]).split(" ");
                  for (int j = 0; j < w.length; j++) {
                     String ww = w[j];
                     // The marker tokens are neither counted as language words nor added to the
                     // word set.
                     if(ww.equals("<TEXT>") || ww.equals("<NUMBER>")) continue;
                     if (dictionary!=null && dictionary.checkWord(w[j])) {
                        fieldLanguageTokens++;
                     }
                     wordsSet.add(w[j]);
                  }
               }
               resultObj = (StringsSimilarityResultObject) fieldsResults[i]
                     .getSimilarityObject();
               if (resultObj != null) {
                  String f = resultObj.createFilterString();
                  if (f != null) {
                     filtersList.add(f);
                  }
               }
            }
            // Recorded for every index, including null fields, which get a count of 0.
            simResultInfo.setFieldSimilarityInfo(i, fieldLanguageTokens);
         }

         String[] filters = (String[]) filtersList.toArray(new String[0]);
         return new DataWrapper(fields, filters, wordsSet, simResultInfo);
      }
      return null;
   }

   @Override
   public FilterCollection createFilterCollection(RecordMask recordMask) {
      return null;
   }

   /**
    * Returns null when getCommonData yields nothing; the query is non-null below because
    * getCommonData returns null without one.
    */
   public SimilarityResultObject getSimilarityObject() {
      DataWrapper recordWrapper = getCommonData();
      if (recordWrapper == null) {
         return null;
      }
      Object[] data = recordWrapper.data;
      String[] filterStrings = recordWrapper.filterStrings;
      HashSet wordsSet = recordWrapper.wordsSet;
      DataSimilarityResultInfo simResultInfo = recordWrapper.simResultInfo;

      if (data == null)
         return null;
      DataSimilarityQuery q = (DataSimilarityQuery) getQuery();

      return new DataSimilarityResultObject(data, q.getIncludeColumns(), q
            .getExcludeColumns(), filterStrings, wordsSet, simResultInfo);
   }

   public StringsSimilarityResult[] getFieldsResults() {
      return fieldsResults;
   }

   public void setFieldsResults(StringsSimilarityResult[] fieldsResults) {
      this.fieldsResults = fieldsResults;
   }

   /**
    * Concatenates each non-null field's first and second strings with single spaces, sums their
    * token counts and pools their string blocks in field order, then hands the result to
    * UnmatchedBlocksComputationLogic to compute its weight. For two fields with first-side token
    * sizes 3 and 2, the combined first-side size is 5. A new result object replaces the previous
    * one on every call.
    */
   protected void updateAllDataResult() {
      if (fieldsResults != null) {
         allRecordResult = new StringsSimilarityResult();
         int len1 = 0, len2 = 0;
         StringBuffer sb1 = new StringBuffer(), sb2 = new StringBuffer();
         ArrayList stringsBlocksList = new ArrayList();
         StringsSimilarityResultObject o1, o2 = null;
         for (int i = 0; i < fieldsResults.length; i++) {
            if (fieldsResults[i] != null) {
               o1 = (StringsSimilarityResultObject) fieldsResults[i].getObj1();
               o2 = (StringsSimilarityResultObject) fieldsResults[i].getObj2();

               if (o1 != null) {
                  if (sb1.length() > 0) {
                     sb1.append(" ");
                  }
                  sb1.append(o1.getString());
               }
               if (o2 != null) {
                  if (sb2.length() > 0) {
                     sb2.append(" ");
                  }
                  sb2.append(o2.getString());
               }
               len1 += fieldsResults[i].getString1TokenSize();
               len2 += fieldsResults[i].getString2TokenSize();

               if (fieldsResults[i].getStringsBlocks() != null) {
                  stringsBlocksList.addAll(fieldsResults[i].getStringsBlocks());
               }
            }
         }

         allRecordResult.setObj1(new StringsSimilarityResultObject(sb1
               .toString()));
         allRecordResult.setObj2(new StringsSimilarityResultObject(sb2
               .toString()));
         allRecordResult.setString1TokenSize(len1);
         allRecordResult.setString2TokenSize(len2);

         allRecordResult.setStringsBlocks(stringsBlocksList);

         StringsSimilarityComputationLogic logic = new UnmatchedBlocksComputationLogic(
               dictionary);
         logic.updateSimilarityWeight(allRecordResult);
      }
   }

   /**
    * Assumes obj1 and obj2 hold DataSimilarityResultObject instances; both data strings are
    * printed in full because cutLongStrings is false.
    */
   public String toString() {
      boolean cutLongStrings = false;
      DataSimilarityResultObject o1 = (DataSimilarityResultObject) obj1;
      DataSimilarityResultObject o2 = (DataSimilarityResultObject) obj2;
      String s1, s2;
      s1 = o1.getDataAsString();
      if (cutLongStrings && s1.length() > 150) {
         s1 = s1.substring(0, 150) + "...";
      }
      s2 = o2.getDataAsString();
      if (cutLongStrings && s2.length() > 150) {
         s2 = s2.substring(0, 150) + "...";
      }
      return "common pattern: " + getCommonPattern() + "\ns1: " + s1 + "\ns2: "
            + s2 + "\nsimilarity = " + getSimilarity() + "\n";
   }

   /**
    * Results whose fields share the same common pattern get equal keys.
    */
   public String getSimilarityKey() {
      return getCommonPattern();
   }

   public StringsSimilarityResult getAllRecordResult() {
      return allRecordResult;
   }

   public void setAllRecordResult(StringsSimilarityResult allRecordResult) {
      this.allRecordResult = allRecordResult;
   }

   public LanguageDictionary getDictionary() {
      return dictionary;
   }

   public void setDictionary(LanguageDictionary dictionary) {
      this.dictionary = dictionary;
   }

}
