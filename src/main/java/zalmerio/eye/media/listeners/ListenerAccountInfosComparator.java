package zalmerio.eye.media.listeners;

import java.util.Comparator;

/**
 * Orders listener account infos by their account name, ignoring case.
 */
public class ListenerAccountInfosComparator implements Comparator<ListenerAccountInfo> {

	public int compare(ListenerAccountInfo info1, ListenerAccountInfo info2) {
		String name1 = info1.getName();
		String name2 = info2.getName();
		if (name1 == null) {
			return name2 == null ? 0 : -1;
		}
		if (name2 == null) {
			return 1;
		}
		return name1.compareToIgnoreCase(name2);
	}
}
