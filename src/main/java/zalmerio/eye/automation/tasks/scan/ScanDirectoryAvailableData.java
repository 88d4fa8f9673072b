/*
 * Holds an untyped List of available scan directory logs that starts as an empty ArrayList; the
 * setter stores the given list reference itself.
 */
package zalmerio.eye.automation.tasks.scan;

import java.util.ArrayList;
import java.util.List;

public class ScanDirectoryAvailableData {
	
	protected List availableScanDirectoryLogs = new ArrayList<>();
	
	public List getAvailableScanDirectoryLogs() {
		return availableScanDirectoryLogs;
	}
	
	public void setAvailableScanDirectoryLogs(List availableScanDirectoryLogs) {
		this.availableScanDirectoryLogs = availableScanDirectoryLogs;
	}

}
