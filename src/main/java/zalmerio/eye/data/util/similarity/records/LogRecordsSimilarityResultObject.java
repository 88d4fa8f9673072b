/*
 * Wraps a LogRecord as the value compared in record similarity, together with the record mask that
 * formats its fields and the column sets that choose which fields count. getRecordAsString renders
 * the record as text, and getStringRepresentation, getDescription and toString each call it with
 * different column and naming choices. Filter strings are derived lazily from the selected
 * columns. The words set drives the ordering in compareToResultObject and getComparator. The
 * record mask must be set before any rendering or filter method runs, which the single-value and
 * no-argument constructors do not do.
 */
package zalmerio.eye.data.util.similarity.records;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.util.similarity.result.SimilarityResultInfo;
import zalmerio.eye.data.util.similarity.result.SimilarityResultObject;

public class LogRecordsSimilarityResultObject extends SimilarityResultObject{

	protected RecordMask recordMask;
	
	protected Set includeColumns;
	protected Set excludeColumns;
	
	/**
	 * Null means not yet computed; getFilterStrings fills it on first access.
	 */
	protected String[] filterStrings = null;
	protected HashSet wordsSet = null;
	
	
	public LogRecordsSimilarityResultObject(Object value) {
		super(value);
	}
	
	public LogRecordsSimilarityResultObject(LogRecord record, RecordMask recordMask, 
			Set includeColumns, Set excludeColumns) {
		this(record, recordMask, includeColumns, excludeColumns, null, null, null);
	}
	public LogRecordsSimilarityResultObject(LogRecord record, RecordMask recordMask, 
			Set includeColumns, Set excludeColumns,
			String[] filterStrings, HashSet wordsSet, SimilarityResultInfo info) {
		super(record);
		this.recordMask = recordMask;
		this.includeColumns = includeColumns;
		this.excludeColumns = excludeColumns;
		this.filterStrings = filterStrings;
		this.wordsSet = wordsSet;
		this.info = info;
	}
	
	public LogRecordsSimilarityResultObject() {
	}
	protected LogRecord getRecord() {
		return (LogRecord) getValue();
	}

	@Override
	public String getStringRepresentation() {
		return getRecordAsString();
	}
	
	protected String getRecordAsString() {
		return this.getRecordAsString(false, false);
	}
	
	/**
	 * Passes null sets, so these overloads ignore the includeColumns and excludeColumns fields and
	 * select columns only by type and checkColumn.
	 */
	protected String getRecordAsString(boolean getAllColumns, boolean addColNames) {
		return getRecordAsString(getAllColumns, addColNames, null, null);
	}
	
	/**
	 * The parameters shadow the fields of the same names. The second if is nested in the first. A
	 * column is written only when getAllColumns is set or the column is neither date nor number
	 * and checkColumn accepts it. Its index must also pass the explicit sets: a null or empty
	 * include set admits every index, and a null or empty exclude set removes none. Values that
	 * format to null are dropped. The rest are joined with " | ", each prefixed by "[**name**] "
	 * when addColNames is set.
	 */
	protected String getRecordAsString(boolean getAllColumns, boolean addColNames,
			HashSet includeColumns, HashSet excludeColumns) 
	{
		StringBuffer sb = new StringBuffer();
			for(int i = 0; i < this.recordMask.getCulomnsNumber(); i++) {
				MaskColumn col = recordMask.getMaskColumn(i);
				if ( getAllColumns || (
					!col.getType().equals("date") &&
					!col.getType().equals("number") &&
					LogRecordsSimilarityComputation.checkColumn(col, i, includeColumns, excludeColumns))
				)
				if ( (includeColumns == null || includeColumns.isEmpty() 
						|| includeColumns.contains( new Integer(i)) ) && 
						(excludeColumns == null || excludeColumns.isEmpty() 
								|| !excludeColumns.contains( new Integer(i)) ) ) {
					String s = (String) col.format(getRecord().getFieldAt(i));
					if ( s != null ) {
						if ( sb.length() > 0 ) {
							sb.append(" | ");
						}
						if (addColNames) {
							sb.append("[**" + col.getName() + "**] ");
						}
						sb.append(s);
					}
				}
			}
			return sb.toString(); 
	}

	
	@Override
	public String getDescription() {
		return getRecordAsString(true, true);
	}
	
	/**
	 * With a main column, the text is that column alone, then "[::]", then every other column with
	 * names. For example, main column 2 gives column 2's text, then "[::]", then columns 0, 1, 3
	 * onward. A main column of -1, a null info or an info of another type give the plain full
	 * description. Because desc uses getAllColumns false, a main column of type date or number
	 * renders empty.
	 */
	public String getDescription(SimilarityResultInfo info) {
		if (info == null) {
			return getDescription();
		}
		if ( info instanceof LogRecordSimilarityResultInfo ) {
			LogRecordSimilarityResultInfo recSimInfo = (LogRecordSimilarityResultInfo) info ;
			if ( recSimInfo.getMainColumn() == -1 ) {
				return getDescription();
			}
			HashSet columns = new HashSet();
			columns.add(new Integer(recSimInfo.getMainColumn()));
			String desc = getRecordAsString(false, true, columns, null);
			String descRest = getRecordAsString(true, true, null, columns);
			if (descRest == null || descRest.length() == 0 ) {
				return desc;
			}
			return desc + "[::]" + descRest;
		}
		return getDescription();
	}
	
	/**
	 * Truncation to 250 characters happens before the cut at the first newline, so the "..."
	 * marker is lost when a newline falls inside the kept part. The similarity suffix is omitted
	 * while similarity is -1.
	 */
	public String toString() {
		int maxStringLength = 250;
		String s = getRecordAsString(true, false);
		if( maxStringLength != -1 && s.length() > maxStringLength  ) {
			s = s.substring(0, 250) + "...";
		}
		if ( s.indexOf("\n") != -1 ) {
			s = s.substring(0, s.indexOf("\n"));
		}
		return s + ( similarity != -1 ? "(similarity:" + getSimilarity() +")" : "");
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

	public RecordMask getRecordMask() {
		return recordMask;
	}

	public void setRecordMask(RecordMask recordMask) {
		this.recordMask = recordMask;
	}

	public String[] getFilterStrings() { 
		if (filterStrings == null ) {
			updateFilterStrings();  
		}
		return filterStrings; }

	public void setFilterStrings(String[] filterStrings) {
		this.filterStrings = filterStrings;
	}

	/**
	 * Unlike getRecordAsString, this applies only checkColumn with this object's own column sets,
	 * so date and number columns can appear. It walks record.getSize() fields, so the mask needs
	 * at least that many columns. A null record leaves filterStrings unchanged.
	 */
	public void updateFilterStrings() {
		LogRecord record = getRecord();
		if ( record != null ) {
			List list = new LinkedList();
			
			for (int i = 0 ; i < record.getSize(); i++) {
				MaskColumn col = recordMask.getMaskColumn(i);
				if ( LogRecordsSimilarityComputation.checkColumn(col, i, 
						this.includeColumns, this.excludeColumns) )  {
					String s = (String) col.format(record.getFieldAt(i));
					if (s != null ) {
						list.add(s);
					}
				}
			}
			
			setFilterStrings((String[]) list.toArray(new String[list.size()]));
		}
	}

	/**
	 * Recomputes the filter strings by the same steps as updateFilterStrings.
	 */
	public void updateSimilarityResultInfo() {
		LogRecord record = getRecord();
		if ( record != null ) {
			List list = new LinkedList(); 
			
			for (int i = 0 ; i < record.getSize(); i++) {
				MaskColumn col = recordMask.getMaskColumn(i);
				if ( LogRecordsSimilarityComputation.checkColumn(col, i, 
						this.includeColumns, this.excludeColumns) )  {
					String s = (String) col.format(record.getFieldAt(i));
					if (s != null ) {
						list.add(s);
					}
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
	 * Orders by words set size alone: 5 words against 3 gives 1. Both objects need a non-null
	 * words set, which the shorter constructors leave null.
	 */
	public int compareToResultObject(Object arg0) {
		LogRecordsSimilarityResultObject ro = 
			(LogRecordsSimilarityResultObject) arg0;
		int wsSize = getWordsSet().size();
		int woWsSize = ro.getWordsSet().size();
		if(wsSize == woWsSize) { return 0; }
		if (wsSize > woWsSize) { return 1; }
		return -1;
		
	}

	/**
	 * Sorts nulls first, then objects with fewer distinct words before those with more.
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
				LogRecordsSimilarityResultObject ro0 = (LogRecordsSimilarityResultObject) arg0;
				LogRecordsSimilarityResultObject ro1 = (LogRecordsSimilarityResultObject) arg1;
				return ro0.compareToResultObject(ro1);
			}
		};
	}
	
    /**
     * Null when no info is set or it is of another SimilarityResultInfo type.
     */
    protected LogRecordSimilarityResultInfo getLogRecordSimilarityResultInfo() {
    	SimilarityResultInfo info = getInfo();
    	if ( info != null && info instanceof LogRecordSimilarityResultInfo )  {
    		return (LogRecordSimilarityResultInfo) info;
    	}
    	return null;
    } 
	/**
	 * mergeSimilarityResultInfo is called on the argument with this object's info, and only when
	 * both are LogRecordSimilarityResultInfo; otherwise nothing changes.
	 */
	public void updateSimilarityResultInfo(SimilarityResultInfo similarityResultInfo) {
		LogRecordSimilarityResultInfo objInfo = this.getLogRecordSimilarityResultInfo();
		if ( objInfo != null ) {
			if ( similarityResultInfo != null 
					&& similarityResultInfo instanceof LogRecordSimilarityResultInfo ) {
				LogRecordSimilarityResultInfo logRecSimResultInfo = (LogRecordSimilarityResultInfo) similarityResultInfo;
				logRecSimResultInfo.mergeSimilarityResultInfo(objInfo);
			}
		}

	}
}
