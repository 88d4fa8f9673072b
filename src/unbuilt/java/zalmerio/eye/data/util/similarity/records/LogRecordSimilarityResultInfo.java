/*
 * Collects language-token counts per column for a log-record similarity result and picks a main
 * column from them. A map keyed by column number holds one LogRecordFieldSimilarityResultInfo per
 * column. The set methods replace entries, while the add methods create entries or add to existing
 * ones. mergeSimilarityResultInfo folds another result's entries in through the info-based add.
 * getMainColumn returns the column with the most tokens if it reaches the configured minimum.
 */
package zalmerio.eye.data.util.similarity.records;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.similarity.result.SimilarityResultInfo;

public class LogRecordSimilarityResultInfo extends SimilarityResultInfo
{
  private static final long serialVersionUID = -361642411249024002L;

  /**
   * Read once when the class loads, with a default of 3.
   */
  public static final int MIN_AVG_TOKEN_NUMBER_FOR_MAIN_COLUMN
      = Configuration.getInstance().getPropertiesManager().getPropertyAsInt( "similarity.minMainColumnSize", 3 );

  protected HashMap fieldSimilarityResultInfoMap = new HashMap();

  protected void setFieldSimilarityInfo( LogRecordFieldSimilarityResultInfo info )
  {
    if ( info != null )
      fieldSimilarityResultInfoMap.put(info.getCol(), info);
  }

  protected void setFieldSimilarityInfo( int col, int languageTokens )
  {
    fieldSimilarityResultInfoMap.put(col, new LogRecordFieldSimilarityResultInfo(col,languageTokens));
  }

  /**
   * An existing entry gets the count added to it: adding 4 and then 5 for column 2 leaves 9.
   */
  protected void addFieldSimilarityInfo( int col, int languageTokens )
  {
    Integer column = col;
    LogRecordFieldSimilarityResultInfo infoInMap = (LogRecordFieldSimilarityResultInfo)fieldSimilarityResultInfoMap.get(column);
    if ( infoInMap == null )
    {
      LogRecordFieldSimilarityResultInfo newInfo = new LogRecordFieldSimilarityResultInfo(col,languageTokens);
      setFieldSimilarityInfo(newInfo);
    }
    else
    {
      // update
      infoInMap.setLanguageTokens(infoInMap.getLanguageTokens()+languageTokens);
    }
  }

  /**
   * A new entry is built from the info's column and count instead of storing the passed object; an
   * existing entry goes through update(1, tokens) instead of a plain sum.
   */
  protected void addFieldSimilarityInfo( LogRecordFieldSimilarityResultInfo info )
  {
    if ( info == null )
      return;

    Integer col = info.getCol();
    double langTokens = info.getLanguageTokens();

    LogRecordFieldSimilarityResultInfo infoInMap = (LogRecordFieldSimilarityResultInfo)fieldSimilarityResultInfoMap.get(col);
    if ( infoInMap == null )
    {
      LogRecordFieldSimilarityResultInfo newInfo = new LogRecordFieldSimilarityResultInfo(info.getCol(),info.getLanguageTokens());
      setFieldSimilarityInfo( newInfo);
    }
    else
    {
      // update
      infoInMap.update(1,langTokens);
    }
  }

  protected void mergeSimilarityResultInfo(LogRecordSimilarityResultInfo info)
  {
    HashMap fieldsMap = info.fieldSimilarityResultInfoMap;

    Iterator it = fieldsMap.values().iterator();
    while( it.hasNext() )
    {
      LogRecordFieldSimilarityResultInfo fieldInfo = (LogRecordFieldSimilarityResultInfo)it.next();

      addFieldSimilarityInfo(fieldInfo);
    }
  }

  public int getMainColumn()
  {
    int result = -1;
    // Starting at the minimum less one and comparing with ">" means a column needs at least the
    // minimum: with the default 3, a count of 2.5 is rejected and 3 qualifies. Ties keep the first
    // column met in map order, and an empty or all-below map gives -1.
    double maxLangTokens = MIN_AVG_TOKEN_NUMBER_FOR_MAIN_COLUMN-1;

    Iterator it = fieldSimilarityResultInfoMap.entrySet().iterator();
    while( it.hasNext() )
    {
      Map.Entry entry = (Map.Entry)it.next();

      Integer col = (Integer)entry.getKey();
      LogRecordFieldSimilarityResultInfo fieldInfo = (LogRecordFieldSimilarityResultInfo)entry.getValue();
      if ( fieldInfo != null )
      {
        // search main column by nb of tokens
        if ( fieldInfo.getLanguageTokens() > maxLangTokens )
        {
          maxLangTokens = fieldInfo.getLanguageTokens();
          result = col;
        }
      }

    }

    return result;
  }


}
