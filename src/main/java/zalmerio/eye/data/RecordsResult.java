/*
 * Holds a list of records and the DataStatus that came with them; setRecords swaps in a null-safe
 * list, append adds to it in place, and changeRecordsOrder reverses it in place.
 */
package zalmerio.eye.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.common.DataStatus;

public class RecordsResult implements Serializable {

	private static final long serialVersionUID = 1605821769451488744L;
	
	List records = new ArrayList();
	protected DataStatus dsStatus;

	public List getRecords() {
		return records;
	}

	public void setRecords(List records) {
		if(records != null) {
			this.records = records; 
		}else {
			this.records = new ArrayList();
		}
	}
	
	/**
	 * Swaps from both ends toward the middle: with 5 records it swaps 0 with 4 and 1 with 3, and
	 * leaves 2 alone.
	 */
	public void changeRecordsOrder() {
		
        int length = records.size();
        int len = length/2;
        
        for (int i = 0; i < len; i++) {
            Object obj = records.get(i);
            records.set(i,records.get(length-1-i));
            records.set(length-1-i,obj);
        }
	}
	
	public void append(RecordsResult result){
		getRecords().addAll(result.getRecords());
	}

	public DataStatus getDsStatus() {
		return dsStatus;
	}

	public void setDsStatus(DataStatus status) {
		dsStatus = status;
	}
	
}
