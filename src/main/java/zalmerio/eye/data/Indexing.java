package zalmerio.eye.data;

/**
 * This interface needs to be supported by all classes that enables 
 * index by each record ...
 * 
 */
public interface Indexing {
	/**
	 * 
	 * @param rec
	 * @param columnIndex - there can be several columns for index ... zero is default and the number/date column
	 * @return -1 if error otherwise the actual index number ...
	 */
	public int getRecordIndex(Record rec, int columnIndex);
}
