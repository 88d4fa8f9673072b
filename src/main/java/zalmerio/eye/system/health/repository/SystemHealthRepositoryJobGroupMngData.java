/*
 * Holds health data for a group of jobs and adds four child-job counters to the job data it
 * extends: total, working, completed and ignored. The counters are filled through the setters and
 * are read by the text line, the grid row and the sort order. The text line reuses the parent's
 * job text and then appends the counters. The parent's updateTextDescriptionData adds the line end
 * afterwards. Sorting puts groups with more child jobs first, then more working jobs, then more
 * ignored jobs, and falls back to the parent's time-based order.
 */
package zalmerio.eye.system.health.repository;

import java.util.List;

import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;

public class SystemHealthRepositoryJobGroupMngData extends SystemHealthRepositoryJobMngData {

	private static final long serialVersionUID = -4936942709764547075L;

	/**
	 * working jobs count
	 */
	protected int workingJobsCount = 0;

	/**
	 * child jobs count
	 */
	protected int childsJobsCount = 0;

	/**
	 * completed child jobs count
	 */
	protected int childsCompleteJobsCount = 0;

	/**
	 * ignored child jobs count
	 */
	protected int childsIgnoreJobs = 0;

	/**
	 * @see SystemHealthRepositoryData#SystemHealthRepositoryData()
	 */
	public SystemHealthRepositoryJobGroupMngData() {

		// default empty data construtor
	}

	/**
	 * @see SystemHealthRepositoryData#SystemHealthRepositoryData(String)
	 */
	public SystemHealthRepositoryJobGroupMngData(String key) {
		super(key);
	}

	/**
	 * @see SystemHealthRepositoryData#SystemHealthRepositoryData(String, Object)
	 */
	public SystemHealthRepositoryJobGroupMngData(String key, Object data) {
		super(key, data);
	}

	public int getWorkingJobsCount() {
		return workingJobsCount;
	}

	public void setWorkingJobsCount(int workingJobsCount) {
		this.workingJobsCount = workingJobsCount;
	}

	public int getChildsJobsCount() {
		return childsJobsCount;
	}

	public void setChildsJobsCount(int childsJobsCount) {
		this.childsJobsCount = childsJobsCount;
	}

	public int getChildsIgnoreJobs() {
		return childsIgnoreJobs;
	}

	public void setChildsIgnoreJobs(int childsIgnoreJobs) {
		this.childsIgnoreJobs = childsIgnoreJobs;
	}

	public int getChildsCompleteJobsCount() {
		return childsCompleteJobsCount;
	}

	public void setChildsCompleteJobsCount(int childsCompleteJobsCount) {
		this.childsCompleteJobsCount = childsCompleteJobsCount;
	}

	/**
	 * @see SystemHealthRepositoryJobMngData#updateJobTextDescriptionData(SystemHealthDataDescriptionRequest)
	 */
	protected void updateJobTextDescriptionData(SystemHealthDataDescriptionRequest request) {

		// The parent writes prefix, name, type and times first, and the counters follow on the
		// same line. No line end is added here because the parent's updateTextDescriptionData
		// appends it after this method returns.
		super.updateJobTextDescriptionData(request);

		// get buffer
		StringBuilder buffer = request.getBuffer();

		// Each count is preceded by a comma separator, so the output reads as one line, e.g. " ,
		// Jobs Count = 5 , Complete Jobs Count = 3 , Working Jobs Count = 2 , Ignore Jobs Count =
		// 0".
		buffer.append(" , Jobs Count = ");
		buffer.append(getChildsJobsCount());
		buffer.append(" , Complete Jobs Count = ");
		buffer.append(getChildsCompleteJobsCount());
		buffer.append(" , Working Jobs Count = ");
		buffer.append(getWorkingJobsCount());
		buffer.append(" , Ignore Jobs Count = ");
		buffer.append(getChildsIgnoreJobs());
	}

	/**
	 * @see SystemHealthRepositoryData#updateHtmlDescriptionData(SystemHealthDataDescriptionRequest, SystemHealthUIRequest, GridTableModel, List)
	 */
	public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest,
			GridTableModel gridTableModel, List<GridValue[]> gridTableRows) {

		// build columns
		String[] strings = new String[gridTableModel.getColumnsCount()];
		// Both arrays are sized from the grid model's column count. The fixed writes below need at
		// least six columns while the group is working and seven when it is not, or they run past
		// the arrays.
		String[] styles = new String[gridTableModel.getColumnsCount()];
		int index = 0;
		strings[index++] = getType();

		// build name
		String name = getName();
		// A null or empty name falls back to the key, so the row shows the key instead of a blank
		// cell.
		if (name == null || name.length() == 0) {
			name = getKey();
		}
		// Only the name column gets a style, which lets long names wrap; every other style slot
		// stays null.
		styles[index] = "word-break:break-all; word-wrap:break-word;";
		strings[index++] = doHTMLEncoding(name);

		// created time, only when not working
		if (!isWorking()) {
			// While the group is working this column is left out, so the four counts shift one
			// column left; the grid layout must match whichever case applies.
			strings[index++] = SystemHealthHelper.getDateInStringFormat(getCreatedTime());
		}
		strings[index++] = String.valueOf(getChildsJobsCount());
		strings[index++] = String.valueOf(getWorkingJobsCount());
		strings[index++] = String.valueOf(getChildsCompleteJobsCount());
		strings[index++] = String.valueOf(getChildsIgnoreJobs());
		SystemHealthViewHelper.addGridTableModelRow(gridTableRows, strings, styles);
	}

	/**
	 * @see SystemHealthRepositoryData#compareTo(Object)
	 */
	public int compareTo(Object o) {

		// The cast below throws ClassCastException when o is not a group job, so only group
		// entries can be sorted together.
		int result = 0;

		// cast object
		SystemHealthRepositoryJobGroupMngData other = (SystemHealthRepositoryJobGroupMngData) o;

		// compare child size
		int cjs = getChildsJobsCount();
		int ocjs = other.getChildsJobsCount();
		// Larger child counts sort first: with 5 against 3 the result is -1, which places this
		// object before the other.
		result = cjs < ocjs ? 1 : (cjs > ocjs ? -1 : 0);

		// compare
		if (result == 0) {

			int wjs = getWorkingJobsCount();
			int owjs = other.getWorkingJobsCount();
			// Ties on child count are broken by working count, again with the larger count first.
			result = wjs < owjs ? 1 : (wjs > owjs ? -1 : 0);

			if (result == 0) {

				int ijs = getChildsIgnoreJobs();
				int oijs = other.getChildsIgnoreJobs();
				// Next the ignored count decides, larger first; only a tie on all three counts
				// reaches the parent comparison.
				result = ijs < oijs ? 1 : (ijs > oijs ? -1 : 0);

				if (result == 0) {

					// compare
					result = super.compareTo(other);
				}
			}
		}

		return result;
	}

}
