/*
 * Configures a trend statistics step by choosing the statistics-keys string its function uses.
 * updateData starts from a configured default, switches to an algorithm-specific property when the
 * text names an algorithm, and lets any text after the algorithm replace the keys outright. The
 * function is then built with those keys and its trend columns initialised. The step is a
 * statistics query at the statistics position that also uses empty logs, and it is cached per
 * operation term with no global cache key.
 */
package zalmerio.eye.search.query.operation.statistics;

import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.statistics.SearchDataTrendComputationFunction;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class TrendSearchComputationOperation extends SearchComputationOperation {

    private static final long serialVersionUID = 4157864463688962118L;

    protected String algorithm;
    protected String keys;


    /**
     * Column checks are skipped here, so no names are verified or added.
     */
    public void verifyColumnName(Set<String> inputColumnNames, Set<String> outputColumnNames, SearchComputationColumnInfo columnInfo) throws Exception {
    }


    public void updateData() throws Exception {
        // Reset on every call so keys from earlier text do not carry over; "last1unit" is the
        // value when the property is absent.
        keys = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.trend.statisticsKeys", "last1unit");
        if (operationData == null || operationData.length() <= 0) {
            return;
        }
        ZalmerioUtil.getFirstNonEmptyPosition(operationData);
        // operationData itself is overwritten, first with the trimmed text and later with just the
        // keys part.
        operationData = operationData.trim();
        if (operationData.length() == 0) {
            return;
        }
        // For "linear last2unit" the index is 6: the algorithm is "linear", keys first come from
        // the ".linear" property (default being the general keys) and are then replaced by
        // "last2unit".
        int index = operationData.indexOf(' ');
        if (index > 0) {
            algorithm = operationData.substring(0, index);
            if (StringUtil.isNotEmpty(algorithm)) {
                keys = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.trend.statisticsKeys." + algorithm.toLowerCase(), keys);
            }
            // After this, operationData holds only the keys text, without the algorithm name.
            operationData = operationData.substring(index).trim();
             if (operationData.length() > 0) {
                 keys = operationData;
            }
        } else {
            // A single word is only an algorithm name, so keys come from configuration alone.
            algorithm = operationData;
            if (StringUtil.isNotEmpty(algorithm)) {
                keys = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.trend.statisticsKeys." + algorithm.toLowerCase(), keys);
            }
        }
    }



    public String getType() {
        return "trend";
    }


   public int getOperationPositionPriority() {
        return STATISTICS_POSITION_PROIRITY;
    }

   public String getCacheKey() {
       return getOperationTerm();
   }
   	
    public String getGlobalCacheKey() {
        return null;
    }

    public SearchDataComputationFunction createSearchDataComputationFunction() {
        SearchDataTrendComputationFunction result = new SearchDataTrendComputationFunction();
        // With null keys the function is returned without keys or initialised trend columns.
        if (this.keys != null){
            result.setAutoStatisticsPeriodsKeysMapString(this.keys);
            result.initTrendColumns();
        }
        return result;
    }

    public boolean isStatisticsQuery() {
        return true;
    }

    public boolean isUsedEmptyLogs() {
    	return true;
    }

}
