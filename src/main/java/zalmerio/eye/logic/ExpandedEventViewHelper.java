/*
 * Builds one merged list of log records from several routine paradigms, placing after each record
 * extra sub-records that spread the multi-line values of expandable columns over separate rows.
 * mergeRecordResults drives the process and tags each record with its paradigm id. addSubRecords
 * uses that id to find the mask and customization manager in the inherited maskers and customMgrs
 * maps, and registers derived entries under the id plus "_sub". getCustom splits the columns
 * between the original manager and the derived one.
 */
package zalmerio.eye.logic;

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
import zalmerio.logic.transaction.data.Transaction;

public class ExpandedEventViewHelper extends TransactionLogViewHelper
{
	public ExpandedEventViewHelper() { super(); }
	public ExpandedEventViewHelper(Transaction t, HashMap routineLogs, HashMap routineParadigmIdsToLbms)
	{
		super(t, routineLogs, routineParadigmIdsToLbms);
	}
	public ExpandedEventViewHelper(Transaction t[], HashMap routineLogs, HashMap routineParadigmIdsToLbms) {
		super(t, routineLogs, routineParadigmIdsToLbms);
	}
	
	/**
	 * Paradigms with no LogBrowsingManager in routineParadigmIdsToLbms contribute nothing; a
	 * paradigm's records keep the order its query returns.
	 */
	public RecordsResult mergeRecordResults()
	{
		RecordsResult records = new RecordsResult();
		
		//merge the records of all routine paradigms
		for (int i=0; i < routineParadigms.length; i++) {
			String rpId = routineParadigms[i].getId();
			LogBrowsingManager lbm = (LogBrowsingManager)routineParadigmIdsToLbms.get(rpId);
			if (lbm != null) {
				LinearDataQuery query = lbm.createQuery(100, 2);
				RecordsResult recs = lbm.getRecordsResult(query);
				for (Iterator it = recs.getRecords().iterator(); it.hasNext();) {
					LogRecord rec = (LogRecord)it.next();
					// The source id must be set before addSubRecords runs, because that method
					// keys every map lookup on it.
					rec.setSourceID(rpId);
					records.getRecords().add(rec);
					
					//for each record, insert its sub records
					addSubRecords(records, rec);
				}
			}
		}
		
		return records;
		
	}
	
	public String getRowSourceId(zalmerio.eye.data.Record rec) {
		return ((LogRecord)rec).getSourceID();
	}
	
	private void addSubRecords(RecordsResult records, LogRecord rec) {
		String sourceId = getRowSourceId(rec);
		String subSourceId = sourceId + "_sub";
		RecordMask mask = (RecordMask)maskers.get(sourceId);
		
		RecordMask subRecordMask = (RecordMask)maskers.get(subSourceId);
		try {
			if (subRecordMask == null) {
				// If mask is null, the clone call throws and the exception is swallowed, so no sub
				// mask is registered; an existing sub mask is never replaced.
				maskers.put(subSourceId, mask.clone());
			}
		} catch (Exception e) {}
		
		CustomizationManager custMgr = (CustomizationManager)customMgrs.get(sourceId);
		CustomizationManager subCustMgr = (CustomizationManager)customMgrs.get(subSourceId);
		
		ArrayList valuesArr = new ArrayList();
		int[] colsRefs = getExpandableColumns(mask);
		if (colsRefs == null || colsRefs.length == 0) {
			return;
		}
		
		int subRecordsCount = 0;
		// Expandable column positions come from the mask and are used directly as field positions
		// in the record. Example: values "x\ny\nz" and "p\nq" give subRecordsCount 3, the length
		// of the longest split.
		for (int i = 0; i < colsRefs.length; i++) {
			Object obj = (colsRefs[i] == -1 ? null : mask.getMaskColumn(colsRefs[i]).format(rec.getFieldAt(colsRefs[i])));
			if (obj != null) {
				String val = obj.toString();
				String[] values = val.split("\n");
				valuesArr.add(values);
				if (values.length > subRecordsCount)
					subRecordsCount = values.length;
			} else {
				valuesArr.add(new String[0]);
			}
		}
		
		// The sub customization manager is created once per source, and only when some record
		// actually expands; getCustom also changes custMgr itself.
		if (subCustMgr == null && subRecordsCount > 1) {
			subCustMgr = getCustom(custMgr, colsRefs);
			customMgrs.put(subSourceId, subCustMgr);
		}
			
		// A value without a newline splits into one line, so such a record gets no sub-records and
		// keeps its single row.
		if (subRecordsCount <= 1)
			return;
		
		// Each sub-record is a clone of the original with only the expandable fields rewritten;
		// any exception ends the loop silently and keeps the sub-records already added.
		try {
			LogRecord[] newRecords = new LogRecord[subRecordsCount];
			for (int i = 0; i < newRecords.length; i++) {
				//for each record, put values in place
				newRecords[i] = (LogRecord)rec.clone();
				Object[] logRecFields = newRecords[i].getAllFields();
				for (int j = 0; j < colsRefs.length; j++) {
					String[] verticalValues = (String[])valuesArr.get(j);
					// A shorter column leaves the field empty in the remaining sub-records.
					logRecFields[colsRefs[j]] = i < verticalValues.length ? verticalValues[i] : ""; 
					newRecords[i].setSourceID(subSourceId);
				}
				records.getRecords().add(newRecords[i]);
			}
		} catch (Exception e) {}
	}
	
	//gets a custom manager in which all sub recs columns are present.
	private CustomizationManager getCustom(CustomizationManager custMgr, int[] cols) {
		// Returns a clone of custMgr that shows only the columns in cols, and reassigns custMgr to
		// show only the other columns; each numbers its places from 0. Example: four columns and
		// cols {1,3} give the clone places [-1,0,-1,1] and custMgr places [0,-1,1,-1], where -1
		// marks a hidden column. A null custMgr or any exception yields null.
		try {
			
			if (custMgr == null)
				return null;
				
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
			for (int i = 0; i < total; i++) {
				boolean found = false;
				for (int j = 0; j < cols.length; j++)
					if (i == cols[j]) {
						found = true;
						break;
					}
				
				if (found) {
					_indexToPlace[i] = -1;
					_visibleToIndex[i] = -1;
					indexToPlace[i] = ++logical;
					visibleToIndex[i] = i;
				} else {
					_logical++;
					_indexToPlace[i] = _logical;
					_visibleToIndex[i] = i;
					indexToPlace[i] = -1;
					visibleToIndex[i] = -1;
				}
			}
			
			mgr.setCustomizationColumns(visibleToIndex, indexToPlace);
			custMgr.setCustomizationColumns(_visibleToIndex, _indexToPlace);
			return mgr;
		} catch (Exception e) {
			return null;
		}
	}
	
	
	/**
	 * Returns the positions of the mask columns whose type info is EXPANDABLE, in column order: an
	 * empty array when there are none, and null for a null mask.
	 */
	public int[] getExpandableColumns(RecordMask mask) {
		if (mask == null) {
			return null;
		}
		MaskColumn[] cols = mask.getMaskColumns();
		List list = new java.util.LinkedList();
		for (int i=0; i < cols.length; i++) {
			MaskColumn mc = cols[i];
			if (mc.getTypeInfo() == MaskColumn.EXPANDABLE) {
				list.add(new Integer(i));
			}
		}
		int[] result = new int[list.size()];
		for (int i=0; i < list.size(); i++) {
			result[i] = ((Integer)list.get(i)).intValue();
		}
		
		return result;
	}

}
