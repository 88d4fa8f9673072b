/*
 * Plain holder grouping an XY dataset with its time range and frame key.
 */
package zalmerio.logic.ui.reports.summary.result;

import org.jfree.data.xy.XYDataset;

class LineDatasetInfo {

	XYDataset dataset;
	long startTime;
	long endTime;
	String frameKey;

}
