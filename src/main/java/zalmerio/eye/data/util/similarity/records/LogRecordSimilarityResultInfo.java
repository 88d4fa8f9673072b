/*
 * Keeps per-column statistics on dictionary-word counts for one log record or a group of merged
 * records, and picks the column with the highest average count. Entries live in a map keyed by
 * column index. setFieldSimilarityInfo replaces an entry and resets its occurrence count to 1,
 * while addFieldSimilarityInfo and mergeSimilarityResultInfo fold new values into a running mean.
 * getMainColumn then reads the stored means.
 */
package zalmerio.eye.data.util.similarity.records;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.similarity.result.SimilarityResultInfo;

/**
 *	giving an info about one LogRecord after similarity change - 
 *
 */
public class LogRecordSimilarityResultInfo extends SimilarityResultInfo {

    private static final long serialVersionUID = -361642411249024002L;
    /**
     * Read once when the class loads, from property similarity.minMainColumnSize with default 3;
     * getMainColumn needs a column's average to exceed this value minus one.
     */
    public static final int MIN_AVG_TOKEN_NUMBER_FOR_MAIN_COLUMN = 
        Configuration.getInstance().getPropertiesManager().getPropertyAsInt("similarity.minMainColumnSize", 3);
    
    /**
     * Maps an Integer column index to a LogRecordFieldSimilarityResultInfo, with at most one entry
     * per column.
     */
    protected HashMap fieldSimilarityResultInfoMap = new HashMap();

    protected void setFieldSimilarityInfo(LogRecordFieldSimilarityResultInfo info) {
        if (info != null) {
            fieldSimilarityResultInfoMap.put(new Integer(info.getCol()), info);
        }
    }

    /**
     * Overwrites any existing entry for the column, so the earlier occurrence count and average
     * for it are lost.
     */
    protected void setFieldSimilarityInfo(int col, int languageTokens) {
        fieldSimilarityResultInfoMap.put(new Integer(col),
            new LogRecordFieldSimilarityResultInfo(col, languageTokens));
    }

    /**
     * For an existing column, this counts one more occurrence and updates the stored running
     * average with languageTokens.
     */
    protected void addFieldSimilarityInfo(int col, int languageTokens) {
        Integer column = new Integer(col);
        LogRecordFieldSimilarityResultInfo infoInMap = 
            (LogRecordFieldSimilarityResultInfo)fieldSimilarityResultInfoMap.get(column);

        if (infoInMap == null) {
            LogRecordFieldSimilarityResultInfo newInfo = 
                new LogRecordFieldSimilarityResultInfo(col, languageTokens);
            setFieldSimilarityInfo(newInfo);
        }
        else {
            // Example: a stored average of 4 over 1 occurrence plus a new value of 2 gives total
            // 4, occurrences 2 and average (4+2)/2 = 3.
            infoInMap.update(1, languageTokens);
        }
    }

    /**
     * Null input is ignored. A new column copies the incoming average, and an existing one counts
     * the incoming info as a single occurrence.
     */
    protected void addFieldSimilarityInfo(LogRecordFieldSimilarityResultInfo info) {
        if (info == null) {
            return;
        }
        Integer col = new Integer(info.getCol());
        double langTokens = info.getLanguageTokens();

        LogRecordFieldSimilarityResultInfo infoInMap = 
            (LogRecordFieldSimilarityResultInfo)fieldSimilarityResultInfoMap.get(col);

        if (infoInMap == null) {
            LogRecordFieldSimilarityResultInfo newInfo = 
                new LogRecordFieldSimilarityResultInfo(info.getCol(), info.getLanguageTokens());
            setFieldSimilarityInfo(newInfo);
        }
        else {
            // Uses the running-mean update, like the int overload above.
            infoInMap.update(1, langTokens);
        }
    }
    //updating this object with values from info
    protected void mergeSimilarityResultInfo(LogRecordSimilarityResultInfo info) {
        // Reads the other object's map directly; each of its columns adds one occurrence here,
        // weighted by its average, whatever its own occurrence count.
        HashMap fieldsMap = info.fieldSimilarityResultInfoMap;
        Iterator it = fieldsMap.values().iterator();
        while (it.hasNext()){
            LogRecordFieldSimilarityResultInfo fieldInfo = 
                (LogRecordFieldSimilarityResultInfo)it.next();
            addFieldSimilarityInfo(fieldInfo);
        }
    }
    
    /**
     * Returns -1 when the map is empty or no column's average exceeds
     * MIN_AVG_TOKEN_NUMBER_FOR_MAIN_COLUMN - 1; with the default 3, a column needs an average
     * above 2. Because the comparison is strict, on equal averages the column met first in the
     * map's iteration order wins.
     */
    public int getMainColumn(){
        int result = -1;
        double maxLangTokens = MIN_AVG_TOKEN_NUMBER_FOR_MAIN_COLUMN - 1;
        Iterator it = fieldSimilarityResultInfoMap.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry entry = (Map.Entry)it.next();
            Integer col = (Integer)entry.getKey();
            LogRecordFieldSimilarityResultInfo fieldInfo = 
                (LogRecordFieldSimilarityResultInfo)entry.getValue();
            if (fieldInfo != null && fieldInfo.getLanguageTokens() > maxLangTokens) {
                maxLangTokens = fieldInfo.getLanguageTokens();
                result = col.intValue();
            }
        }
        return result;
    }
    
    
}
