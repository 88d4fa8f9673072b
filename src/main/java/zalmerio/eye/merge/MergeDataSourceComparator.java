package zalmerio.eye.merge;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.data.source.DataReference;

/**
 * Comparator for data sources
 * 
 */
public class MergeDataSourceComparator implements Comparator, Serializable {
	static final long serialVersionUID = 1187163376567525330L;
	protected Map map = new HashMap();

	/**
	 * Constructor
	 * 
	 */
	public MergeDataSourceComparator() {
		this(new HashMap());
	}

	/**
	 * Constructor with dsId -> data source index comparator
	 * 
	 * @param map
	 */
	public MergeDataSourceComparator(Map map) {
		this.map = map;
	}

	/**
	 * Compare two data source index
	 * 
	 * @param o1
	 * @param o2
	 * @return
	 */
	public int compare(Object o1, Object o2) {
		if (o1 == o2) {
			return 0;
		}

		if (o2 == null) {
			return -1;
		}
		if (o1 == null) {
			return 1;
		}

		// Both arguments must be multi-log references; any other type throws ClassCastException.
		MultiLogBrowingDataReference ref1 = (MultiLogBrowingDataReference) o1;
		MultiLogBrowingDataReference ref2 = (MultiLogBrowingDataReference) o2;

		// init a map of indexes from a DataReference - for fast search
		HashMap map = new HashMap();

		// Index the second reference's data references by id so each id of the first can be looked
		// up directly.
		for (int i = 0; i < ref2.getIDsCount(); i++) {
			map.put(ref2.getIDAt(i), ref2.getDataReferenceAt(i));
		}

		// compare the two date references
		int result = 0;
		// Only ids of the first reference are visited; ids that exist only in the second are
		// ignored.
		for (int i = 0; i < ref1.getIDsCount(); i++) {
			Comparator fsComp = getDataSourceIndexByKey(ref1.getIDAt(i));
			// An id with no registered comparator is skipped.
			if (fsComp == null) {
				continue;
			}
			DataReference df2 = (DataReference) map.get(ref1.getIDAt(i));
			DataReference df1 = ref1.getDataReferenceAt(i);
			if (fsComp != null) {
				int tmpResult = fsComp.compare(df1, df2);
				// The first id that compares greater or lower decides the result. Example:
				// per-id results 0, -1, 1 give -1. Only exact 1 and -1 from the inner comparator
				// count.
				if (result == 0) {
					if (tmpResult == 1) {
						result = 1;
					} else if (result == 0 && tmpResult == -1) {
						result = -1;
					}
				}
			}

		}
		return result;
	}

	/**
	 * Return dataSourceIndex stored in the inner map by it's given key
	 * 
	 * @param key
	 * @return
	 */
	protected Comparator getDataSourceIndexByKey(String key) {
		// Returns null when no comparator is registered for the key.
		return (Comparator) map.get(key);
	}

	/**
	 * @return Returns the map.
	 */
	public Map getMap() {
		return map;
	}

	/**
	 * @param map
	 *            The map to set.
	 */
	public void setMap(Map map) {
		this.map = map;
	}
}
