/*
 * Represents one job type whose live counters sit in a shared long[][] table, with one row per
 * type at index pos and fixed column indices from time through error. addTime, addIgnore and
 * addError write only that row. They do nothing while the table is unset or pos is out of range.
 * The text line, grid row and sort order read the separate jobTimeSum, jobTimeCount and
 * ignoreCount fields, which are filled through their setters rather than from the table. Sorting
 * puts types with more runs first, then more ignores, then the parent's order.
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

public class SystemHealthRepositoryJobTypeData extends SystemHealthRepositoryData {

	/** serialVersionUID */
	private static final long serialVersionUID = -3706299363197567257L;

	/**
	 * TIME_INDEX
	 */
	public static final int TIME_INDEX = 0;

	/**
	 * TIME_SUM_INDEX
	 */
	public static final int TIME_SUM_INDEX = 1;

	/**
	 * COUNT_INDEX
	 */
	public static final int COUNT_INDEX = 2;

	/**
	 * IGNORE_INDEX
	 */
	public static final int IGNORE_INDEX = 3;

	/**
	 * IGNORE_GROUP_INDEX
	 */
	public static final int IGNORE_GROUP_INDEX = 4;

	/**
	 * ERROR_INDEX
	 */
	public static final int ERROR_INDEX = 5;

	/**
	 * jobData
	 */
	protected long[][] jobData = null;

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
	 * job ignore count
	 */
	protected int ignoreCount = 0;

	/**
	 * row position in jobData
	 */
	protected int pos = -1;

	/**
	 * isGroup
	 */
	protected boolean isGroup = false;

	/**
	 * @see SystemHealthRepositoryData#SystemHealthRepositoryData()
	 */
	public SystemHealthRepositoryJobTypeData() {
		super();
	}

	/**
	 * @see SystemHealthRepositoryData#SystemHealthRepositoryData()
	 */
	public SystemHealthRepositoryJobTypeData(String type) {
		this.type = type;
		// The type doubles as the key, so key lookups and type lookups use the same string.
		this.setKey(type);
	}

	public long[][] getJobData() {
		return jobData;
	}

	public void setJobData(long[][] jobData) {
		this.jobData = jobData;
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
	 * add ignore
	 */
	public void addIgnore() {

		// This guard makes the call a no-op until setJobData and setPos point at a valid row. The
		// row must hold at least six entries, because ERROR_INDEX is 5. This increment takes no
		// lock, unlike addTime.
		if (this.jobData != null && this.pos >= 0 && this.pos < jobData.length) {

			// get ignore count
			long ignorecount = this.jobData[pos][IGNORE_INDEX];

			// increase ignore count
			this.jobData[pos][IGNORE_INDEX] = ++ignorecount;
		}
	}

	/**
	 * add error
	 */
	public void addError() {

		// This uses the same guard as addIgnore and counts errors in the ERROR_INDEX column.
		if (this.jobData != null && this.pos >= 0 && this.pos < jobData.length) {

			// get error count
			long errorcount = this.jobData[pos][ERROR_INDEX];

			// increase error count
			this.jobData[pos][ERROR_INDEX] = ++errorcount;
		}
	}

	/**
	 * add a average value
	 */
	public void addTime(long time) {

		// Negative times are dropped together with calls that fail the row guard, so neither the
		// count nor the sum moves for them.
		if (this.jobData != null && this.pos >= 0 && this.pos < jobData.length && time >= 0) {

			// Locking on the shared table keeps a row's count and sum changing together relative
			// to other code that locks on the same array. For example, addTime(250) on a row with
			// count 3 and sum 600 leaves count 4 and sum 850.
			synchronized (jobData) {

				// increase count
				this.jobData[pos][COUNT_INDEX] = this.jobData[pos][COUNT_INDEX] + 1;

				// jobTimeSum
				this.jobData[pos][TIME_SUM_INDEX] = this.jobData[pos][TIME_SUM_INDEX] + time;
			}
		}
	}

	public boolean isGroup() {
		return isGroup;
	}

	public void setGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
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

		buffer.append(" , ignore = ");
		buffer.append(this.ignoreCount);
		buffer.append(" , jobs execution count = ");
		buffer.append(this.jobTimeCount);
		buffer.append(" , jobs exection average = ");
		// The fields, not the table row, feed this value, so it shows whatever the setters last
		// stored.
		buffer.append(formatTime(jobTimeSum, jobTimeCount));
		appendEndOfLine(buffer, request);
	}

	/**
	 * @see SystemHealthRepositoryData#updateHtmlDescriptionData(SystemHealthDataDescriptionRequest, SystemHealthUIRequest,
	 *      GridTableModel, List)
	 */
	public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest,
			GridTableModel gridTableModel, List<GridValue[]> gridTableRows) {

		// build columns
		String[] strings = new String[gridTableModel.getColumnsCount()];
		// Four columns are written: name, run count, time and severity, with no type column. The
		// model needs at least four columns.
		String[] styles = new String[gridTableModel.getColumnsCount()];

		int index = 0;

		// build name
		String name = getName();
		// A null or empty name falls back to the key.
		if (name == null || name.length() == 0) {
			name = getKey();
		}

		// skip logsync jobs that never ran
		if (this.jobTimeCount == 0 && "logsync".equals(getType()) == true) {

			// return
			return;
		}

		// A logsync type with zero runs has already returned without adding a row, so the grid
		// omits it. Every other type gets a row, even with 0 runs.
		strings[index++] = doHTMLEncoding(name);

		// execution data
		strings[index++] = String.valueOf(this.jobTimeCount);
		strings[index++] = formatTime(jobTimeSum, this.jobTimeCount);

		// severity
		String severityColor = getSeverityHtmlColor(getSeverity(), false);
		// The severity text is coloured through an inline CSS colour from getSeverityHtmlColor.
		styles[index] = "color:" + severityColor + ";";
		strings[index++] = SystemHealthStatus.getSeverityAsString(getSeverity());

		// add row
		SystemHealthViewHelper.addGridTableModelRow(gridTableRows, strings, styles);
	}

	/**
	 * @see SystemHealthRepositoryData#compareTo(Object)
	 */
	public int compareTo(Object o) {
		// The cast below throws ClassCastException when o is not job type data.
		int result = 0;

		// cast object
		SystemHealthRepositoryJobTypeData other = (SystemHealthRepositoryJobTypeData) o;

		int jtc = getJobTimeCount();
		int ojtc = other.getJobTimeCount();

		// More runs sort first, e.g. 10 against 4 gives -1. Ties go to the ignore count, larger
		// first, and then to the parent comparison.
		result = jtc < ojtc ? 1 : (jtc > ojtc ? -1 : 0);
		if (result == 0) {

			int ic = getIgnoreCount();
			int oic = other.getIgnoreCount();
			result = ic < oic ? 1 : (ic > oic ? -1 : 0);
			if (result == 0) {

				result = super.compareTo(o);
			}
		}

		return result;
	}

}
