/*
 * Read access to a matcher's matched record numbers and their time slots.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.HashMap;
import java.util.HashSet;

public interface RecordsMatcher {
	public HashSet getMatchedRecords();
	public HashMap<Long, HashSet<Integer>> getMatchedRecordsSlots();
}
