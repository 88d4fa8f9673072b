/*
 * Queues records that arrive for a live search and hands them out one at a time through the
 * inherited single-record fields. addRecord appends to a lazily created list, and getNextRecord
 * removes the head, sets the record date and data reference from it, then makes it the current
 * record.
 */
package zalmerio.eye.search.ui;

import java.util.Date;
import java.util.LinkedList;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.log.LogRecord;

public class LiveSearchResultRecord extends SearchResultRecord{

	private static final long serialVersionUID = -3523807826030218425L;
	protected LinkedList<Record> recordsList = null;
	
	public boolean hasNextRecord()
	{
		return recordsList!=null && recordsList.size()>0;
	}
	
	public Record getNextRecord()
	{
		if( hasNextRecord() )
		{
			// The date is read from the dequeued record, because the field record still holds
			// the previously shown record until setRecord runs after this block.
			Record rec = removeFirstRecord();
			if( rec!=null )
			{
				long recordDate = rec.getRecordDate();
				// A record date other than -1 is used directly; for example 1000 becomes new
				// Date(1000). At -1 the value at dateColumnIndex is used instead, and it counts
				// only if it is a Date.
				Object obj = recordDate!=-1?(new Date(recordDate)):rec.getFieldAt( dateColumnIndex );
				if( obj!=null && obj instanceof Date )
					setRecordDate( (Date)obj );
				else
					setRecordDate( null );
				
				// Queued records must be LogRecord instances, because any other Record type throws
				// ClassCastException at this cast.
				setDataReference(((LogRecord)rec).getDataReference() );
			}
				

			setRecord( rec );
			
			return rec;
		}
		
		// Returns null both when no record was ever added and when the queue has been drained.
		return null;
	}
	
	public Record getFirstRecord()
	{
		if( recordsList!=null && recordsList.size()!=0 )
			return recordsList.getFirst();
		else
			return null;
	}
	
	public Record removeFirstRecord()
	{
		if( recordsList!=null && recordsList.size()!=0 )
			return recordsList.removeFirst();
		else
			return null;
	}
	
	public void addRecord( Record record )
	{
		if( recordsList==null )
			recordsList = new LinkedList<Record>();
		
		recordsList.add( record );
	}
}
