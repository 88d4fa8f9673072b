/*
 * Function operation that lists per-block data information. updateData reads an optional leading
 * type word, "simple" or "details", marks it for autocomplete and fixes the column list.
 * createInputModel gives a data store model, switched to details mode for details.
 * createSearchDataComputationFunction passes the columns to a data-info function. An unknown type
 * word is marked as an error and throws.
 */
package zalmerio.eye.search.query.operation.system;

import java.util.Map;
import java.util.Set;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.system.SearchDataComputationDataInfoFunction;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.system.datastore.SearchResultDataStoreModel;
import zalmerio.eye.search.query.operation.FunctionSearchComputationOperation;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSearchQueryMark;
import zalmerio.eye.util.ZalmerioUtil;

public class DataInfoSearchComputationOperation    extends FunctionSearchComputationOperation {
   private  static final long serialVersionUID = -3698691622303151727L;
   public   static  final  int   DATA_TYPE_SIMPLE    =  1;
   public   static  final int    DATA_TYPE_DETAILS   =  2;
   public   static  final int    DATA_TYPE_SUMMARY   =  3;
   protected   int               dataType    =  DATA_TYPE_SIMPLE;   

   public DataInfoSearchComputationOperation() {
   }

   @Override
   public String getType() {
      return "function";
   }

   @Override
   public boolean isFunctionGroup() {
      return true;
   }

   @Override
   public boolean isOptimizedCached() {
      return   true;
   }   
   
   @Override
   public void updateData() throws Exception {
      // Null data is treated as empty, which keeps the current type.
      if(operationData==null) {
         operationData  =  "";
      }
      // The marker position is taken before trimming, so marks point at the type word in the
      // untrimmed text.
      int   markerPos   =  ZalmerioUtil.getFirstNonEmptyPosition(operationData);
      operationData        =  operationData.trim();
      String   names[]        =  null;
      if(operationData.length()>0) {
         String   type =   operationData;
         // Example: "details x" gives type "details" and leaves "x" in operationData, which this
         // method does not use for columns.
         int index   =  operationData.indexOf(" ");
         if(index>0) {
            type     =  operationData.substring(0, index);
            operationData  =  operationData.substring(index+1, operationData.length()).trim();
         }
         if(type.equalsIgnoreCase("simple")) {
            dataType    =  DATA_TYPE_SIMPLE;
         } else if(type.equalsIgnoreCase("details")) {
            dataType    =  DATA_TYPE_DETAILS;
         } else {
            // The error is marked before throwing so autocomplete can show it on the offending
            // word.
            if(isUsingMarker()) {
               markWithError(markerPos, type.length(), type, "datainfo operator wrong type "+type);
            }
            throw   new Exception("datainfo operator wrong type "+type);
         }
         if(isUsingMarker()) {
            markWithInfo(
                  markerPos, 
                  type.length(), 
                  type, 
                  AutoCompleteSearchQueryMark.COMPLEX_SYNTAX_TYPE);
         }
      }
      // For empty data dataType keeps its prior value, which is DATA_TYPE_SIMPLE on a new
      // instance.
      switch (dataType) {
      case DATA_TYPE_SIMPLE:
         // The simple list gives parseColumnInfo display names and formats after each field name,
         // while the details list holds bare field names.
         names =  new String[]{"blockId", 
               "dataReadTime as Read Time in date format", 
               "dataStartTime as Start Time in date format",
               "dataEndTime as End Time in date format",
               "dataVolume as Data Volume in volume format", 
               "eventsCount as Events Count", 
               "unparsedEventsCount as Unparsed Events Count", 
               "errorsCount as Errors Count",
               "timeFromLastBlock as Time from last Block in time format"};
         break;
      case DATA_TYPE_DETAILS:
         names =  new String[]{"blockId", 
               "dataReadTime", 
               "dataStartTime",
               "dataEndTime",
               "dataVolume", 
               "eventsCount", 
               "unparsedEventsCount", 
               "errorsCount",
               "timeFromLastBlock"};
         break;
      default:
         break;
      }

      // One column per name, nine in either list.
      operationColumns  = new SearchComputationColumnInfo[names.length];
      for (int i = 0; i < names.length; i++) {
         operationColumns[i] = new SearchComputationColumnInfo();
         operationColumns[i].parseColumnInfo(names[i], null);
      }
   }


   @Override
   public SearchDataComputationFunction createSearchDataComputationFunction() {
      SearchDataComputationDataInfoFunction result = null;
      SearchComputationColumnInfo[] columnsGroup = operationColumns;
      // Returns null while no columns exist, for example before updateData.
      if (columnsGroup != null && columnsGroup.length > 0) {
         result = new SearchDataComputationDataInfoFunction();
         result.setColumns(columnsGroup);
      }
      return result;
   }

   @Override
   public int getOperationPositionPriority() {
      return 100;
   }   
   @Override
   public String getCacheKey() {
      return getOperationTerm();
   }   

   @Override
   public SearchResultDataModel createInputModel() {
      SearchResultDataStoreModel result  =  new SearchResultDataStoreModel();
      // Only the details type puts the store model in details mode.
      result.setDetails(dataType   ==  DATA_TYPE_DETAILS);
      return result;
   }
   @Override
   public void verifyColumnName(Map globalResultsToColumnNames, Set inputColumnNames, Set outputColumnNames,
         SearchComputationColumnInfo columnInfo) throws Exception {
   }   
   @Override
   public boolean isUseIndex() {
      return false;
   }   
}
