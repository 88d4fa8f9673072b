/*
 * Keeps the ordered list of export tasks for one WidgetsViewInfo, reading them from XML, writing
 * them back and reporting their scheduling. Every task added through addWidgetsViewTask is bound
 * to this object's info. The info must be set before reading or writing: without it
 * setConfiguration does nothing and getConfiguration returns null. Scheduling queries and JSON
 * output walk the tasks in list order.
 */
package zalmerio.eye.site.widgets.view.common;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.JobBuilder;
import zalmerio.eye.util.XMLUtil;

public class WidgetsViewTasks {

	public static final String WIDGETS_VIEW_TASKS_ELE = "WidgetsViewTasks";

	protected static final Logger log = Logger.getLogger(WidgetsViewTasks.class);

	protected WidgetsViewInfo info = null;

	protected List<WidgetsViewTask> widgetsViewTasksList = new ArrayList<WidgetsViewTask>();

	public WidgetsViewTasks() {

	}

	public WidgetsViewTasks(WidgetsViewInfo info) {
		setInfo(info);
	}

	/**
	 * Each WidgetsViewTask child becomes a task numbered by its position. With no such children,
	 * the element itself is read as a single task at index 0. Tasks are appended and the list is
	 * not cleared, so reading twice doubles it.
	 */
	public void setConfiguration(Element elem) {
		if (getInfo() != null) {
			List list = XMLUtil.getChildsElementsByTagName(elem, "WidgetsViewTask");
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					Element e = (Element) list.get(i);
					setTaskConfiguration(e, i);
				}
			} else {
				setTaskConfiguration(elem, 0);
			}
		}
	}

	private void setTaskConfiguration(Element elem, int index) {
		WidgetsViewTask task = new WidgetsViewTask(getInfo(), index);
		task.setConfiguration(elem);
		addWidgetsViewTask(task);
	}

	public Element getConfiguration(Document doc) {
		if (info == null) {
			return null;
		}

		Element elem = doc.createElement(WIDGETS_VIEW_TASKS_ELE);

		// Tasks are written in list order, so reading the output back gives the same indexes.
		if (widgetsViewTasksList != null) {
			for (int i = 0; i < widgetsViewTasksList.size(); i++) {
				WidgetsViewTask task = widgetsViewTasksList.get(i);
				Element e = task.getConfiguration(doc);
				elem.appendChild(e);
			}
		}

		return elem;
	}

	public boolean isScheduled() {
		if (widgetsViewTasksList != null) {
			for (int i = 0; i < widgetsViewTasksList.size(); i++) {
				if (widgetsViewTasksList.get(i).isScheduled()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns null rather than an empty list when no task is scheduled. Otherwise it holds one
	 * operation per scheduled task, in list order.
	 */
	public List<XpoScheduledOperation> getSchedOps() {
		List<XpoScheduledOperation> schedOps = null;

		if (widgetsViewTasksList != null) {
			for (int i = 0; i < widgetsViewTasksList.size(); i++) {
				WidgetsViewTask task = widgetsViewTasksList.get(i);
				if (task.isScheduled()) {
					if (schedOps == null) {
						schedOps = new ArrayList<XpoScheduledOperation>();
					}
					schedOps.add(task.getSchedOp());
				}
			}
		}

		return schedOps;
	}

	/**
	 * exportSettings holds each task's JSON, skipping tasks that return null. exportScheduler
	 * comes from a new JobBuilder and does not depend on this object's tasks.
	 */
	public JSONObject toJsonObject() {
		JSONObject jsonObj = new JSONObject();

		if (widgetsViewTasksList != null) {
			JSONArray tasksJsonArr = new JSONArray();

			for (int i = 0; i < widgetsViewTasksList.size(); i++) {
				JSONObject taskJsonObj = widgetsViewTasksList.get(i).toJsonObject();
				
				if (taskJsonObj != null) {
					tasksJsonArr.add(taskJsonObj);
				}
			}

			jsonObj.put("exportSettings", tasksJsonArr);
		}

		JobBuilder jobBuilder = new JobBuilder();
		JSONObject schedJsonObj = jobBuilder.toJsonObject();
		
		if (schedJsonObj != null) {
			jsonObj.put("exportScheduler", schedJsonObj);
		}

		return jsonObj;
	}

	public WidgetsViewInfo getInfo() {
		return info;
	}

	public void setInfo(WidgetsViewInfo info) {
		this.info = info;
	}

	public List<WidgetsViewTask> getWidgetsViewTasksList() {
		return widgetsViewTasksList;
	}

	/**
	 * Bad indexes give null instead of an exception: with two tasks, index 2 or -1 returns null.
	 */
	public WidgetsViewTask getWidgetsViewTaskByIndex(int index) {
		if (widgetsViewTasksList == null || widgetsViewTasksList.size() <= 0
				|| index < 0 || index >= widgetsViewTasksList.size()) {
			return null;
		}
		return widgetsViewTasksList.get(index);
	}

	/**
	 * The given list is stored as is, so later changes by the caller show up here; a null list is
	 * recreated by the next add.
	 */
	public void setWidgetsViewTasksList(List<WidgetsViewTask> widgetsViewTasksList) {
		this.widgetsViewTasksList = widgetsViewTasksList;
	}

	/**
	 * Overwrites the task's own info with this collection's info, so every added task shares the
	 * same view settings.
	 */
	public void addWidgetsViewTask(WidgetsViewTask task) {
		if (widgetsViewTasksList == null) {
			widgetsViewTasksList = new ArrayList<WidgetsViewTask>();
		}
		task.setInfo(getInfo());
		widgetsViewTasksList.add(task);
	}
}
