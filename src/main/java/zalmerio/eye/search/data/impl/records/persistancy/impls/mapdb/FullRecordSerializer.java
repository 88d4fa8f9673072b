/*
 * Stores a search record event as its identity only: a presence flag, log id, data-reference key
 * and timestamp. Reading rebuilds a full event through the event creator and passes it the
 * forceExpandEvent flag. Ordering goes through a SearchComputationRepositoryRecordsListComparator
 * that wraps the supplied comparator. The record-creation calls pass through to eventCreator,
 * which is transient; after Java deserialization it must be set again with setEventCreator before
 * anything is read.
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

public class FullRecordSerializer implements Serializer<Object>, Serializable, LargeScaleRecordCreator<Object> {

	private static final long serialVersionUID = 8020728525243568958L;

	protected transient LargeScaleRecordCreator<SearchDataModelRecordEvent> eventCreator = null;
	protected Comparator<Object> comparator;
	protected SearchComputationColumnInfo[] columns = null;
	protected boolean forceExpandEvent = false;

	public FullRecordSerializer() {
		
	}
	
	public FullRecordSerializer(LargeScaleRecordCreator<SearchDataModelRecordEvent> recordCreator, 
			Comparator<Object> comparator) {
		super();
		this.eventCreator = recordCreator;
		setComparator(comparator);
	}

	@Override
	public SearchDataModelRecordEvent deserialize(DataInput2 in, int available) throws IOException {
		// A leading false marks an absent record and gives null. Otherwise the fields come in the
		// order serialize writes them: log id, reference key, time.
		boolean cont = in.readBoolean();
		if(cont) {
			String logId = in.readUTF();
			String logRef = in.readUTF();
        	long time = in.readLong();
	        // Requires a non-null eventCreator. A time of -1 means the record had no date.
	        return eventCreator.createRecord(logId, logRef, time, isForceExpandEvent());
		}
		else {
			return null;
		}		
	}

	@Override
	public void serialize(DataOutput2 out, Object obj) throws IOException {
        // Values that are not events write no bytes at all.
        if (obj instanceof SearchDataModelRecordEvent) {        	
        	SearchDataModelRecordEvent event = (SearchDataModelRecordEvent) obj;
        	// An event without a record result is stored as just false and reads back as null.
        	if(event == null || event.getRecResult() == null) {
        		out.writeBoolean(false);
        	}
        	else {
        		SearchResultRecord rec = event.getRecResult();
        		DataReference ref = rec.getDataReference();
        		String logId = rec.getLogId();
        		if(rec != null) {
        			out.writeBoolean(true);
	        		out.writeUTF(logId);
		            out.writeUTF(ref.getKey());
		            // A missing record date is stored as -1, and deserialize passes that value on
		            // unchanged as the time.
		            out.writeLong(rec.getRecordDate() == null ? -1 : rec.getRecordDate().getTime());
        		}
        		else {
        			out.writeBoolean(false);
        		}
        	}
        }
	}

    @Override
    public int compare(Object o1, Object o2)    {
    	if (comparator!= null) 	{
    		return comparator.compare(o1, o2);    		
    	}
    	// Used only when comparator is null, which happens with the no-arg constructor before
    	// setComparator is called.
    	return Serializer.super.compare(o1, o2);
    }

	public LargeScaleRecordCreator getEventCreator() {
		return eventCreator;
	}

	public void setEventCreator(LargeScaleRecordCreator recordCreator) {
		this.eventCreator = recordCreator;
	}

	/**
	 * -1 tells MapDB that records have variable length.
	 */
	public int fixedSize() {
		return -1;
	}

	public Comparator getComparator() {
		return comparator;
	}

	/**
	 * Takes one column per sub-comparator, or one column for a single event comparator, as
	 * CompressedRecordSerializer does. The stored comparator is always the wrapper, even when the
	 * argument is null.
	 */
	public void setComparator(Comparator comparator) {
		if (comparator instanceof SearchDataModelEventComparator) {
			this.columns = new SearchComputationColumnInfo[] {((SearchDataModelEventComparator)comparator).getColumn()};
		}
		else if (comparator instanceof MultiComparator) {
			Comparator[] comparators = ((MultiComparator)comparator).getComparators();
			this.columns = new SearchComputationColumnInfo[comparators.length];
			for (int i = 0; i < comparators.length; i++) {
				this.columns[i] = ((SearchDataModelEventComparator)comparators[i]).getColumn();
			}
		}
		this.comparator = new SearchComputationRepositoryRecordsListComparator(comparator);
	}
	
    //LargeScaleRecordCreator Impl     
    
    
	@Override
	public Object createRecord(String recordId, String dataReferenceId, long time) {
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
		this.forceExpandEvent = b;
	}
	
}
