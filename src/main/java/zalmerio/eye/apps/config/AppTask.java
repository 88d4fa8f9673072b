/*
 * Holds one app's export-task settings (email attachments, PDF/CSV/Excel file export, offline
 * flag, time frame, schedule, follow-up tasks and the chosen dashboards) and moves them between
 * three forms. setConfiguration and setBasicConfiguration read an XML element into the fields,
 * getConfiguration writes the same fields back as an AppTask element, and toJsonObject renders
 * them as JSON through the job builders and getExportOptionsJson. The AppConfig and index must be
 * set before parsing, because each parsed schedule job is stamped with the config id and this
 * index, and setConfiguration and getConfiguration do nothing without a config.
 */
package zalmerio.eye.apps.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.JobBuilder;
import zalmerio.eye.scheduler.ui.MultiJobBuilder;
import zalmerio.eye.site.widgets.view.ExportAppJob;
import zalmerio.eye.site.widgets.view.ExportAppJobBuilder;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Mutable settings holder for one task of an app; the same instance is filled from XML, edited
 * through setters and written back out.
 */
public class AppTask {
	
	/**
	 * Element and attribute names used both when reading and when writing XML, so changing one
	 * changes the stored format on both sides.
	 */
	public static final String APP_TASK_ELE = "AppTask";
	public static final String SCHEDULERS_TAG = "Schedulers";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "desc";
	public static final String ATTACH_PDF_TO_EMAIL_ATT = "attachPDFToEmail";
	public static final String ATTACH_CSV_TO_EMAIL_ATT = "attachCSVToEmail";
	public static final String ATTACH_EXCEL_TO_EMAIL_ATT = "attachExcelToEmail";
	public static final String EXPORT_TO_PDF_ATT = "exportToPDF";
	public static final String EXPORT_TO_PDF_PATH_ATT = "exportToPdfPath";
	public static final String EXPORT_TO_PDF_DELETION_INTERVAL_ATT = "exportToPDFDeletionInterval";
	public static final String EXPORT_TO_PDF_DELETION_INTERVAL_UNIT_ATT = "exportToPDFDeletionIntervalUnit";
	public static final String EXPORT_TO_CSV_ATT = "exportToCSV";
	public static final String EXPORT_TO_CSV_PATH_ATT = "exportToCsvPath";
	public static final String EXPORT_TO_CSV_DELETION_INTERVAL_ATT = "exportToCSVDeletionInterval";
	public static final String EXPORT_TO_CSV_DELETION_INTERVAL_UNIT_ATT = "exportToCSVDeletionIntervalUnit";
	public static final String EXPORT_TO_EXCEL_ATT = "exportToExcel";
	public static final String EXPORT_TO_EXCEL_PATH_ATT = "exportToExcelPath";
	public static final String EXPORT_TO_EXCEL_DELETION_INTERVAL_ATT = "exportToExcelDeletionInterval";
	public static final String EXPORT_TO_EXCEL_DELETION_INTERVAL_UNIT_ATT = "exportToExcelDeletionIntervalUnit";
	public static final String OFFLINE_ATT = "offline";
	public static final String TIME_FRAME_ATT = "timeFrame";
	public static final String DASHBOARDS_TAG = "Dashboards";	
	public static final String DASHBOARD_TAG = "Dashboard";	
	public static final String DASHBOARD_IT_ATT = "id";
	
	
	protected static final Logger log = Logger.getLogger(AppTask.class);
	
	
	protected String name;
	protected String desc;
	
	/**
	 * PDF attachment defaults to true while CSV and Excel default to false; setBasicConfiguration
	 * uses the same defaults for missing attributes.
	 */
	protected boolean attachPDFToEmail = true;
	
	protected boolean attachCSVToEmail = false;
	
	protected boolean attachExcelToEmail = false;
	
	
	protected boolean exportToPDF = false;
	protected String exportToPdfPath  = null;
	/**
	 * An empty interval and a unit of -1 are the "not set" values that parsing also falls back to;
	 * getExportOptionsJson passes them through unchanged.
	 */
	protected String exportToPDFDeletionInterval = "";
	protected int exportToPDFDeletionIntervalUnit = -1;
	
	
	protected boolean exportToCSV = false;
	protected String exportToCsvPath  = null;
	protected String exportToCSVDeletionInterval = "";
	protected int exportToCSVDeletionIntervalUnit = -1;
	
	
	
	protected boolean exportToExcel = false;
	protected String exportToExcelPath  = null;
	protected String exportToExcelDeletionInterval = "";
	protected int exportToExcelDeletionIntervalUnit = -1;
	
	
	
	protected boolean offline = false;
	
	/**
	 * Null means the task is not scheduled (see isScheduled); with two or more ScheduleOp elements
	 * this holds a MultiScheduledOperation wrapping them.
	 */
	protected XpoScheduledOperation schedOp = null;
	
	/**
	 * Raw list whose elements are cast to XpoTask when written; only the first element is checked
	 * for a MailTask when building the email options.
	 */
	protected List tasks = new ArrayList();
	
	protected String timeFrame = null;
	
	/**
	 * Null means no dashboard selection was stored, which getExportOptionsJson reports as
	 * exportAllDashboards; otherwise it holds the selected dashboard ids.
	 */
	protected HashSet<String> dashboards = null;
	
	
	protected AppConfig config = null;
	
	/**
	 * Copied into every ExportAppJob created while parsing schedules, so it must be set before
	 * setConfiguration runs.
	 */
	protected int index = 0;
	
	/**
	 * Leaves config null, so setConfiguration ignores its input and getConfiguration returns null
	 * until setConfig is called.
	 */
	public AppTask() {
		
	}
	
	
	/**
	 * Sets config and index first, which setScheduleConfiguration needs when it stamps each job.
	 */
	public AppTask(AppConfig config, int index) {
		setConfig(config);
		setIndex(index);
	}
	
	/**
	 * Parses only when an AppConfig is attached; without one the element is silently ignored.
	 */
	public void setConfiguration(Element elem) {
		if(getConfig() != null) {
			setBasicConfiguration(elem);
		}
	}
	
	/**
	 * Overwrites every field from the element, so a missing attribute resets that field to its
	 * default instead of keeping an earlier value, then rebuilds schedule, tasks and dashboards in
	 * that order.
	 */
	public void setBasicConfiguration(Element elem) {
		setName(XMLUtil.getAttribute(elem,NAME_ATT, null));
		setDesc(XMLUtil.getAttribute(elem,DESC_ATT, null));
		setAttachPDFToEmail(XMLUtil.getAttribute(elem,ATTACH_PDF_TO_EMAIL_ATT, true));
		setAttachCSVToEmail(XMLUtil.getAttribute(elem,ATTACH_CSV_TO_EMAIL_ATT, false));
		setAttachExcelToEmail(XMLUtil.getAttribute(elem,ATTACH_EXCEL_TO_EMAIL_ATT, false));
		setExportToPDF(XMLUtil.getAttribute(elem,EXPORT_TO_PDF_ATT, false));	
		
		setExportToPdfPath(XMLUtil.getAttribute(elem, EXPORT_TO_PDF_PATH_ATT, null));
		setExportToPDFDeletionInterval(XMLUtil.getAttribute(elem, EXPORT_TO_PDF_DELETION_INTERVAL_ATT, ""));
		setExportToPDFDeletionIntervalUnit(XMLUtil.getAttribute(elem, EXPORT_TO_PDF_DELETION_INTERVAL_UNIT_ATT, -1));
		
		setExportToCSV(XMLUtil.getAttribute(elem,EXPORT_TO_CSV_ATT, false));
		setExportToCsvPath(XMLUtil.getAttribute(elem, EXPORT_TO_CSV_PATH_ATT, null));
		setExportToCSVDeletionInterval(XMLUtil.getAttribute(elem, EXPORT_TO_CSV_DELETION_INTERVAL_ATT, ""));
		setExportToCSVDeletionIntervalUnit(XMLUtil.getAttribute(elem, EXPORT_TO_CSV_DELETION_INTERVAL_UNIT_ATT, -1));
		
		setExportToExcel(XMLUtil.getAttribute(elem,EXPORT_TO_EXCEL_ATT, false));
		setExportToExcelPath(XMLUtil.getAttribute(elem, EXPORT_TO_EXCEL_PATH_ATT, null));
		setExportToExcelDeletionInterval(XMLUtil.getAttribute(elem, EXPORT_TO_EXCEL_DELETION_INTERVAL_ATT, ""));
		setExportToExcelDeletionIntervalUnit(XMLUtil.getAttribute(elem, EXPORT_TO_EXCEL_DELETION_INTERVAL_UNIT_ATT, -1));
		
		setOffline(XMLUtil.getAttribute(elem,OFFLINE_ATT, false));
		setTimeFrame(XMLUtil.getAttribute(elem,TIME_FRAME_ATT, null));
		setScheduleConfiguration(elem);
		setTasksConfiguration(elem);
		
		// Dashboards stays null when the Dashboards element is absent or has no Dashboard
		// children; Dashboard children without an id are skipped, so two children with ids "a" and
		// "a" plus one without an id give the set {"a"}.
		Element dashboardsElem = XMLUtil.getElementByTagName(elem, DASHBOARDS_TAG);
		HashSet<String> dashboards = null;
		if(dashboardsElem != null) {
			List<Element> list = XMLUtil.getChildsElementsByTagName(dashboardsElem, DASHBOARD_TAG);
			if(list != null && list.size() > 0) {
				dashboards = new HashSet<String>();
				for(int i = 0; i < list.size(); i++) {
					Element e = list.get(i);
					String dashboardId = XMLUtil.getAttribute(e,DASHBOARD_IT_ATT, null);
					if(dashboardId != null) {
						dashboards.add(dashboardId);
					}
				}
			}
		}
		setDashboards(dashboards);
	}
	
	/**
	 * Accepts ScheduleOp elements either inside a Schedulers wrapper or directly under the task
	 * element, matching the two layouts updateSchedulerConfiguration writes; each op's job is cast
	 * to ExportAppJob and stamped with the config id and this index.
	 */
	protected void setScheduleConfiguration(Element elem) {
		Element schedulersElem = XMLUtil.getFirstElementByTagName(elem, SCHEDULERS_TAG);
		List list = null;
		if(schedulersElem != null) {
			list = XMLUtil.getChildsElementsByTagName(schedulersElem, "ScheduleOp");
		}
		else {
			list = XMLUtil.getChildsElementsByTagName(elem, "ScheduleOp");
		}
		Element schedElem = null;
		List schedOps = new LinkedList();
		if (list != null) {			
			for(int i = 0; i < list.size(); i++) {
				schedElem = (Element) list.get(i);
				if (schedElem != null) {
					XpoScheduledOperation xpo = new XpoScheduledOperation();
					xpo.setConfiguration(schedElem);
					ExportAppJob job = (ExportAppJob) xpo.getDetails().getXpoJob();
					job.setAppId(getConfig().getId());
					job.setIndex(index);
					schedOps.add(xpo);
				}
			}			
		}
		
		// No ops clears the schedule, one op is stored as is, and two or more are wrapped, so
		// isScheduled and the JSON builders see one object in every case.
		if(schedOps.size() == 0) {
			setSchedOp(null);
		}
		else if(schedOps.size() == 1) {
			setSchedOp((XpoScheduledOperation) schedOps.get(0));
		}
		else {
			MultiScheduledOperation multi = new MultiScheduledOperation();
			// The wrapper is configured from schedElem, which after the loop refers to the last
			// ScheduleOp element read.
			multi.setConfiguration(schedElem);
			multi.setSchedOps(schedOps);
			setSchedOp(multi);
		}
	}
	
	/**
	 * Replaces the task list on each call; an xpoTask with a non-empty id is first looked up as a
	 * shared task through XpoTaskManager, and only when that lookup yields nothing is a new
	 * instance built from the element by Configurator and configured.
	 */
	protected void setTasksConfiguration(Element elem) {
		tasks = new ArrayList();
		List list = XMLUtil.getChildsElementsByTagName(elem, "xpoTask");
		if(list != null) {
			for(int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				try {
					String id = XMLUtil.getAttribute(e, "id", null);
					XpoTask task = null;
					if(id != null && id.length() > 0) {
						task = XpoTaskManager.getInstance().getXpoTaskById(id);
					}
					if(task == null) {
						task = (XpoTask)Configurator.createInstance(e);
						if(task != null) {
							task.setConfiguration(e);
						}
					}
					if(task != null) {
						tasks.add(task);
					}
				} catch (Exception e1) {
					log.error("Failed to load task in dashboard " + config.getName() +  " ,id = " + config.getId(), e1);
				}
			}
		}
	}
	
	/**
	 * Returns null without a config; otherwise writes attributes, then schedule elements, then
	 * task elements, then the Dashboards list, mirroring what setBasicConfiguration reads.
	 */
	public Element getConfiguration(Document doc) {
		if(config == null) {
			return null;
		}
		
		Element elem = doc.createElement(APP_TASK_ELE);
		// Name, description and paths are written only when non-null, so reading the element back
		// restores them as null through the null defaults.
		if(name != null) {
			elem.setAttribute(NAME_ATT, getName());
		}
		if(desc != null) {
			elem.setAttribute(DESC_ATT, getDesc());
		}
		// Boolean flags are always written, as "true" or "false".
		elem.setAttribute(ATTACH_PDF_TO_EMAIL_ATT, String.valueOf(isAttachPDFToEmail()));
		elem.setAttribute(ATTACH_CSV_TO_EMAIL_ATT, String.valueOf(isAttachCSVToEmail()));
		elem.setAttribute(ATTACH_EXCEL_TO_EMAIL_ATT, String.valueOf(isAttachExcelToEmail()));
		
		elem.setAttribute(EXPORT_TO_PDF_ATT, String.valueOf(isExportToPDF()));
		if(exportToPdfPath != null) {
			elem.setAttribute(EXPORT_TO_PDF_PATH_ATT, getExportToPdfPath());
		}
		// The parsed default for the interval is "" rather than null, so after parsing both
		// interval and unit are normally written, e.g. "" and "-1".
		if(getExportToPDFDeletionInterval() != null) {
			elem.setAttribute(EXPORT_TO_PDF_DELETION_INTERVAL_ATT, getExportToPDFDeletionInterval());
			elem.setAttribute(EXPORT_TO_PDF_DELETION_INTERVAL_UNIT_ATT, String.valueOf(getExportToPDFDeletionIntervalUnit()));
		}
		
		
		elem.setAttribute(EXPORT_TO_CSV_ATT, String.valueOf(isExportToCSV()));
		if(exportToCsvPath != null) {
			elem.setAttribute(EXPORT_TO_CSV_PATH_ATT, getExportToCsvPath());
		}
		if(getExportToCSVDeletionInterval() != null) {
			elem.setAttribute(EXPORT_TO_CSV_DELETION_INTERVAL_ATT, getExportToCSVDeletionInterval());
			elem.setAttribute(EXPORT_TO_CSV_DELETION_INTERVAL_UNIT_ATT, String.valueOf(getExportToCSVDeletionIntervalUnit()));
		}
		
		
		elem.setAttribute(EXPORT_TO_EXCEL_ATT, String.valueOf(isExportToExcel()));
		if(exportToExcelPath != null) {
			elem.setAttribute(EXPORT_TO_EXCEL_PATH_ATT, getExportToExcelPath());
		}
		if(getExportToExcelDeletionInterval() != null) {
			elem.setAttribute(EXPORT_TO_EXCEL_DELETION_INTERVAL_ATT, getExportToExcelDeletionInterval());
			elem.setAttribute(EXPORT_TO_EXCEL_DELETION_INTERVAL_UNIT_ATT, String.valueOf(getExportToExcelDeletionIntervalUnit()));
		}
		
		// Unlike the other booleans this reads the field directly instead of through its getter.
		elem.setAttribute(OFFLINE_ATT, String.valueOf(offline));
		if(getTimeFrame() != null) {
			elem.setAttribute(TIME_FRAME_ATT, getTimeFrame());
		}
		updateSchedulerConfiguration(doc, elem);
		updateTasksConfiguration(doc, elem);
		// Omitted when the set is null, so a reload leaves dashboards null again; child order
		// follows HashSet iteration and may differ between writes.
		HashSet<String> dashboards = getDashboards();
		if(dashboards != null) {
			Element dashboardsElem = doc.createElement(DASHBOARDS_TAG);
			Iterator<String> it = dashboards.iterator();			
			while (it.hasNext()) {
				String dashboardId = it.next();
				Element e = doc.createElement(DASHBOARD_TAG);
				e.setAttribute(DASHBOARD_IT_ATT, dashboardId);
				dashboardsElem.appendChild(e);
			}
			elem.appendChild(dashboardsElem);
		}
		return elem;
	}
	
	/**
	 * Re-stamps each job with the current config id before writing, then writes several ops inside
	 * a Schedulers element and a single op directly under elem, the two layouts
	 * setScheduleConfiguration accepts.
	 */
	public void updateSchedulerConfiguration(Document doc, Element elem) {
		if (schedOp != null) {
			if(schedOp instanceof MultiScheduledOperation) {
				Element schedulersElem = doc.createElement(SCHEDULERS_TAG);
				List schedOps = ((MultiScheduledOperation)schedOp).getSchedOps();
				// When the wrapper has no op list, no Schedulers element is appended at all.
				if(schedOps != null) {
					for(int i = 0; i < schedOps.size(); i++) {
						XpoScheduledOperation op = (XpoScheduledOperation) schedOps.get(i);
						ExportAppJob job = (ExportAppJob) op.getDetails().getXpoJob();
						job.setAppId(config.getId());
						Element e = op.getConfiguration(doc);
						if (e != null) {
							schedulersElem.appendChild(e);
						}
					}
					elem.appendChild(schedulersElem);
				}
			}
			else {
				ExportAppJob job = (ExportAppJob) schedOp.getDetails().getXpoJob();
				job.setAppId(config.getId());
				Element e = schedOp.getConfiguration(doc);
				if (e != null) {
					elem.appendChild(e);
				}
			}
		}
		
	}
	
	/**
	 * Writes every task in list order, including shared tasks that were looked up by id, as a full
	 * child element.
	 */
	public void updateTasksConfiguration(Document doc, Element elem) {
		if (tasks != null) {
			for (int i = 0; i < tasks.size(); i++) {
				XpoTask task = (XpoTask) tasks.get(i);
				Element e = task.getConfiguration(doc);
				
				elem.appendChild(e);
			}
		}
	}
	
	/**
	 * Always returns name and desc, using "" for null; without a schedule a plain JobBuilder
	 * supplies the scheduler JSON, otherwise a MultiJobBuilder or ExportAppJobBuilder is first
	 * filled from the op by updateFromOp.
	 */
	public JSONObject toJsonObject(ArrayList<WidgetsView> dashboardsList) {
		JSONObject jsonObj = new JSONObject();
		JobBuilder jobBuilder = new JobBuilder();
		jsonObj.put("name", name == null ? "" : name);
		jsonObj.put("desc", desc == null ? "" : desc);
		if (schedOp != null) {
			if(schedOp instanceof MultiScheduledOperation) {
				List schedOps = ((MultiScheduledOperation)schedOp).getSchedOps();
				jobBuilder = new MultiJobBuilder(schedOps);
			}
			else {
				jobBuilder = new ExportAppJobBuilder(schedOp);
			}
			jobBuilder.updateFromOp();
		}
		JSONObject schedJsonObj = jobBuilder.toJsonObject();
		if (schedJsonObj != null) {
			jsonObj.put("exportScheduler", schedJsonObj);
		}
		
		JSONObject exportOptionsJsonObj = getExportOptionsJson(dashboardsList);
		if(exportOptionsJsonObj != null) {
			jsonObj.put("exportOptions", exportOptionsJsonObj);
		}
		
		// The timeFrame key is always present; a null time frame is treated as the key "default",
		// and the state entry is left out when DateUtil returns null for the key.
		JSONObject timeFrameStateObj = new JSONObject();
		String timeFrame = getTimeFrame();
		if(timeFrame == null) {
			timeFrame = "default";
		}
		if(timeFrame != null) {
			JSONObject timeFrameObj = DateUtil.getTimeFrameKeyAsJson(timeFrame);
			if(timeFrameObj != null) {
				timeFrameStateObj.put("state", timeFrameObj);
			}
		}
		jsonObj.put("timeFrame", timeFrameStateObj);

		return jsonObj;
	}
	
	/**
	 * Derives form values from the stored settings rather than copying them, e.g. email export is
	 * on only when the first task is a MailTask with a non-empty recipient, and custom values are
	 * reported next to marker strings that select them.
	 */
	protected JSONObject getExportOptionsJson(ArrayList<WidgetsView> dashboardsList) {
		JSONObject exportOptionsJsonObj = new JSONObject();
		MailTask mailTask = null;
		// Only the first task is examined; a MailTask in any later position does not affect the
		// email options.
		if (tasks != null && tasks.size() > 0) {
			XpoTask task = (XpoTask) tasks.get(0);
			if (task instanceof MailTask) {
				mailTask = (MailTask) task;
			}
		}

		String systemFrom = "systemAddress";
		String customFrom = "";
		String mailFrom = systemFrom;
		String mailTo = "";
		String mailSubject = "";
		String appNameSubject = "ZalmeRio Center App: [APP_NAME]";
		String appNameWithExportSubject = "[APP_NAME] ([EXPORTED_TIME])";
		String customSubject = "CUSTOM";
		boolean isDefaultMailSubject = false;

		String subject = appNameSubject;

		// A sender other than the "systemAddress" marker is moved to customFrom and mailFrom
		// becomes "CUSTOM"; e.g. fromId "x" gives customFrom "x" and mailFrom "CUSTOM".
		if (mailTask != null) {
			mailFrom = mailTask.getFromId();
			if (mailFrom != null && !mailFrom.equals(systemFrom)) {
				customFrom = mailFrom;
				mailFrom = customSubject;
			}

			mailTo = mailTask.getToId();
			mailSubject = mailTask.getSubject();
			
			subject = mailTask.getSubject(); 
			// A stored subject equal to "[APP_NAME] ([EXPORTED_TIME])" is shown as the default
			// "ZalmeRio Center App: [APP_NAME]" subject.
			if(subject != null && subject.equals(appNameWithExportSubject)) {
				mailSubject = appNameSubject;
				subject = appNameSubject;
			}
		}

		
		// A missing or empty subject, or no MailTask at all, falls back to the default subject, so
		// mailSubject is non-null for the equals check below.
		if (mailSubject == null || mailSubject.length() == 0) {
			mailSubject = appNameSubject;
			subject = appNameSubject;
		}

		if (mailSubject.equals(appNameSubject)) {
			isDefaultMailSubject = true;
		}


		// Null, not an empty set, is what marks "export all dashboards".
		boolean exportAllDashboards = dashboards == null;
		
		// dashboards
		JSONArray dashboardsArr = new JSONArray();
		// Lists every dashboard passed in with an export flag that is true only when its id is in
		// the stored set; with a null set every flag is false and exportAllDashboards carries the
		// choice.
		if (dashboardsList != null && dashboardsList.size() > 0) {			
			for (int i = 0; i < dashboardsList.size(); i++) {
				WidgetsView view = dashboardsList.get(i);
				String id = view.getId();
				String name = view.getName();
				JSONObject dashboardObj = new JSONObject();
				dashboardObj.put("id", id);
				dashboardObj.put("name", name);
				boolean export = dashboards != null && dashboards.contains(id);
				dashboardObj.put("export", export);
				dashboardsArr.add(dashboardObj);
			}
		}
		
		// Email export is not a stored flag; it is true whenever the MailTask has a non-empty
		// recipient.
		boolean isExportToEmail = mailTo != null && mailTo.length() > 0;
		boolean attachPDFToEmail = isAttachPDFToEmail();
		boolean attachCSVToEmail = isAttachCSVToEmail();
		boolean attachExcelToEmail = isAttachExcelToEmail();
		
		
		boolean isExportToPDF = isExportToPDF();
		boolean isExportToCSV = isExportToCSV();
		boolean isExportToExcel = isExportToExcel();		
		
		// FOR PDF/CSV/Excel

		String appName = config.getName();
		
		// Names longer than 25 characters are cut to 25 and get "..." appended, so a 30-character
		// name becomes 28 characters.
		final int maxDashboardNameLength = 25;
		if (appName != null && appName.length() > maxDashboardNameLength) {
			appName = appName.substring(0, maxDashboardNameLength);
			appName = appName + "...";
		}
		
		
		// The PDF default path is built from the truncated name after
		// replaceSpecialCharectersFromId.
		String appNameForExportPath = ZalmerioUtil.replaceSpecialCharectersFromId(appName);
		String exportToPDFPathDefault = AppConfig.getExportPathDefault(appNameForExportPath);
		String exportToPDFPathCustom = getExportToPdfPath();
		boolean isexportToPDFPathCustom = false;
		// A null path or the "[APPS_EXPORT_PATH_DEFAULT]" marker both mean the default path and
		// are shown as an empty custom path; any other value marks the path as custom.
		if (exportToPDFPathCustom == null) {
			exportToPDFPathCustom = "";
		} else if (exportToPDFPathCustom.equals("[APPS_EXPORT_PATH_DEFAULT]")) {
			exportToPDFPathCustom = "";
		} else {
			isexportToPDFPathCustom = true;
		}
		
		String exportToPDFDeletionInterval = getExportToPDFDeletionInterval();
		String exportToPDFDeletionIntervalUnit = String.valueOf(getExportToPDFDeletionIntervalUnit());		
		// Fallback interval and unit come from properties, defaulting to "1" and 7.
		String defaultEexportToPDFDeletionInterval = Configuration.getInstance().getPropertiesManager().getProperty("widgets.pdf.defaultEexportToPDFDeletionInterval", "1") ;
		int defaultEexportToPDFDeletionIntervalUnit = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widgets.pdf.defaultEexportToPDFDeletionIntervalUnit", 7) ;
		
		String defaultEexportToPDFDeletionIntervalUnitStr = "";
		// Unit codes 5 to 8 map to days, weeks, months and years; any other code leaves the word
		// empty, so with the defaults 1 and 7 the text is "1 months".
		if(defaultEexportToPDFDeletionIntervalUnit == 5) {
			defaultEexportToPDFDeletionIntervalUnitStr = "days";
		}
		else if(defaultEexportToPDFDeletionIntervalUnit == 6) {
			defaultEexportToPDFDeletionIntervalUnitStr = "weeks";
		}
		else if(defaultEexportToPDFDeletionIntervalUnit == 7) {
			defaultEexportToPDFDeletionIntervalUnitStr = "months";
		}
		else if(defaultEexportToPDFDeletionIntervalUnit == 8) {
			defaultEexportToPDFDeletionIntervalUnitStr = "years";
		}
		
		
		String defaultEexportToPDFDeletionIntervalStr = defaultEexportToPDFDeletionInterval + " " + defaultEexportToPDFDeletionIntervalUnitStr;
		
		
		
		
		
		// The CSV default path is built from the truncated app name as is.
		String exportToCSVPathDefault = AppConfig.getExportPathDefault(appName);
		String exportToCSVPathCustom = getExportToCsvPath();
		boolean isexportToCSVPathCustom = false;
		// Same null or marker rule as for the PDF path.
		if (exportToCSVPathCustom == null) {
			exportToCSVPathCustom = "";
		} else if (exportToCSVPathCustom.equals("[APPS_EXPORT_PATH_DEFAULT]")) {
			exportToCSVPathCustom = "";
		} else {
			isexportToCSVPathCustom = true;
		}
		
		String exportToCSVDeletionInterval = getExportToCSVDeletionInterval();
		String exportToCSVDeletionIntervalUnit = String.valueOf(getExportToCSVDeletionIntervalUnit());		
		// Same fallback scheme as PDF, read from the CSV property keys.
		String defaultEexportToCSVDeletionInterval = Configuration.getInstance().getPropertiesManager().getProperty("widgets.csv.defaultEexportToCSVDeletionInterval", "1") ;
		int defaultEexportToCSVDeletionIntervalUnit = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widgets.csv.defaultEexportToCSVDeletionIntervalUnit", 7) ;
		
		String defaultEexportToCSVDeletionIntervalUnitStr = "";
		// Same unit code mapping as for PDF.
		if(defaultEexportToCSVDeletionIntervalUnit == 5) {
			defaultEexportToCSVDeletionIntervalUnitStr = "days";
		}
		else if(defaultEexportToCSVDeletionIntervalUnit == 6) {
			defaultEexportToCSVDeletionIntervalUnitStr = "weeks";
		}
		else if(defaultEexportToCSVDeletionIntervalUnit == 7) {
			defaultEexportToCSVDeletionIntervalUnitStr = "months";
		}
		else if(defaultEexportToCSVDeletionIntervalUnit == 8) {
			defaultEexportToCSVDeletionIntervalUnitStr = "years";
		}
		
		
		String defaultEexportToCSVDeletionIntervalStr = defaultEexportToCSVDeletionInterval + " " + defaultEexportToCSVDeletionIntervalUnitStr;
		
		
		
		
		
		
		
		// The Excel default path is built from the truncated app name as is.
		String exportToExcelPathDefault = AppConfig.getExportPathDefault(appName);
		String exportToExcelPathCustom = getExportToExcelPath();
		boolean isexportToExcelPathCustom = false;
		// Same null or marker rule as for the PDF path.
		if (exportToExcelPathCustom == null) {
			exportToExcelPathCustom = "";
		} else if (exportToExcelPathCustom.equals("[APPS_EXPORT_PATH_DEFAULT]")) {
			exportToExcelPathCustom = "";
		} else {
			isexportToExcelPathCustom = true;
		}
		
		String exportToExcelDeletionInterval = getExportToExcelDeletionInterval();
		String exportToExcelDeletionIntervalUnit = String.valueOf(getExportToExcelDeletionIntervalUnit());		
		// Same fallback scheme as PDF, read from the Excel property keys.
		String defaultEexportToExcelDeletionInterval = Configuration.getInstance().getPropertiesManager().getProperty("widgets.excel.defaultEexportToExcelDeletionInterval", "1") ;
		int defaultEexportToExcelDeletionIntervalUnit = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widgets.excel.defaultEexportToExcelDeletionIntervalUnit", 7) ;
		
		String defaultEexportToExcelDeletionIntervalUnitStr = "";
		// Same unit code mapping as for PDF.
		if(defaultEexportToExcelDeletionIntervalUnit == 5) {
			defaultEexportToExcelDeletionIntervalUnitStr = "days";
		}
		else if(defaultEexportToExcelDeletionIntervalUnit == 6) {
			defaultEexportToExcelDeletionIntervalUnitStr = "weeks";
		}
		else if(defaultEexportToExcelDeletionIntervalUnit == 7) {
			defaultEexportToExcelDeletionIntervalUnitStr = "months";
		}
		else if(defaultEexportToExcelDeletionIntervalUnit == 8) {
			defaultEexportToExcelDeletionIntervalUnitStr = "years";
		}
		
		
		String defaultEexportToExcelDeletionIntervalStr = defaultEexportToExcelDeletionInterval + " " + defaultEexportToExcelDeletionIntervalUnitStr;




		// Every option is put into the result object; only subjectCustom depends on a condition.
		exportOptionsJsonObj.put("dashboardsToExport", dashboardsArr);
		exportOptionsJsonObj.put("exportAllDashboards", exportAllDashboards);
		
		exportOptionsJsonObj.put("exportToEmail", isExportToEmail);
		exportOptionsJsonObj.put("systemFrom", systemFrom);
		exportOptionsJsonObj.put("customFrom", customFrom);
		exportOptionsJsonObj.put("mailFrom", mailFrom);
		exportOptionsJsonObj.put("mailTo", mailTo);
		exportOptionsJsonObj.put("mailSubjectDefaultName", appNameSubject);
		exportOptionsJsonObj.put("mailSubjectCustom", customSubject);
		// For a non-default subject mailSubject holds the "CUSTOM" marker and the actual text goes
		// to subjectCustom; for the default subject subjectCustom is left out.
		if (!isDefaultMailSubject) {
			exportOptionsJsonObj.put("mailSubject", customSubject);
			exportOptionsJsonObj.put("subjectCustom", mailSubject);
		} else {
			exportOptionsJsonObj.put("mailSubject", mailSubject);
		}
		
		exportOptionsJsonObj.put("attachPDFToEmail", attachPDFToEmail);
		exportOptionsJsonObj.put("attachCSVToEmail", attachCSVToEmail);
		exportOptionsJsonObj.put("attachExcelToEmail", attachExcelToEmail);

		

		// File export is reported as on when any of the three formats is enabled.
		boolean exportToFile = isExportToPDF || isExportToCSV || isExportToExcel;
		exportOptionsJsonObj.put("exportToFile", exportToFile);
		
		exportOptionsJsonObj.put("exportToPDF", exportToPDF);
		exportOptionsJsonObj.put("exportToPDFPathDefault", exportToPDFPathDefault);
		
		
		exportOptionsJsonObj.put("exportToPDFPath", exportToPDFPathCustom);
		
		// A custom path is reported with the format's own custom type name, otherwise with the
		// default-path marker.
		String exportToPdfPathType = isexportToPDFPathCustom ? "exportToPDFPathCustom" : "[APPS_EXPORT_PATH_DEFAULT]";
		exportOptionsJsonObj.put("exportToPDFPathType", exportToPdfPathType);
		exportOptionsJsonObj.put("exportToPDFPathTypeDefault", "[APPS_EXPORT_PATH_DEFAULT]");
		
		// Stored interval and unit are passed as strings, so an unset unit appears as "-1" next to
		// the configured default text.
		exportOptionsJsonObj.put("exportToPDFDeletionInterval", exportToPDFDeletionInterval);
		exportOptionsJsonObj.put("exportToPDFDeletionIntervalUnit", exportToPDFDeletionIntervalUnit);
		exportOptionsJsonObj.put("defaultExportToPDFDeletionIntervalStr", defaultEexportToPDFDeletionIntervalStr);
		
		
		
		exportOptionsJsonObj.put("exportToCSV", exportToCSV);
		exportOptionsJsonObj.put("exportToCSVPathDefault", exportToCSVPathDefault);
		exportOptionsJsonObj.put("exportToCSVPath", exportToCSVPathCustom);
		
		String exportToCSVPathType = isexportToCSVPathCustom ? "exportToCSVPathCustom" : "[APPS_EXPORT_PATH_DEFAULT]";
		exportOptionsJsonObj.put("exportToCSVPathType", exportToCSVPathType);
		exportOptionsJsonObj.put("exportToCSVPathTypeDefault", "[APPS_EXPORT_PATH_DEFAULT]");
		
		exportOptionsJsonObj.put("exportToCSVDeletionInterval", exportToCSVDeletionInterval);
		exportOptionsJsonObj.put("exportToCSVDeletionIntervalUnit", exportToCSVDeletionIntervalUnit);
		exportOptionsJsonObj.put("defaultExportToCSVDeletionIntervalStr", defaultEexportToCSVDeletionIntervalStr);
		
		
		
		exportOptionsJsonObj.put("exportToExcel", exportToExcel);
		exportOptionsJsonObj.put("exportToExcelPathDefault", exportToExcelPathDefault);
		exportOptionsJsonObj.put("exportToExcelPath", exportToExcelPathCustom);
		
		String exportToExcelPathType = isexportToExcelPathCustom ? "exportToExcelPathCustom" : "[APPS_EXPORT_PATH_DEFAULT]";
		exportOptionsJsonObj.put("exportToExcelPathType", exportToExcelPathType);
		exportOptionsJsonObj.put("exportToExcelPathTypeDefault", "[APPS_EXPORT_PATH_DEFAULT]");
		exportOptionsJsonObj.put("exportToExcelDeletionInterval", exportToExcelDeletionInterval);
		exportOptionsJsonObj.put("exportToExcelDeletionIntervalUnit", exportToExcelDeletionIntervalUnit);
		exportOptionsJsonObj.put("defaultExportToExcelDeletionIntervalStr", defaultEexportToExcelDeletionIntervalStr);
		
		return exportOptionsJsonObj;
	}
	
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public boolean isAttachPDFToEmail() {
		return attachPDFToEmail;
	}

	public void setAttachPDFToEmail(boolean attachToEmail) {
		this.attachPDFToEmail = attachToEmail;
	}

	public boolean isExportToPDF() {
		return exportToPDF;
	}

	public void setExportToPDF(boolean exportToPDF) {
		this.exportToPDF = exportToPDF;
	}

	public String getExportToPdfPath() {
		return exportToPdfPath;
	}

	public void setExportToPdfPath(String exportToPdfPath) {
		this.exportToPdfPath = exportToPdfPath;
	}


	public String getExportToPDFDeletionInterval() {
		return exportToPDFDeletionInterval;
	}


	public void setExportToPDFDeletionInterval(String exportToPDFDeletionInterval) {
		this.exportToPDFDeletionInterval = exportToPDFDeletionInterval;
	}


	public int getExportToPDFDeletionIntervalUnit() {
		return exportToPDFDeletionIntervalUnit;
	}


	public void setExportToPDFDeletionIntervalUnit(int exportToPDFDeletionIntervalUnit) {
		this.exportToPDFDeletionIntervalUnit = exportToPDFDeletionIntervalUnit;
	}


	public boolean isExportToCSV() {
		return exportToCSV;
	}


	public void setExportToCSV(boolean exportToCSV) {
		this.exportToCSV = exportToCSV;
	}


	public String getExportToCsvPath() {
		return exportToCsvPath;
	}


	public void setExportToCsvPath(String exportToCsvPath) {
		this.exportToCsvPath = exportToCsvPath;
	}


	public String getExportToCSVDeletionInterval() {
		return exportToCSVDeletionInterval;
	}


	public void setExportToCSVDeletionInterval(String exportToCSVDeletionInterval) {
		this.exportToCSVDeletionInterval = exportToCSVDeletionInterval;
	}


	public int getExportToCSVDeletionIntervalUnit() {
		return exportToCSVDeletionIntervalUnit;
	}


	public void setExportToCSVDeletionIntervalUnit(int exportToCSVDeletionIntervalUnit) {
		this.exportToCSVDeletionIntervalUnit = exportToCSVDeletionIntervalUnit;
	}


	public boolean isExportToExcel() {
		return exportToExcel;
	}


	public void setExportToExcel(boolean exportToExcel) {
		this.exportToExcel = exportToExcel;
	}


	public String getExportToExcelPath() {
		return exportToExcelPath;
	}


	public void setExportToExcelPath(String exportToExcelPath) {
		this.exportToExcelPath = exportToExcelPath;
	}


	public String getExportToExcelDeletionInterval() {
		return exportToExcelDeletionInterval;
	}


	public void setExportToExcelDeletionInterval(String exportToExcelDeletionInterval) {
		this.exportToExcelDeletionInterval = exportToExcelDeletionInterval;
	}


	public int getExportToExcelDeletionIntervalUnit() {
		return exportToExcelDeletionIntervalUnit;
	}


	public void setExportToExcelDeletionIntervalUnit(int exportToExcelDeletionIntervalUnit) {
		this.exportToExcelDeletionIntervalUnit = exportToExcelDeletionIntervalUnit;
	}


	public boolean isOffline() {
		return offline;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	/**
	 * True exactly when a schedule op is set, whether single or a MultiScheduledOperation.
	 */
	public boolean isScheduled() {
		return schedOp != null;
	}

	public XpoScheduledOperation getSchedOp() {
		return schedOp;
	}

	public void setSchedOp(XpoScheduledOperation schedOp) {
		this.schedOp = schedOp;
	}

	public String getTimeFrame() {
		return timeFrame;
	}

	public void setTimeFrame(String timeFrame) {
		this.timeFrame = timeFrame;
	}

	public List getTasks() {
		return tasks;
	}

	/**
	 * Elements must be XpoTask instances, since updateTasksConfiguration and getExportOptionsJson
	 * cast them.
	 */
	public void setTasks(List tasks) {
		this.tasks = tasks;
	}

	public boolean isAttachCSVToEmail() {
		return attachCSVToEmail;
	}

	public void setAttachCSVToEmail(boolean attachCSVToEmail) {
		this.attachCSVToEmail = attachCSVToEmail;
	}

	public boolean isAttachExcelToEmail() {
		return attachExcelToEmail;
	}

	public void setAttachExcelToEmail(boolean attachExcelToEmail) {
		this.attachExcelToEmail = attachExcelToEmail;
	}

	public HashSet<String> getDashboards() {
		return dashboards;
	}

	/**
	 * Passing null selects all dashboards; an empty set selects none.
	 */
	public void setDashboards(HashSet<String> dashboards) {
		this.dashboards = dashboards;
	}

	public AppConfig getConfig() {
		return config;
	}

	public void setConfig(AppConfig config) {
		this.config = config;
	}

	
	public int getIndex() {
		return index;
	}

	
	/**
	 * Only jobs parsed after this call receive the new index; jobs already built keep the value
	 * they were stamped with.
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	
}
