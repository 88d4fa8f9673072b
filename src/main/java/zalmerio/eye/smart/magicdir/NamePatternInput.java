/*
 * Wraps an array of records, held by reference, that NamePatternDetector reads by index as
 * Strings.
 */
package zalmerio.eye.smart.magicdir;

public class NamePatternInput {

	protected Object [] records;

	public NamePatternInput(Object[] records){
		this.records = records;	
	}

	public int getRecordsCount() {
		return records.length;
	}

	public Object getRecordAt(int index) {		
		return records[index];
	}
}
