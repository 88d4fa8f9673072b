/*
 * A search result record that carries a queue of Records: addRecord and addRecords append at the
 * tail, and getNextRecord consumes from the head. The list is created lazily on the first add, and
 * a null list behaves like an empty one. clearRecord drops the queue, and a clone starts with
 * none.
 */
package zalmerio.eye.search.ui;

import java.util.Collection;
import java.util.LinkedList;

import zalmerio.eye.data.Record;

public class PreparedSearchResultRecord extends SearchResultRecord {
    private static final long serialVersionUID = 8980395312135594857L;

    /**
     * Null until the first add, and again after clearRecord.
     */
    protected LinkedList<Record> recordsList = null;

    public boolean hasNextRecord() {
        return recordsList != null && !recordsList.isEmpty();
    }

    public Record getNextRecord() {
        if (hasNextRecord()) {
            // Returns the head and removes it, so repeated calls walk the queue once.
            return removeFirstRecord();
        }
        return null;
    }

    public Record getFirstRecord() {
        if(recordsList != null && !recordsList.isEmpty()){
            // Unlike getNextRecord, this leaves the record in the queue.
            return recordsList.getFirst();
        }
        return null;
    }

    public Record removeFirstRecord() {
        if (recordsList != null && recordsList.size() != 0) {
            return recordsList.removeFirst();
        }

        return null;
    }

    public void addRecord(Record record) {
        if(recordsList == null) {
            recordsList = new LinkedList<Record>();
        }
        recordsList.add(record);
    }

    public void addRecords(Collection<Record> records) {
        // Creates the list even when records is empty, so hasNextRecord stays false afterwards.
        if (recordsList == null) {
            recordsList = new LinkedList<Record>();
        }
        recordsList.addAll(records);
    }

    @Override
    public void clearRecord() {
        super.clearRecord();
        recordsList = null;
    }

    @Override
    public Object clone() {
        PreparedSearchResultRecord result = null;
        try {
            result = (PreparedSearchResultRecord) super.clone();
            // The clone starts with no queued records, whatever super.clone copied.
            result.recordsList = null;
        } catch (Exception e) {
            // ignore this
        }

        // Null if super.clone threw.
        return result;
    }
}
