package zalmerio.ext.delek.reports;

import java.util.List;

import zalmerio.eye.reports.MultiReport;
import zalmerio.eye.reports.Report;

/**
 * The daily transactions report of the stations: one sub report per station, whose id is the
 * station id, so the status of each sub report runtime is the status of its station on the map.
 */
public class DailyTransactionReport extends MultiReport {

	public DailyTransactionReport() {
	}

	/**
	 * The ids of the stations the report covers, in the order of the sub reports; an empty array
	 * when there are none.
	 */
	public String[] getStations() {
		List list = getReports();
		if (list == null) {
			return new String[0];
		}
		String[] result = new String[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((Report) list.get(i)).getId();
		}
		return result;
	}
}
