/*
 * Lists automation tasks in a grid, optionally filtered by type. Each row has edit, generate and
 * delete links, or in select-only mode just a selectable name. init builds the columns, then loads
 * the tasks, then fills the cells. The selectOnly, isEdit and isExecute flags must be set before
 * init, because initColumns and initData each read them to decide how many cells a row has and
 * where each action goes. Deleting a row removes the task through the task manager and writes an
 * audit entry, then hands the row to the base model.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierResult;

public class TasksGridTableModel extends GridTableModel {

	/**
	 * Left null so that initTasks loads from the task manager. An array set beforehand is used as
	 * is, and no type filter is applied to it.
	 */
	protected XpoTask[] tasks;
	protected HashMap tasksToMeta = new HashMap();
	protected boolean isEdit = true;
	protected boolean isExecute = true;
	protected boolean selectOnly = false;
	/**
	 * Null or empty means all task types are listed.
	 */
	protected HashSet includeTypes = null;

	//
	public TasksGridTableModel() {
	}

	//
	public XpoTask[] getTasks() {
		return tasks;
	}

	//
	public void setTasks(XpoTask[] tasks) {
		this.tasks = tasks;
	}

	//
	/**
	 * Init
	 */
	public void init() {
		initColumns();
		initFilters();
		initTasks();
		initData();
	}

	//
	/**
	 * Init Coulmns
	 */
	protected void initColumns() {
		ArrayList list = new ArrayList();
		list.add(GridTableHelper.createGridColumn(3, "Name", -1));
		list.add(GridTableHelper.createGridColumn(1, "Type", 100));
		// Select-only grids show just Name and Type.
		if (!isSelectOnly()) {
			list.add(GridTableHelper.createGridColumn(1, "AppTags", -1));
			list.add(GridTableHelper.createGridColumn(1, "Description", -1));
		}
		// Actions is one column followed by one #cspan column per enabled action, giving 0, 1 or 2
		// extra columns. With edit on, delete also gets a cell. So edit plus execute yields
		// Actions and two spans, holding edit, generate and delete at indexes 4 to 6.
		int actionsCount = 0;
		if (isSelectOnly()) {
			actionsCount = 0;
		} else {
			list.add(GridTableHelper.createGridColumn(4, "Actions", 20));
			//
			if (isEdit()) {
				actionsCount = 1;
			}
			if (isExecute()) {
				actionsCount++;
			}
		}

		for (int i = 0; i < actionsCount; i++) {
			list.add(GridTableHelper.createGridColumn(4, "#cspan", 20));
		}

		setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
	}

	//
	/**
	 * Init filters
	 */
	protected void initFilters() {

	}

	//
	/**
	 * Init tasks
	 */
	protected void initTasks() {
		if (tasks == null) {
			XpoTaskManager taskMgr = XpoTaskManager.getInstance();
			List list = taskMgr.getAllXpoTasks();
			//
			if (includeTypes != null && !includeTypes.isEmpty()) {
				List tmp = new ArrayList();
				for (int i = 0; i < list.size(); i++) {
					XpoTask task = (XpoTask) list.get(i);
					if (includeTypes.contains(task.getType())) {
						tmp.add(task);
					}
				}
				setTasks((XpoTask[]) tmp.toArray(new XpoTask[tmp.size()]));
			} else {
				setTasks((XpoTask[]) list.toArray(new XpoTask[list.size()]));
			}

		}
	}

	//
	/**
	 * Init data
	 */
	protected void initData() {
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		GridValue[][] data = new GridValue[tasks.length][columns.length];
		for (int i = 0; i < tasks.length; i++) {
			XpoTask task = tasks[i];
			String id = task.getId();
			// The names of meta data attached to the task are joined with commas into the AppTags
			// text, in set iteration order. A failure while collecting them is printed, and
			// whatever was joined so far is kept.
			HashSet set = metaDataMgr.getMetaDatasByXplgObjectAndType("Task", id, true);

			StringBuffer metaBuffer = new StringBuffer();
			try {
				if (set != null) {
					Iterator iter = set.iterator();
					while (iter.hasNext()) {
						MetaData meta = (MetaData) iter.next();
						if (metaBuffer.length() > 0) {
							metaBuffer.append(",");
						}
						String metaName = meta.getName();
						metaBuffer.append(metaName);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (isSelectOnly()) {
				data[i][0] = GridTableHelper.createLinkGridValue(task.getName(), "select task", "javascript:doSelect(\"" + jsString(task.getId()) + "\")");
			} else {
				data[i][0] = new GridValue(task.getName());
			}
			data[i][1] = new GridValue(task.getType());
			if (!isSelectOnly()) {
				data[i][2] = new GridValue(metaBuffer.toString());
				data[i][3] = new GridValue(task.getDescription());
			}

			// Action cells start right after Description, at index 4.
			int actionsIndex = isSelectOnly() ? 2 : 4;
			if (!isSelectOnly()) {
				if (isEdit()) {
					data[i][actionsIndex++] = GridTableHelper.createActionGridValue(getBaseDirectory(), 1, "javascript:doEdit(\"" + jsString(task.getId()) + "\")");
					if (isExecute()) {
						data[i][actionsIndex++] = GridTableHelper.createActionGridValue(getBaseDirectory(), GridTableHelper.EXECUTE_ACTION_TYPE, "javascript:doGenerate(\"" + jsString(id) + "\")");
					}
					data[i][actionsIndex++] = GridTableHelper.createActionGridValue(getBaseDirectory(), GridTableHelper.DELETE_ACTION_TYPE, "javascript:doDelete(\"[GRID_ROW_ID]\",\"" + jsString(id) + "\",\"" + jsString(task.getName()) + "\")");
				} else {
					// Without edit, a blank cell is written, then Generate or a blank only where a
					// column exists for it, as the columns exist only for enabled actions.
					data[i][actionsIndex++] = new GridValue("");
					if (isExecute()) {
						data[i][actionsIndex++] = GridTableHelper.createActionGridValue(getBaseDirectory(), 1, "javascript:doGenerate(\"" + jsString(id) + "\")");
					} else if (actionsIndex < columns.length) {
						data[i][actionsIndex++] = new GridValue("");
					}
				}
			}
		}
		//
		setData(data);
	}

	//
	//Actions
	/**
	 * Delete action
	 */
	public boolean deleteAction(int row) throws Exception {
		// Any failure reading the row, including an index outside the array, or removing the task
		// is rethrown as IllegalArgumentException naming the task when known. The base
		// deleteAction runs only after removal succeeded.
		if (tasks == null) {
			throw new IllegalArgumentException("No data for task");
		}
		boolean result = false;
		XpoTask task = null;
		try {
			task = tasks[row];
			result = removeTask(task);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
			throw new IllegalArgumentException("Failed to delete task " + (task == null ? "N/A" : task.getName() + " , "));
		}

		result = super.deleteAction(row);
		return result;
	}

	private static String jsString(String value) {
		String s = String.valueOf(value);
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ' || c == '_' || c == '-' || c == '.') {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append('\\').append('u');
				for (int k = hex.length(); k < 4; k++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.toString();
	}

	protected boolean removeTask(XpoTask task) throws Exception {
		// A null task counts as removed, with no audit entry.
		if (task == null) {
			return true;
		}
		XpoTaskManager taskMgr = XpoTaskManager.getInstance();
		if (taskMgr == null) {
			throw new Exception("No tasks manager");
		}
		String name = task.getName();
		//
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "remove task", "TASKS", "remove task " + name);
		taskMgr.removeTask(task.getId(), userContext);
		return true;
	}

	//
	public boolean isEdit() {
		return isEdit;
	}

	//
	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	//
	public boolean isExecute() {
		return isExecute;
	}

	//
	public void setExecute(boolean isExecute) {
		this.isExecute = isExecute;
	}

	public static class VerifierWrapper {
		Verifier verifier;
		VerifierResult result;

		public VerifierWrapper(Verifier verifier, VerifierResult result) {
			this.verifier = verifier;
			this.result = result;
		}

	}

	//
	public boolean isSelectOnly() {
		return selectOnly;
	}

	//
	public void setSelectOnly(boolean selectOnly) {
		this.selectOnly = selectOnly;
	}

	//
	public void addIncludeTypes(String type) {
		if (includeTypes == null) {
			includeTypes = new HashSet();
		}
		includeTypes.add(type);
	}

	//
	public HashSet getIncludeTypes() {
		return includeTypes;
	}

	//
	public void setIncludeTypes(HashSet includeTypes) {
		this.includeTypes = includeTypes;
	}


}
