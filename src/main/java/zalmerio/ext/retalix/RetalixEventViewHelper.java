/*
 * Merges the records of each routine paradigm's log into one result and splits multi-line
 * expandable values into sub records. Each record is tagged with its paradigm ID as source. A
 * record whose expandable columns hold multi-line text is followed by one sub record per line. Sub
 * records use the source ID plus "_sub". Their mask, a clone of the record's mask, and their
 * customization manager from getCustom are cached in the shared maskers and customMgrs maps on
 * first need. getCustom also gives the original manager the complementary column layout.
 */
package zalmerio.ext.retalix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.logic.TransactionLogViewHelper;
import zalmerio.logic.transaction.data.Transaction;

public class RetalixEventViewHelper extends TransactionLogViewHelper
{
  public RetalixEventViewHelper()
  {}
  
  public RetalixEventViewHelper(Transaction trans, HashMap routineLogs, HashMap  routineParadigmIdsToLbms)
  {
    super( trans,  routineLogs, routineParadigmIdsToLbms);    
  }    
  
  public RecordsResult mergeRecordResults()
  {    
    RecordsResult records = new RecordsResult();   
    // A paradigm whose mapped log is not in lbms is skipped.
    for (int i = 0; i < routineParadigms.length; i++)
    {
      String rpId = routineParadigms[i].getId();
      String  lbmId = (String)routineParadigmIdsToLbms.get(rpId);
      LogBrowsingManager lbm = (LogBrowsingManager)lbms.get(lbmId);
      if (lbm != null)
      {
        LinearDataQuery query = lbm.createQuery(100 , 2);
        RecordsResult recs = lbm.getRecordsResult(query);           
        Iterator it = recs.getRecords().iterator();   
        while (it.hasNext())
        {
          LogRecord rec = (LogRecord)it.next();          
          rec.setSourceID(rpId);
          records.getRecords().add(rec);
          // Sub records are appended right after their parent record, so they follow it in the
          // result.
          addSubRecords(records, rec);
        }
      } 
    }
    records.getRecords();   
    return records;       
  }
  
  public String getRowSourceId(zalmerio.eye.data.Record rec)
  {
    return ((LogRecord)rec).getSourceID();
  }
  
  // splits multi-line expandable column values into separate sub records
  private void  addSubRecords(RecordsResult records, LogRecord rec)
  {
    LogRecord[] newRecords;
    String sourceId = getRowSourceId(rec);
    String subSourceId = sourceId + "_sub";
    RecordMask mask = (RecordMask)maskers.get(sourceId);
    RecordMask subRecordMask = (RecordMask)maskers.get(subSourceId);
    
    try 
    {
      // If no mask is cached for the source, clone throws here and the error is ignored.
      // getExpandableColumns then returns null and no sub records are made.
      if(subRecordMask == null)
        maskers.put(subSourceId, (RecordMask)mask.clone());
    } 
    catch(Exception e) 
    {
    }
    CustomizationManager custMgr = (CustomizationManager)customMgrs.get(sourceId);
    CustomizationManager subCustMgr = (CustomizationManager)customMgrs.get(subSourceId);
    
    ArrayList valuesArr = new ArrayList();
    int[] colsRefs = getExpandableColumns(mask);  
    if (colsRefs == null || colsRefs.length == 0) return ;
    int subRecordsCount = 0;
    for(int i = 0; i < colsRefs.length; i++)
    {
      // Each expandable column is formatted and split on newlines. A null value still adds an
      // empty array, so valuesArr stays aligned with colsRefs.
      Object obj = colsRefs[i] == -1 ? null : mask.getMaskColumn(colsRefs[i]).format(rec.getFieldAt(colsRefs[i]));
      if (obj != null) 
      {
        String val = obj.toString();
        String[] values = val.split("\n");
        valuesArr.add(values);
        // The sub record count is the most lines in any column. Columns with 3 lines and 1 line
        // give 3 sub records.
        if(values.length > subRecordsCount) subRecordsCount = values.length;           
      }
      else valuesArr.add(new String[]{});
    }       
    if (subCustMgr == null && subRecordsCount > 1) 
    {
      subCustMgr = getCustom(custMgr, colsRefs);
      customMgrs.put(subSourceId, subCustMgr);
    }
    // Records with at most one line per expandable column get no sub records.
    if(subRecordsCount <= 1) return;
    try{
      newRecords = new LogRecord[subRecordsCount];      
      for(int i = 0; i < newRecords.length; i++)
      {			
        // Each sub record clones the whole record, so non-expandable fields keep the parent's
        // values. Expandable fields are written into the array from getAllFields.
        newRecords[i] = (LogRecord)rec.clone();
        Object[] logRecFields = newRecords[i].getAllFields();
        for(int j = 0; j < colsRefs.length; j++)
        {
          String[] verticalValues = (String[])valuesArr.get(j);
          // A shorter column leaves the field empty in the remaining sub records.
          logRecFields[colsRefs[j]] = i < verticalValues.length ? verticalValues[i] : "";
          newRecords[i].setSourceID(subSourceId);
        }
        records.getRecords().add(newRecords[i]);
      }
    }
    catch(Exception e) { return;}
    
  } 
  
  /**
   * Returns null for a null manager or on any exception. Otherwise the clone maps only the given
   * columns and the original maps only the others.
   */
  private CustomizationManager getCustom(CustomizationManager custMgr, int[] cols)
  {
    try
    {
      if(custMgr == null) return null;
      CustomizationManager mgr = (CustomizationManager)custMgr.clone();
      int total = custMgr.getNumberOfColumns();
      
      int[] _indexToPlace = new int[total];
      Arrays.fill(_indexToPlace, -1);
      
      int[] _visibleToIndex = new int[total];
      Arrays.fill(_visibleToIndex, -1);      
      
      int[] indexToPlace = new int[total];
      Arrays.fill(indexToPlace, -1);
      
      int[] visibleToIndex = new int[total];
      Arrays.fill(visibleToIndex, -1);      
      
      int _logical = -1;
      int logical = -1; 
      for(int i = 0; i < total; i++)
      {
        boolean found = false;
        for(int j = 0; j < cols.length; j++)
        {
          if(i == cols[j])
          {
            found = true;
            break;
          }
        }
        // With 4 columns and cols {1,3}, the clone gets indexToPlace [-1,0,-1,1] and
        // visibleToIndex [-1,1,-1,3]. The original gets [0,-1,1,-1] and [0,-1,2,-1].
        if (found)
        {
          logical++;
          _indexToPlace[i] = -1;
          _visibleToIndex[i] = -1;
          
          indexToPlace[i] = logical;
          visibleToIndex[i] = i;
        }
        else
        {
          _logical++;
          _indexToPlace[i] = _logical;
          _visibleToIndex[i] = i;
          
          indexToPlace[i] = -1;
          visibleToIndex[i] = -1;
        }
      }     
      mgr.setCustomizationColumns(visibleToIndex, indexToPlace);
      // The original manager is changed in place as well, so the main rows lose the expandable
      // columns.
      custMgr.setCustomizationColumns(_visibleToIndex, _indexToPlace);      
      return mgr;
    }
    catch(Exception e)
    {}
    return null;
  }
  
  /**
   * Returns the indexes of EXPANDABLE mask columns in mask order. The array is empty when there
   * are none, and the result is null for a null mask.
   */
  public int[] getExpandableColumns(RecordMask mask)
  {
    if (mask == null) return null;
    MaskColumn[] cols = mask.getMaskColumns();
    List list = new LinkedList();
    for (int i = 0; i < cols.length; i++)
    {
      MaskColumn mc = cols[i];
      if (mc.getTypeInfo() == MaskColumn.EXPANDABLE) list.add(new Integer(i));    
    }
    int[] result = new int[list.size()];
    for (int i = 0; i < list.size(); i++) result[i] = ((Integer)list.get(i)).intValue();
    return result;
  } 
}
