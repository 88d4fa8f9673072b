package zalmerio.eye.system.alerts;

import java.util.Comparator;

/**
 * Orders alerts by creation time, then by id, oldest first; reversed it puts the newest first.
 */
public class SystemAlertsComparator implements Comparator<SystemAlert> {

	private boolean reverse = false;

	public SystemAlertsComparator() {
	}

	@Override
	public int compare(SystemAlert alert1, SystemAlert alert2) {
		int result = Long.compare(alert1.getCreatedTimestamp(), alert2.getCreatedTimestamp());
		if (result == 0) {
			result = Long.compare(alert1.getId(), alert2.getId());
		}
		return reverse ? -result : result;
	}

	public boolean isReverse() {
		return reverse;
	}

	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}
}
