/*
 * Orders MultiFilesDataReference objects by the index their file name maps to in map, with nulls
 * placed last. References sharing the same non-negative index are ordered by their first inner
 * reference through FileDataSourceComparator.
 */
package zalmerio.eye.data.log.files;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class MultiFileDataSourceComparator implements Comparator, Serializable {
	static final long serialVersionUID = 8020864527027269859L;

	protected Map map = new HashMap();

	protected FileDataSourceComparator fsComp = new FileDataSourceComparator();

	public MultiFileDataSourceComparator() {
		super();
	}

	public MultiFileDataSourceComparator(Map map) {
		super();
		this.map = map;
	}

	public int compare(Object o1, Object o2) {
		if (o1 == o2)
			return 0;
		if (o2 == null)
			return -1;
		if (o1 == null)
			return 1;
		MultiFilesDataReference ref1 = (MultiFilesDataReference) o1;
		MultiFilesDataReference ref2 = (MultiFilesDataReference) o2;

		int index1 = getDataSourceIndexByKey(ref1.fileName);
		int index2 = getDataSourceIndexByKey(ref2.fileName);

		// Names missing from map get -1 and compare equal to each other. For example, indexes 3
		// and 1 give 1, and -1 against -1 gives 0.
		if (index1 == index2 && index1 >= 0)
			return fsComp.compare(ref1.getDataReferences()[0], ref2
					.getDataReferences()[0]);

		int diff = index1 - index2;
		return diff > 0 ? 1 : diff < 0 ? -1 : 0;
	}

	protected int getDataSourceIndexByKey(String key) {
		Integer result = (Integer) map.get(key);
		return result == null ? -1 : result.intValue();
	}
}
