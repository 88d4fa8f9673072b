/*
 * Tracks one managed job through a waiting phase and a working phase. It uses the inherited
 * created and last-update times plus its own start time and working flag. Working time is last
 * update minus start, waiting time is last update minus created, and each is -1 while its start
 * stamp is -1. The working flag decides which pair of times the grid row shows and which duration
 * sorting uses. Text output is split into two steps so subclasses can extend the job line before
 * the line end is added.
 */
package zalmerio.eye.system.health.repository;

import java.util.List;

import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;

public class SystemHealthRepositoryJobMngData extends SystemHealthRepositoryData {

	private static final long serialVersionUID = 2118992425813266912L;

	/**
	 * job type
	 */
	protected String type = "";

	/**
	 * startWorkingTime
	 */
	protected long startWorkingTime = -1;

	/**
	 * isWorking
	 */
	protected boolean isWorking = false;

	/**
	 * @see SystemHealthRepositoryData#SystemHealthRepositoryData()
	 */
	public SystemHealthRepositoryJobMngData() {

		// default empty data construtor
	}

	/**
	 * @see SystemHealthRepositoryData#SystemHealthRepositoryData(String)
	 */
	public SystemHealthRepositoryJobMngData(String key) {
		super(key);
	}

	/**
	 * @see SystemHealthRepositoryData#SystemHealthRepositoryData(String, Object)
	 */
	public SystemHealthRepositoryJobMngData(String key, Object data) {
		super(key, data);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getWorkingTime() {
		// Both durations are measured up to lastUpdateTime rather than the current clock, so they
		// change only when that stamp or the start stamp changes. For example, start 1000 and last
		// update 4000 give 3000, while an unset start of -1 gives -1.
		return startWorkingTime == -1 ? -1 : lastUpdateTime - startWorkingTime;
	}

	public long getWaitingTime() {
		// createdTime is inherited. A value of -1 marks it unset, and the method then returns -1
		// instead of a span from an unset stamp.
		return createdTime == -1 ? -1 : lastUpdateTime - createdTime;
	}

	public long getStartWorkingTime() {
		return startWorkingTime;
	}

	public void setStartWorkingTime(long startWorkingTime) {
		this.startWorkingTime = startWorkingTime;
	}

	public boolean isWorking() {
		return isWorking;
	}

	public void setWorking(boolean isWorking) {
		this.isWorking = isWorking;
	}

	/**
	 * @see SystemHealthRepositoryData#updateTextDescriptionData(SystemHealthDataDescriptionRequest)
	 */
	protected void updateTextDescriptionData(SystemHealthDataDescriptionRequest request) {

		// update job text data
		updateJobTextDescriptionData(request);

		// append new line
		appendEndOfLine(request.getBuffer(), request);

	}

	/**
	 * @see SystemHealthRepositoryData#updateTextDescriptionData(SystemHealthDataDescriptionRequest)
	 */
	protected void updateJobTextDescriptionData(SystemHealthDataDescriptionRequest request) {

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

		// The created and start stamps are printed only when they are positive, so the default -1
		// leaves them out.
		if (getCreatedTime() > 0) {
			buffer.append(" , created = ");
			buffer.append(SystemHealthHelper.getDateInStringFormat(getCreatedTime()));
		}

		if (getStartWorkingTime() > 0) {
			buffer.append(" , working started = ");
			buffer.append(SystemHealthHelper.getDateInStringFormat(getStartWorkingTime()));
		}

		// Working time is printed when it is 0 or more, which requires a start stamp other than
		// -1.
		if (getWorkingTime() >= 0) {
			buffer.append(" , job working time = ");
			// This is the last field. The line end is left to updateTextDescriptionData, so a
			// subclass override can append more fields after calling this method.
			buffer.append(formatTime(getWorkingTime()));
		}
	}

	/**
	 * @see SystemHealthRepositoryData#updateHtmlDescriptionData(SystemHealthDataDescriptionRequest, SystemHealthUIRequest, GridTableModel, List)
	 */
	public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest,
			GridTableModel gridTableModel, List<GridValue[]> gridTableRows) {

		// build columns
		String[] strings = new String[gridTableModel.getColumnsCount()];
		// Four columns are written: type, name and two time columns. While working these are start
		// time and working time; otherwise they are created time and waiting time. The model needs
		// at least four columns.
		String[] styles = new String[gridTableModel.getColumnsCount()];
		int index = 0;
		strings[index++] = getType();

		// build name
		String name = getName();
		// A null or empty name falls back to the key.
		if (name == null || name.length() == 0) {
			name = getKey();
		}
		// Only the name column is styled, which lets long names wrap.
		styles[index] = "word-break:break-all; word-wrap:break-word;";
		strings[index++] = doHTMLEncoding(name);

		// check if is working
		if (isWorking()) {

			// add working started
			strings[index++] = SystemHealthHelper.getDateInStringFormat(getStartWorkingTime());

			// add working time
			strings[index++] = formatTime(getWorkingTime());

		} else {

			// add created time
			strings[index++] = SystemHealthHelper.getDateInStringFormat(getCreatedTime());

			// add waiting time
			strings[index++] = formatTime(getWaitingTime());
		}

		// add row
		SystemHealthViewHelper.addGridTableModelRow(gridTableRows, strings, styles);
	}

	/**
	 * @see SystemHealthRepositoryData#compareTo(Object)
	 */
	public int compareTo(Object o) {

		// The cast below throws ClassCastException for unrelated types.
		int result = 0;

		// cast object
		SystemHealthRepositoryJobMngData other = (SystemHealthRepositoryJobMngData) o;

		// check if is working
		if (isWorking()) {

			// Only this object's working flag picks the measure, so the other object's working
			// time is read even if that object is waiting. Longer times sort first, e.g. 5000
			// against 2000 gives -1.
			long wt = getWorkingTime();
			long owt = other.getWorkingTime();
			result = wt < owt ? 1 : (wt > owt ? -1 : 0);
			if (result == 0) {

				// Equal durations defer to the parent order.
				result = super.compareTo(other);
			}

		} else {

			long wt = getWaitingTime();
			long owt = other.getWaitingTime();
			// Waiting jobs sort by waiting time, longest first; a -1 from an unset created time
			// sorts after any real span.
			result = wt < owt ? 1 : (wt > owt ? -1 : 0);
			if (result == 0) {

				result = super.compareTo(other);
			}
		}

		return result;
	}

}
