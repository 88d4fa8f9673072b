/*
 * Stores search record events, or arrays already laid out the same way, in a compact MapDB form:
 * the sort-key column values, then the time, log id and data-reference key. Reading returns that
 * flat Object[] rather than an event, so the set comparator can order entries without rebuilding
 * events. The constructor takes the column list from the comparator, one column per
 * sub-comparator. That column count sizes the arrays on both write and read, so data must be read
 * back by a serializer built with the same comparator setup. Record-creation calls pass through to
 * eventCreator, which is transient and therefore null after Java deserialization.
 */
package zalmerio.eye.search.data.impl.records.persistancy.impls.mapdb;

import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;

import org.mapdb.DataInput2;
import org.mapdb.DataOutput2;
import org.mapdb.Serializer;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.delegate.view.SearchDataModelEventComparator;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.util.MultiComparator;

public class CompressedRecordSerializer implements Serializer<Object>, Serializable, LargeScaleRecordCreator<Object> {

	private static final long serialVersionUID = 5462071082231619847L;

	/**
	 * One column per comparator, in comparator order. It stays null when the comparator is neither
	 * kind, and then records carry only the three trailing fields.
	 */
	protected SearchComputationColumnInfo[] columns = null;
	/**
	 * Wraps the given comparator so that it can order both events and flattened arrays.
	 */
	protected SearchComputationRepositoryRecordsListComparator comparator = null;
	/**
	 * Not written by Java serialization, so a deserialized instance has no creator and its
	 * createRecord methods return null.
	 */
	protected transient LargeScaleRecordCreator<SearchDataModelRecordEvent> eventCreator = null;	
	protected boolean forceExpandEvent = false;

	public CompressedRecordSerializer()	{
		
	}
	
	public CompressedRecordSerializer(LargeScaleRecordCreator<SearchDataModelRecordEvent> eventCreator, 
			Comparator comp)	{
		// For a MultiComparator every child is cast to SearchDataModelEventComparator, so a child
		// of any other type throws ClassCastException here.
		if (comp instanceof SearchDataModelEventComparator) {
			this.columns = new SearchComputationColumnInfo[] {((SearchDataModelEventComparator)comp).getColumn()};
		}
		else if (comp instanceof MultiComparator) {
			Comparator[] comparators = ((MultiComparator)comp).getComparators();
			this.columns = new SearchComputationColumnInfo[comparators.length];
			for (int i = 0; i < comparators.length; i++) {
				this.columns[i] = ((SearchDataModelEventComparator)comparators[i]).getColumn();
			}
		}
		// The comparator is wrapped even when comp is null; the wrapper then orders by time, log
		// id and reference key.
		this.comparator = new SearchComputationRepositoryRecordsListComparator(comp);
		this.eventCreator = eventCreator;				
	}

    @Override
    public int compare(Object o1, Object o2)    {
    	// Only the no-arg constructor leaves comparator null, and then MapDB's default comparison
    	// is used.
    	if (comparator!= null) 	{
    		return comparator.compare(o1, o2);    		
    	}
    	return Serializer.super.compare(o1, o2);
    }		

    @Override
    public Object deserialize(DataInput2 in, int available) throws IOException  {
    	// Two columns give 5 slots: 0 and 1 hold column values, 2 the time, 3 the log id and 4 the
    	// reference key.
    	Object arr[] = new Object[columns == null ? 3 : columns.length + 3];
    	if (arr.length > 3) {    		
    		// The type byte exists only when there are column slots, matching serialize, which
    		// writes it only when arr.length > 3.
    		byte b = in.readByte();
    		if(b >= 0) { //// cols > 0
    			if(b == 1) { ////  strings
    				for (int i = 0; i < columns.length; i++) arr[i] = in.readUTF();
    			}
    			else if(b == 2) {
    				for (int i = 0; i < columns.length; i++) arr[i] = Double.valueOf(in.readDouble());
    			}
    			else {
    	    		// Generic form: a Java-serialized Object[] of column values only. The copy is
    	    		// bounded by both lengths, so a stored array of a different size cannot
    	    		// overrun arr.
    	    		Object[] colsArr = (Object[]) Serializer.JAVA.deserialize(in, available);
    	    		if(colsArr != null) {
    	    			for (int i = 0; i < arr.length - 3 && i < colsArr.length; i++) arr[i] = colsArr[i];
    	    		}
    			}
    		}
    	}
    	// The trailing fields are always present and are read in the order serialize writes them.
    	arr[arr.length - 3] = Long.valueOf(in.readLong());
    	arr[arr.length - 2] = in.readUTF();
    	arr[arr.length - 1] = in.readUTF();    			
		return arr;
    }
    
    private Object arrToEvent(Object[] arr) {
		if(arr == null || arr.length < 3) {
			return arr;
		}
		else {			
			int length = arr.length;
			long time = Long.parseLong(String.valueOf(arr[length - 3]));
			String logId = String.valueOf(arr[length - 2]);
			String logRef = String.valueOf(arr[length - 1]);
			return eventCreator.createRecord(logId, logRef, time);
		}
    } 

    /**
     * Accepts an event, which is flattened into the column-values-plus-three layout, or an
     * Object[] already in that layout; any other value writes no bytes.
     */
    @Override public void serialize(DataOutput2 out, Object value) throws IOException {    	
			Object arr[] = value instanceof Object[] ? (Object[]) value : null;
			if(value instanceof SearchDataModelRecordEvent) {
				int numOfCols = this.columns != null ? this.columns.length : 0;
				SearchDataModelRecordEvent event = (SearchDataModelRecordEvent) value;				
				arr = new Object[numOfCols + 3];
				for(int i = 0; i < numOfCols; i++) {
					// Each column value is looked up on the event through that column's meta
					// query.
					Object obj = event.getDataByMeta(this.columns[i].getMetaQuery());
					arr[i] = obj;
				}
				SearchResultRecord rec = event.getRecResult();
				DataReference ref = rec.getDataReference();
				String logId = rec.getLogId();
				Long time = rec.getRecordDate() == null ? null : 
					Long.valueOf(rec.getRecordDate().getTime());
				arr[arr.length - 3] = time;
				arr[arr.length - 2] = (logId == null ? null : logId);
				arr[arr.length - 1] = (ref == null ? null : ref.getKey());				
			}
			if(arr != null) {
				byte type = -1;
				// The column block is written only when there is at least one column slot, so
				// column-less records hold just the three trailing fields.
				if(arr.length > 3) {
					// only the first column is examined and every outcome ends in generic serialization
					check: {
						int i = 0;
						if (i < arr.length - 3) {
							Object obj = arr[i];
							if (obj instanceof String) {
								if (type != -1 && type != 1) {
									type = 0;
									break check;
								}
								type = 1;
							}
							if (obj instanceof Double) {
								if (type != -1 && type != 2) type = 0;
								else {
									type = 2;
									type = 0;
								}
							}
							else type = 0;
						}
					}
					if(type == -1) type = 0;
					if(type >= 0) {
						out.writeByte(type);
						if(type > 0) {
							for (int i = 0; i < arr.length - 3; i++) {
								Object object = arr[i];
								if(type == 1) out.writeUTF((String)object);
								else if(type == 2) out.writeDouble(((Double)object).doubleValue());
							}
						}
						else if(type == 0) {
							// Drops the trailing three fields so only column values are
							// Java-serialized; a 5-slot array yields a 2-element tmpArr.
							Object[] tmpArr = new Object[arr.length - 3];
							System.arraycopy(arr, 0, tmpArr, 0, tmpArr.length);
							Serializer.JAVA.serialize(out, tmpArr);
						}
					}
				}
				// Written after the column block, in the same order deserialize reads them.
				out.writeLong(((Long)arr[arr.length - 3]).longValue());
				out.writeUTF(arr[arr.length - 2].toString());
				out.writeUTF(arr[arr.length - 1].toString());
            }
    } 
    

	/**
	 * -1 tells MapDB that records have variable length.
	 */
	public int fixedSize() {
		return -1;
	} 
	
    
    //LargeScaleRecordCreator Impl     
    
    
	@Override
	public Object createRecord(String recordId, String dataReferenceId, long time) {				
		// Returns null when no creator is attached.
		return eventCreator == null ? null : eventCreator.createRecord(recordId, dataReferenceId, time);
	}

	@Override
	public Object createRecord(String recordId, String dataReferenceId, long time, boolean forceExpandData) {
		return eventCreator == null ? null : eventCreator.createRecord(recordId, dataReferenceId, time, forceExpandData);
	}

	@Override
	public Object createRecord(Object obj) {
		return eventCreator == null ? null : eventCreator.createRecord(obj);
	}

	@Override
	public boolean isCompressedData() {
		// Reports false when no creator is attached.
		return eventCreator != null && this.eventCreator.isCompressedData();
	}

	@Override
	public void setCompressedData(boolean b) {
		if(eventCreator != null) {
    		this.eventCreator.setCompressedData(b);
		}
	}

	@Override
	public boolean isForceExpandEvent() {
		return forceExpandEvent;
	}

	@Override
	public void setForceExpandEvent(boolean b) {
		// Kept on this serializer only; it is not forwarded to eventCreator.
		this.forceExpandEvent = b;
	}
		
}
