/*
 * Indexing that maps each virtual index to itself; DEFAULT_INDEXING provides a shared instance.
 */
package zalmerio.eye.data;

import java.io.Serializable;

public class SimpleFilterIndexing implements Indexing, Serializable {
	
	private static final long serialVersionUID = -2120810503619256122L;
	
	public static final Indexing DEFAULT_INDEXING = new SimpleFilterIndexing();

	public int getRecordIndex(Record rec, int virtualIndex) {
		return virtualIndex;
	}

}
