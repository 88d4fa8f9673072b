/*
 * Describes the column layout of a record table: an ordered array of MaskColumn objects, the index
 * of the date column, and a timestamp for the last statistics column update. setConfiguration
 * reads these from XML Column elements and attributes, and getConfiguration writes them back under
 * the same tag and attribute names, so the two round-trip. Lookups map names, field types and
 * MaskColumn objects to column positions. getComparatorForCulomn wraps a column's comparator in
 * GlobalComparator, which asks a RecordsMaskTableModel for each record's value. Use-index counts
 * and positions are computed on first use and cached in fields, and getUniqueKey hands out one
 * number per instance from a static counter.
 */
package zalmerio.eye.data;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.util.XMLUtil;

public class RecordMask implements Indexing, Serializable, Cloneable {
	
	
	private static final long serialVersionUID = 1846981324012899319L;


	public static final String RECORD_MASK_TAG = "RecordMask";
	
	public static final String DATE_INDEX_ATT ="dateIndex";
	
	public static final String LAST_STATISTICS_COLUMN_UPDATE_ATT = "lastStatColUpdate";
	
	 /**
	  * Empty after construction; setColumns stores the given array reference without copying it.
	  */
	 protected MaskColumn[] columns = null;
	 
	 /**
	  * -1 means there is no date column; otherwise this is the position of a DateMask column,
	  * either loaded from configuration or found by updateDateIndex.
	  */
	 protected int dateIndex = -1;
	 
	 protected String logBrowserID;
	 
	 /**
	  * Stays -1 until updateNumUseIndexCols first runs; after that it holds the count of columns
	  * whose isUseIndex is true.
	  */
	 protected int numUseIndexCols = -1;
	
	 /**
	  * Cached result of getUseIndexColumns, built on the first call.
	  */
	 protected int[] indexCols;
	 
	 protected long lastStatisticsColumnUpdate = -1;
	 
	 protected static AtomicLong uniqueKeyGenerator = new AtomicLong(0l);
	
	 /**
	  * Assigned on first use by getUniqueKey; because it is transient, a deserialized mask starts
	  * without a key and gets a new number.
	  */
	 protected transient volatile String uniqueKey = null;
	 
	 /**
	  * Deserialization does not rerun this initializer, so the field is null on deserialized
	  * instances; getUniqueKey then locks on this instead.
	  */
	 protected final transient Object uniqueKeyLock = new Object();
	 
	public RecordMask() {
		  columns = new MaskColumn[0];
	}
	
	public int getDateColumnIndex()
	{
			return  dateIndex;
	}
	
	/**
	 * When the record's special type mask equals 2, the record supplies its own first date value
	 * index instead of the mask-wide dateIndex; a null record uses dateIndex.
	 */
	public int getDateColumnIndex(Record record) {
		if(record!=null && record.getSpecialTypeMask() == 2)
			return record.getIndexOfFirstDateValue();
		else 
			return  dateIndex;
	}
	
	public void setDateColumnIndex(int dateIndex)
	{
		this.dateIndex = dateIndex;
	}
	
	public void setLogBrowserID(String id)
	{
		this.logBrowserID = id;
	}
	
	public String getLogBrowserID()
	{
		return logBrowserID;
	}
	
	 /**
	  * Every Column element below elem, at any depth, becomes one MaskColumn in document order and
	  * replaces the previous array. The stored dateIndex is kept only if it points at a DateMask
	  * column; for example, a stored 3 with only three columns is out of range, so the first
	  * DateMask column is searched for instead.
	  */
	 public void setConfiguration(Element elem)
	    {
	        NodeList list = elem.getElementsByTagName("Column");
	        int num = list.getLength();
	        
	        columns = new MaskColumn[num];
	        
	        for(int i=0; i < num; i++)
	        {
	            Element e = (Element)list.item(i);
	            MaskColumn column = MaskColumn.createMaskColumn(e);
	            columns[i] = column;
	        }
	        
	        setDateColumnIndex(XMLUtil.getAttribute(elem,DATE_INDEX_ATT,-1));
	        // A missing attribute leaves the default of -1.
	        setLastStatisticsColumnUpdate(XMLUtil.getAttribute(elem,LAST_STATISTICS_COLUMN_UPDATE_ATT,-1l));
	        boolean updateDateIndex = false;
	        if (dateIndex == -1 || dateIndex >= columns.length || !(columns[dateIndex] instanceof DateMask)){
	        	// dateIndex wasn't loaded from configuration file or column type was changed - recalculate 
	        	updateDateIndex = true;
	        }
	        setColumns(columns, updateDateIndex);
	    }
	 
	 public Element getConfiguration(Document doc)
	 {
	        Element e = doc.createElement(RECORD_MASK_TAG);
	        
	        for (int i = 0; i < columns.length; i++) {
	            e.appendChild(columns[i].getConfiguration(doc));
	        }
	        e.setAttribute(DATE_INDEX_ATT, String.valueOf(getDateColumnIndex()));
	        e.setAttribute(LAST_STATISTICS_COLUMN_UPDATE_ATT, String.valueOf(getLastStatisticsColumnUpdate()));
	        
	        return e;
	 }

	/**
	 * Scans left to right and keeps the first DateMask column; if there is none, dateIndex stays
	 * -1.
	 */
	protected void updateDateIndex() {
		dateIndex = -1; //default value
		for(int i=0; i < columns.length; i++)
        {
            MaskColumn column = columns[i];
			if (column instanceof DateMask && dateIndex == -1){
				dateIndex = i;
				return;
			}
        }
	}
	
	/**
	 * Identity mapping: the mask does not reorder records.
	 */
	public int getRecordIndex(Record rec, int virtualIndex) {
		return virtualIndex;
	}

	public void setColumns(MaskColumn[] columns) {
		setColumns(columns, true);
	}
	
	/**
	 * When updateDateIndex is false, the current dateIndex is kept even if it no longer matches
	 * the new array.
	 */
	public void setColumns(MaskColumn[] columns, boolean updateDateIndex) {
		this.columns = columns;
		if (updateDateIndex) {
		  updateDateIndex();
		}
	}

	public MaskColumn[] getMaskColumns() {
		return this.columns;
	}

	public void setColumnName(int index, String name) {
		columns[index].setName(name);
	}

	public MaskColumn getMaskColumn(int index) {
		if(columns == null || index < 0 || index >= columns.length) return null;
		return columns[index];
	}
	
	public int getCulomnsNumber()
	{
		if(columns == null) return 0;
		return columns.length;
	}

	public Comparator getComparatorForCulomn(int index, boolean reverse, RecordsMaskTableModel model) {
		if(columns == null || index < 0 || index >= columns.length) return null;
		
		return new GlobalComparator(index,columns[index].getComparator(reverse), model);
	}
	
	/**
	 * The array is copied, but the MaskColumn objects inside it are shared with this mask;
	 * setColumns also recomputes the clone's dateIndex, and other fields are copied field by field
	 * by Object.clone.
	 */
	public Object clone() throws  CloneNotSupportedException
	{
		RecordMask mask = (RecordMask)super.clone();
		MaskColumn[] cols = new MaskColumn[columns.length];
		System.arraycopy(columns,0,cols,0,cols.length);
		mask.setColumns(cols);
		return mask;
	}
	
	/**
	 * Works like clone, except that every MaskColumn is cloned too, so changing a column in the
	 * copy leaves this mask's columns unchanged.
	 */
	public RecordMask deepClone() throws  CloneNotSupportedException
	{
		RecordMask mask = (RecordMask)super.clone();
		MaskColumn[] cols = new MaskColumn[columns.length];
		System.arraycopy(columns,0,cols,0,cols.length);
		
		for(int i=0;i<cols.length;i++) {
			cols[i] = (MaskColumn)cols[i].clone();
		}
		
		mask.setColumns(cols);
		return mask;
	}
	
	/**
	 * Compares records by the value the model extracts for one column, and delegates the actual
	 * comparison to that column's own comparator.
	 */
	public class GlobalComparator implements Comparator
	{
		int index = -1;
		Comparator compare = null;
		RecordsMaskTableModel model = null;
		
		public GlobalComparator(int _index, Comparator _compare, RecordsMaskTableModel _model)
		{
			this.compare = _compare;
			this.index = _index;
			this.model = _model;
		}
		
		/**
		 * Records flagged special type 2 or message type, and non-Record objects, get a null
		 * value. Nulls sort after non-null values whatever the reverse flag is, because reversing
		 * applies only to the inner comparator. For example, comparing a record with value 5 to a
		 * message record returns -1, and two null values compare as 0.
		 */
		public int compare(Object obj1, Object obj2)
		{
			Object value1 = null;
			Object value2 = null;
			if (obj1 != null && obj1 instanceof Record){
				Record rec = (Record)obj1;
				if (rec.isSpecialType(2) || rec.isSpecialType(Record.MESSAGE_SPECIAL_TYPE)){
					value1 = null;
				}else{
					value1 = model.extractDataForRecord(index,rec);
				}
			}
			if (obj2 != null && obj2 instanceof Record){
				Record rec = (Record)obj2;
				if (rec.isSpecialType(2) || rec.isSpecialType(Record.MESSAGE_SPECIAL_TYPE)){
					value2 = null;
				}else{
					value2 = model.extractDataForRecord(index,rec);
				}
			}
			// records without a comparable value are placed after the others
			if (value2 == null){
				return value1 == null ? 0 : -1;
			}
			if (value1 == null) {
				return 1;
			}
			return compare.compare(value1, value2);
		}
	}

	/**
	 * Joins the column type strings with underscores, so masks with the same types in the same
	 * order produce the same key: types A, B, C give A_B_C, and no columns give an empty string.
	 */
	public String buildKeyForMask() {
		StringBuffer buffer = new StringBuffer();
		for(int i=0;i<columns.length;i++) {
			buffer.append(columns[i].getType());
			if (i!=columns.length-1) {
				buffer.append("_");
			}
		}
		return buffer.toString();
	}
	
	protected void updateNumUseIndexCols() {
		numUseIndexCols = 0;
		for(int i=0;columns!=null && i<columns.length;i++) {
			if(columns[i].isUseIndex()) {
				numUseIndexCols++;
			}
		}
	}
	
	/**
	 * True when at least one column is not marked use-index, that is, when the use-index count is
	 * below the total number of columns.
	 */
	public boolean isUseIgnoreColIndex() {
		if (columns == null) {
			return false;
		}
		if (numUseIndexCols == -1) {
			updateNumUseIndexCols();
		}
		return numUseIndexCols < columns.length;
	}
	
	/**
	 * Returns the use-index column positions in ascending order; with columns 0 and 2 of three
	 * marked, the result is {0, 2}. The array is built once, and later calls return that same
	 * instance.
	 */
	public int[] getUseIndexColumns() {
		if (indexCols != null) {
			return indexCols;
		}
		if (numUseIndexCols == -1) {
			updateNumUseIndexCols();
		}
		indexCols = new int[numUseIndexCols];
		int count = 0;
		for(int i=0;columns!=null && i<columns.length;i++) {
			if(columns[i].isUseIndex()) {
				indexCols[count++] = i;
			}
		}
		return indexCols;
	}

	/**
	 * Matches with MaskColumn.compareByTypeAndName and returns this mask's own column, not the
	 * argument.
	 */
	public MaskColumn getColumnByColumn(MaskColumn mc) {
		if (mc == null)
			return null;
		for(int i=0;i<columns.length;i++) {
			if (MaskColumn.compareByTypeAndName(columns[i], mc)) {
				return columns[i];
			}
		}
		return null;
	}
	
	/**
	 * Matches with equals, unlike getColumnByColumn, and returns the first match or -1.
	 */
	public int getColumnIndex(MaskColumn mc) {
		if (mc == null)
			return -1;
		for(int i=0;i<columns.length;i++) {
			if (columns[i].equals(mc)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * A column matches either by exact name or when name is "ftype." followed by the column's
	 * field types string; the first matching column wins.
	 */
	public int getColumnIndex(String name) {
		for(int i=0;i<columns.length;i++) {
			MaskColumn column = columns[i];
			String columnName = column.getName();
			String fieldTypes = column.getFieldTypes();
			if ((columnName != null && columnName.equals(name)) || (fieldTypes != null && ("ftype."+fieldTypes).equals(name))) {
				return i;
			}
		}
		return -1;
	}

	public long getLastStatisticsColumnUpdate() {
		return lastStatisticsColumnUpdate;
	}

	public void setLastStatisticsColumnUpdate(long lastStatisticsColumnUpdate) {
		this.lastStatisticsColumnUpdate = lastStatisticsColumnUpdate;
	}
	
	/**
	 * Each field type a column lists maps to that column's index; when two columns list the same
	 * type, the later column's index overwrites the earlier one.
	 */
	public Map<String, Integer> getFieldTypesToIndexes() {
		Map<String, Integer> result = new HashMap<String, Integer>();
		int len = getCulomnsNumber();
		for (int i=0;i<len;i++){
			MaskColumn maskColumn = getMaskColumn(i); 
			if (maskColumn!=null){
				String[] ftypes = maskColumn.getFieldTypesList();
				if (ftypes != null){
					for (String s : ftypes){
						result.put(s, i);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Uses the opposite rule from getFieldTypesToIndexes: the containsKey check keeps the first
	 * column for a repeated name.
	 */
	public Map<String, Integer> getColumnsNamesToIndexes() {
		Map<String, Integer> result = new HashMap<String, Integer>();
		int len = getCulomnsNumber();
		for (int i=0;i<len;i++){
			MaskColumn maskColumn = getMaskColumn(i); 
			if (maskColumn!=null){
				String name = maskColumn.getName();
				if (name != null && !result.containsKey(name)){
					result.put(name, i);
				}
			}
		}
		return result;
	}
	
	/**
	 * Double-checked locking on the volatile field means concurrent first calls assign only one
	 * key; keys start at 1 and rise by one for each instance that asks.
	 */
	public String getUniqueKey() {
		if (uniqueKey == null) {
			synchronized (uniqueKeyLock != null ? uniqueKeyLock : this) {
				if (uniqueKey == null) {
					uniqueKey = String.valueOf(uniqueKeyGenerator.incrementAndGet());
				}
			}
		}
		return uniqueKey;
	}
}
