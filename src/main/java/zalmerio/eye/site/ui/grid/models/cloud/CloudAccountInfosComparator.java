package zalmerio.eye.site.ui.grid.models.cloud;

import java.util.Comparator;

import zalmerio.eye.media.cloud.CloudAccountInfo;

/**
 * Orders cloud account infos by their account name, ignoring case, then by id, so the grids list
 * accounts alphabetically.
 */
public class CloudAccountInfosComparator implements Comparator<CloudAccountInfo> {

	@Override
	public int compare(CloudAccountInfo info1, CloudAccountInfo info2) {
		int result = String.CASE_INSENSITIVE_ORDER.compare(info1.getName(), info2.getName());
		if (result == 0) {
			result = compareNullable(info1.getId(), info2.getId());
		}
		return result;
	}

	private static int compareNullable(String s1, String s2) {
		if (s1 == null)
			return s2 == null ? 0 : -1;
		if (s2 == null)
			return 1;
		return s1.compareTo(s2);
	}
}
