/*
 * Collects run statistics for one job: how many times it ran, the summed run time, and how often
 * it was skipped as ignored. addTime and addIgnore update these counters under the object's lock
 * and refresh the inherited last-update time; the setters write the same fields without locking.
 * The text line and the grid row show the run count and a time value built by formatTime from the
 * sum and count. The grid row can show the error message instead. Sorting puts higher average
 * times first, then more ignores, then the parent's order.
 */
package zalmerio.eye.system.health.repository;

import java.util.List;

import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.SystemHealthStatus;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;

public class SystemHealthRepositoryJobInfo extends SystemHealthRepositoryData {

	private static final long serialVersionUID = 8138687325076318749L;

	/**
	 * job type
	 */
	protected String type = "";

	/**
	 * job time summary
	 */
	protected long jobTimeSum = 0;

	/**
	 * job time count
	 */
	protected int jobTimeCount = 0;

	/**
	 * ignore count
	 */
	protected int ignoreCount = 0;

	public SystemHealthRepositoryJobInfo() {
		super();
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getJobTimeSum() {
		return jobTimeSum;
	}

	public void setJobTimeSum(long jobTimeSum) {
		this.jobTimeSum = jobTimeSum;
	}

	public int getJobTimeCount() {
		return jobTimeCount;
	}

	public void setJobTimeCount(int jobTimeCount) {
		this.jobTimeCount = jobTimeCount;
	}

	public int getIgnoreCount() {
		return ignoreCount;
	}

	public void setIgnoreCount(int ignoreCount) {
		this.ignoreCount = ignoreCount;
	}

	/**
	 * add a ignore value
	 */
	public synchronized void addIgnore() {

		// increase ignore count
		ignoreCount++;

		// update last time
		updateLastTime();
	}

	/**
	 * add average time
	 */
	public synchronized void addTime(long time) {

		// increase count
		jobTimeCount++;

		// jobTimeSum
		jobTimeSum += time;

		// update last time
		updateLastTime();
	}

	/**
	 * @see SystemHealthRepositoryData#updateTextDescriptionData(SystemHealthDataDescriptionRequest)
	 */
	protected void updateTextDescriptionData(SystemHealthDataDescriptionRequest request) {

		// get buffer
		StringBuilder buffer = request.getBuffer();

		// get prefix
		String prefix = request.getPrefix();

		// append prefix
		if (prefix != null) {
			// When a prefix is given, a tab follows it before the name; a null prefix writes
			// nothing.
			buffer.append(prefix + '\t');
		}

		// append name
		if (getName() != null && getName().length() > 0) {
			// The name is used when it is non-empty; otherwise the key stands in.
			buffer.append(getName());
		} else {
			buffer.append(getKey());
		}

		buffer.append(" , type = ");
		buffer.append(this.type);
		buffer.append(" , ignore = ");
		buffer.append(this.ignoreCount);
		buffer.append(" , job execution count = ");
		buffer.append(this.jobTimeCount);
		buffer.append(" , job exection average = ");
		// The sum and count go to formatTime unchanged, so the shown value reflects every addTime
		// call, e.g. after times 400 and 500 it receives 900 and 2.
		buffer.append(formatTime(jobTimeSum, jobTimeCount));
		// appendEndOfLine closes this entry's line once every field has been written.
		appendEndOfLine(buffer, request);
	}

	/**
	 * @see SystemHealthRepositoryData#updateHtmlDescriptionData(SystemHealthDataDescriptionRequest, SystemHealthUIRequest, GridTableModel, List)
	 */
	public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest,
			GridTableModel gridTableModel, List<GridValue[]> gridTableRows) {
		// The four-argument form draws the execution-data layout; the error layout needs the
		// five-argument form with isError set to true.
		updateHtmlDescriptionData(request, uiRequest, gridTableModel, gridTableRows, false);
	}

	/**
	 * @see SystemHealthRepositoryData#updateHtmlDescriptionData(SystemHealthDataDescriptionRequest, SystemHealthUIRequest, GridTableModel, List)
	 */
	public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest,
			GridTableModel gridTableModel, List<GridValue[]> gridTableRows, boolean isError) {

		// build columns
		String[] strings = new String[gridTableModel.getColumnsCount()];
		// Both arrays follow the grid model's column count. This method writes four columns with
		// isError true and five otherwise, so the model needs at least that many.
		String[] styles = new String[gridTableModel.getColumnsCount()];
		int index = 0;
		strings[index++] = getType();

		// build name
		String name = getName();
		if (name == null || name.length() == 0) {
			name = getKey();
		}
		styles[index] = "word-break:break-all; word-wrap:break-word;";
		strings[index++] = doHTMLEncoding(name);

		// error message or execution data
		String errorMessage = getErrorMessage();
		// The error layout puts the wrapped, HTML-encoded error message in one column, while the
		// normal layout uses two columns for run count and time, so the severity column moves with
		// the layout.
		if (isError) {
			styles[index] = "word-break:break-all; word-wrap:break-word;";
			strings[index++] = doHTMLEncoding(errorMessage);
		} else {
			strings[index++] = String.valueOf(this.jobTimeCount);
			strings[index++] = formatTime(jobTimeSum, this.jobTimeCount);
		}

		// severity
		String severityColor = getSeverityHtmlColor(getSeverity(), false);
		// The severity text is coloured through an inline CSS colour taken from
		// getSeverityHtmlColor.
		styles[index] = "color:" + severityColor + ";";
		strings[index++] = SystemHealthStatus.getSeverityAsString(getSeverity());

		// add row
		SystemHealthViewHelper.addGridTableModelRow(gridTableRows, strings, styles);
	}

	/**
	 * @see SystemHealthRepositoryData#compareTo(Object)
	 */
	public int compareTo(Object o) {
		// The cast below throws ClassCastException for any other type, so only job info entries
		// can be compared.
		int result = 0;

		// cast object
		SystemHealthRepositoryJobInfo other = (SystemHealthRepositoryJobInfo) o;

		int jtc = getJobTimeCount();
		long jts = getJobTimeSum();

		int ojtc = other.getJobTimeCount();
		long ojts = other.getJobTimeSum();

		// Averages are compared only when both sides have runs, which avoids dividing by zero. If
		// either count is 0, the result stays 0 and the ignore count decides.
		if (jtc > 0 && ojtc > 0) {

			// Integer division truncates. For example, 900 over 3 gives 300 and 500 over 2 gives
			// 250, so this object sorts first with result -1.
			long avg = jts / jtc;
			long oavg = ojts / ojtc;

			result = avg < oavg ? 1 : (avg > oavg ? -1 : 0);
		}

		if (result == 0) {

			int ic = getIgnoreCount();
			int oic = other.getIgnoreCount();

			// More ignores sort first; a tie falls through to the parent comparison.
			result = ic < oic ? 1 : (ic > oic ? -1 : 0);
			if (result == 0) {

				result = super.compareTo(o);
			}
		}

		return result;
	}

}
