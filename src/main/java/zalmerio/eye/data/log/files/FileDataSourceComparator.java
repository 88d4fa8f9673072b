package zalmerio.eye.data.log.files;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders file data references of one file. The line number has more weight than the file pointer:
 * when both references track lines it decides, and the pointer orders the rest. Nulls go last.
 */
public class FileDataSourceComparator implements Comparator, Serializable {
	static final long serialVersionUID = -3350215466815417342L;

	public FileDataSourceComparator() {
		super();
	}

	public int compare(Object o1, Object o2) {
		if (o1 == o2)
			return 0;
		if (o2 == null)
			return -1;
		if (o1 == null)
			return 1;
		FileDataReference ref1 = (FileDataReference) o1;
		FileDataReference ref2 = (FileDataReference) o2;

		if (ref1.getLineNumber() != -1 && ref2.getLineNumber() != -1) {
			int diff = Integer.compare(ref1.getLineNumber(), ref2.getLineNumber());
			if (diff != 0)
				return diff;
		}
		return Long.compare(ref1.getPointer(), ref2.getPointer());
	}
}
