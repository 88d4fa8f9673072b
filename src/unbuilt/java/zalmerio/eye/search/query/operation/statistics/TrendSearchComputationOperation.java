/*
 * Statistics "trend" operation that works out a statistics-keys string and builds a trend
 * computation function from it. Data has the form "algorithm [keys]". The algorithm picks an
 * algorithm-specific configured default, and explicit keys override any configured value.
 */
package zalmerio.eye.search.query.operation.statistics;

import java.util.Map;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.statistics.SearchDataTrendComputationFunction;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class TrendSearchComputationOperation    extends SearchComputationOperation {
   private  static final long serialVersionUID = 4157864463688962118L;

   protected   String   algorithm;
   protected   String   keys;
   
   public TrendSearchComputationOperation() {
   }



   /**
    * Left empty, so no column name is rejected for this operation.
    */
   @Override
   public void verifyColumnName(Map globalResultsToColumnNames, Set inputColumnNames, Set outputColumnNames,
         SearchComputationColumnInfo columnInfo) throws Exception {
   }


   @Override
   public void updateData() throws Exception {
      // keys is reset on each call to the general configured default, which is "last1unit" when
      // unset, so earlier data does not leak through.
      keys  =  Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.trend.statisticsKeys", "last1unit");
      if(operationData!=null && operationData.length()>0) {
         ZalmerioUtil.getFirstNonEmptyPosition(operationData);
         operationData        =  operationData.trim();
         if(operationData.length()==0) {
            return;
         }
         // Example: "linear a,b" gives algorithm "linear" and keys "a,b". "linear" alone gives
         // algorithm "linear" and keys from complexQuery.computation.trend.statisticsKeys.linear,
         // or else the general default. The data is already trimmed, so a space is never at index
         // 0.
         int   index =  operationData.indexOf(' ');
         if(index>0) {
            algorithm   =  operationData.substring(0, index);
            if(StringUtil.isNotEmpty(algorithm)) {
               keys  =  Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.trend.statisticsKeys."+algorithm.toLowerCase(), keys);
            }
            // Whatever follows the first space, trimmed, replaces keys when non-empty.
            operationData  =  operationData.substring(index).trim();
            if(operationData.length()>0) {
               keys  =  operationData;
            }
         } else {
            algorithm   =  operationData;
            if(StringUtil.isNotEmpty(algorithm)) {
               keys  =  Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.trend.statisticsKeys."+algorithm.toLowerCase(), keys);
            }
         }
      }
   }   
   @Override
   public String getType() {
      return "trend";
   }

   @Override
   public int getOperationPositionPriority() {
      return 85;
   }


   /**
    * Caching is keyed by the operation term only, and no global cache key is offered.
    */
   @Override
   public String getCacheKey() {
      return getOperationTerm();
   }   
   @Override
   public String getGlobalCacheKey() {
      return null;
   }


   @Override
   public SearchDataComputationFunction createSearchDataComputationFunction() {
      SearchDataTrendComputationFunction result  =  new SearchDataTrendComputationFunction();
      // Trend columns are set up only once keys are known; with null keys the function is returned
      // unconfigured.
      if(keys!=null) {
        result.setAutoStatisticsPeriodsKeysMapString(keys);
        result.initTrendColumns();
      }
      return result;
    }   

   @Override
   public boolean isStatisticsQuery() {
      return  true;
   }


   @Override
   public boolean isUsedEmptyLogs() {
      return   true;
   }

}
