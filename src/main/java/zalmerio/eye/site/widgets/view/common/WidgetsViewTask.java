/*
 * Holds one scheduled export setup of a widgets view: which of PDF, CSV and Excel are exported and
 * where, how long exported files are kept, what is attached to mail, a time frame, a schedule,
 * follow-up tasks and JSON inputs. setConfiguration and setBasicConfiguration read these from an
 * XML element, and getConfiguration writes them back under a WidgetsViewTask element using the
 * same attribute and tag names, so the two form a round trip. Reading needs info and index set
 * first, because every export job found in the schedule is stamped with the view id and this
 * task's index. toJsonObject builds a JSON view of the task from the schedule, the first task when
 * it is a mail task, the SMTP configuration, property defaults and the owning app's name.
 */
package zalmerio.eye.site.widgets.view.common;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import zalmerio.config.Configuration;
import zalmerio.config.MailConfig;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.JobBuilder;
import zalmerio.eye.scheduler.ui.MultiJobBuilder;
import zalmerio.eye.site.widgets.view.ExportWidgetsViewJob;
import zalmerio.eye.site.widgets.view.ExportWidgetsViewJobBuilder;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Plain state holder with XML and JSON conversions; it keeps no lock, and the lists it exposes are
 * the live fields.
 */
public class WidgetsViewTask {
	/**
	 * Element and attribute names shared by setBasicConfiguration and getConfiguration; changing
	 * one changes the stored XML format in both directions.
	 */
	public static final String WIDGETS_VIEW_TASK_ELE = "WidgetsViewTask";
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
	public static final String INPUTS_TAG = "Inputs";
	public static final String INPUT_TAG = "Input";

	protected static final Logger log = Logger.getLogger(WidgetsViewTask.class);
	protected String name, desc;
	
	/**
	 * These defaults match the fallbacks passed to XMLUtil.getAttribute in setBasicConfiguration,
	 * so a new task and one read from an element lacking the attributes agree; PDF attachment is
	 * the only flag on by default.
	 */
	protected boolean attachPDFToEmail = true;
	protected boolean attachCSVToEmail = false;
	protected boolean attachExcelToEmail = false;
	protected boolean exportToPDF = false;
	protected String exportToPdfPath = null;
	/**
	 * The deletion interval is kept as text and its unit as an int code, with "" and -1 as the
	 * unset values; getExportOptionsJson passes both through as strings.
	 */
	protected String exportToPDFDeletionInterval = "";
	protected int exportToPDFDeletionIntervalUnit = -1;
	protected boolean exportToCSV = false;
	protected String exportToCsvPath = null;
	protected String exportToCSVDeletionInterval = "";
	protected int exportToCSVDeletionIntervalUnit = -1;
	protected boolean exportToExcel = false;
	protected String exportToExcelPath = null;
	protected String exportToExcelDeletionInterval = "";
	protected int exportToExcelDeletionIntervalUnit = -1;
	protected boolean offline = false;

	/**
	 * Null when unscheduled; otherwise a single operation, or a MultiScheduledOperation when the
	 * XML held several ScheduleOp elements, and in both cases the jobs are ExportWidgetsViewJob
	 * instances.
	 */
	protected XpoScheduledOperation schedOp = null;
	/**
	 * Raw list whose entries must be XpoTask, since every reader casts them; getExportOptionsJson
	 * takes mail settings only from the first entry.
	 */
	protected List tasks = new ArrayList();
	protected String timeFrame = null;
	/**
	 * One JSONObject per Input element, parsed from the element text and written back as CDATA.
	 */
	protected JSONArray inputsArr = new JSONArray();
	
	/**
	 * Owning view; its id is stamped on every export job, and its name appears in log messages and
	 * in the default export paths.
	 */
	protected WidgetsViewInfo info = null;
	/**
	 * Position of this task, copied onto each ExportWidgetsViewJob while the schedule is read.
	 */
	protected int index = 0;

	/**
	 * ctor
	 */
	public WidgetsViewTask() {
	}
	
	/**
	 * Sets info and index before any configuration is read, which setConfiguration and
	 * setScheduleConfiguration depend on.
	 */
	public WidgetsViewTask(WidgetsViewInfo info, int index) {
		setInfo(info);
		setIndex(index);
	}
	
	/**
	 * Does nothing while info is null, because reading the schedule dereferences the view id.
	 */
	public void setConfiguration(Element elem) {			
		if (getInfo() != null) {
			setBasicConfiguration(elem);		
		}	
	}
		
	/**
	 * sets basic configuration of task
	 * @param elem
	 */
	public void setBasicConfiguration(Element elem) {
		// Reads every attribute with the field defaults as fallbacks, then the schedule, task and
		// input children; each of those three steps replaces the previous value instead of
		// merging. An element that carries only a name gives all export flags off and PDF
		// attachment on.
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		setDesc(XMLUtil.getAttribute(elem, DESC_ATT, null));
		setAttachCSVToEmail(XMLUtil.getAttribute(elem, ATTACH_CSV_TO_EMAIL_ATT, false));
		setAttachPDFToEmail(XMLUtil.getAttribute(elem, ATTACH_PDF_TO_EMAIL_ATT, true));
		setAttachExcelToEmail(XMLUtil.getAttribute(elem, ATTACH_EXCEL_TO_EMAIL_ATT, false));
		setExportToPDF(XMLUtil.getAttribute(elem, EXPORT_TO_PDF_ATT, false));
		setExportToPdfPath(XMLUtil.getAttribute(elem, EXPORT_TO_PDF_PATH_ATT, null));
		setExportToPDFDeletionInterval(XMLUtil.getAttribute(elem, EXPORT_TO_PDF_DELETION_INTERVAL_ATT, ""));
		setExportToPDFDeletionIntervalUnit(XMLUtil.getAttribute(elem, EXPORT_TO_PDF_DELETION_INTERVAL_UNIT_ATT, -1));
		setExportToExcel(XMLUtil.getAttribute(elem, EXPORT_TO_EXCEL_ATT, false));
		setExportToExcelPath(XMLUtil.getAttribute(elem, EXPORT_TO_EXCEL_PATH_ATT, null));
		setExportToExcelDeletionInterval(XMLUtil.getAttribute(elem, EXPORT_TO_EXCEL_DELETION_INTERVAL_ATT, ""));
		setExportToExcelDeletionIntervalUnit(XMLUtil.getAttribute(elem, EXPORT_TO_EXCEL_DELETION_INTERVAL_UNIT_ATT, -1));
		setExportToCSV(XMLUtil.getAttribute(elem, EXPORT_TO_CSV_ATT, false));
		setExportToCsvPath(XMLUtil.getAttribute(elem, EXPORT_TO_CSV_PATH_ATT, null));
		setExportToCSVDeletionInterval(XMLUtil.getAttribute(elem, EXPORT_TO_CSV_DELETION_INTERVAL_ATT, ""));
		setExportToCSVDeletionIntervalUnit(XMLUtil.getAttribute(elem, EXPORT_TO_CSV_DELETION_INTERVAL_UNIT_ATT, -1));
		setOffline(XMLUtil.getAttribute(elem, OFFLINE_ATT, false));
		setTimeFrame(XMLUtil.getAttribute(elem, TIME_FRAME_ATT, null));
		setScheduleConfiguration(elem);
		setTasksConfiguration(elem);
		setInputsConfiguration(elem);
	}

	/**
	 * sets schedule configuration of task
	 * @param elem
	 */
	protected void setScheduleConfiguration(Element elem) {
		// A Schedulers wrapper takes precedence; without one, ScheduleOp elements directly under
		// the task element are used, so both stored forms are accepted.
		Element schedulersElem = XMLUtil.getFirstElementByTagName(elem, SCHEDULERS_TAG);
		List list  = null;
		if (schedulersElem != null) {
			// list of scheduled operations
			list = XMLUtil.getChildsElementsByTagName(schedulersElem, "ScheduleOp");
		} else {
			// single scheduled operation
			list = XMLUtil.getChildsElementsByTagName(elem, "ScheduleOp");
		}
		
		Element schedElem = null;
		List schedOps = new LinkedList();
		if (list != null) {
			for (int i=0; i<list.size(); i++) {
				schedElem = (Element) list.get(i);
				if (schedElem != null) {
					// Each ScheduleOp becomes its own operation, and its job must be an
					// ExportWidgetsViewJob or the cast below throws.
					XpoScheduledOperation xpo = new XpoScheduledOperation();
					xpo.setConfiguration(schedElem);
					ExportWidgetsViewJob job = (ExportWidgetsViewJob)xpo.getDetails().getXpoJob();
					// Stamps the view id and this task's index on the job, so info must already be
					// set.
					job.setViewId(getInfo().getId());
					job.setIndex(index);
					schedOps.add(xpo);
				}
			}
		}
		
		// Zero operations clear the schedule, one is used as is, and two or more are wrapped;
		// three ScheduleOp elements give a MultiScheduledOperation holding all three in document
		// order.
		if (schedOps.size() == 0) {
			setSchedOp(null);
		} else if (schedOps.size() == 1) {
			setSchedOp((XpoScheduledOperation)schedOps.get(0));
		} else {
			MultiScheduledOperation multi = new MultiScheduledOperation();
			// schedElem still refers to the last element the loop read.
			multi.setConfiguration(schedElem);
			multi.setSchedOps(schedOps);
			setSchedOp(multi);
		}
	}
	
	/**
	 * sets tasks configuration of task
	 * @param elem
	 */
	protected void setTasksConfiguration(Element elem) {
		// Rebuilds the list from xpoTask children. A non-empty id that XpoTaskManager resolves
		// reuses that registered instance without reconfiguring it; otherwise Configurator creates
		// a new task from the element, which then reads its own settings.
		tasks = new ArrayList();
		List list = XMLUtil.getChildsElementsByTagName(elem, "xpoTask");
		if (list != null) {
			for (int i=0; i<list.size(); i++) {
				Element e = (Element) list.get(i);
				// A failure on one element is logged and skipped, so the remaining tasks still
				// load.
				try {
					String id = XMLUtil.getAttribute(e, "id", null);
					XpoTask task = null;
					if (id != null && id.length() > 0) {
						task = XpoTaskManager.getInstance().getXpoTaskById(id);
					}
					
					if (task == null) {
						task = (XpoTask) Configurator.createInstance(e);
						if (task != null) {
							task.setConfiguration(e);
						}
					}
					
					if (task != null) {
						tasks.add(task);
					}
				} catch (Exception e1) {
					log.error("Failed to load task in dashboard " + info.getName() + " ,id = " + info.getId(), e1);
				}
			}
		}
	}
	
	/**
	 * sets inputs configuration of task
	 * @param elem
	 */
	protected void setInputsConfiguration(Element elem) {
		// Input elements are read only inside an Inputs wrapper. Blank text is skipped, and text
		// that fails to parse or is not a JSON object is logged and dropped, so the array holds
		// only JSONObjects.
		inputsArr = new JSONArray();
		Element inputsElem = XMLUtil.getFirstElementByTagName(elem, INPUTS_TAG);
		List list  = null;
		if (inputsElem != null) {
			// list of inputs
			list = XMLUtil.getChildsElementsByTagName(inputsElem, INPUT_TAG);
		}
		Element inputElem  = null;
		
		if (list != null) {
			for (int i=0; i<list.size(); i++) {
				inputElem = (Element) list.get(i);
				if (inputElem != null) {
				    String inputJsonStr = XMLUtil.getElementData(inputElem);
				    if (inputJsonStr != null && inputJsonStr.trim().length() > 0) {
				    	
				    	JSONParser parser = new JSONParser();
				    	try {
							JSONObject inputJsonObj = (JSONObject)parser.parse(inputJsonStr);
							if (inputJsonObj != null) {
								inputsArr.add(inputJsonObj);
							}
						} catch (Exception e) {
							 log.error("Failed to parse input JSON string "+inputJsonStr+" of dashboard "+(info == null ? "N/A" : info.getName()),e);
						}
				    }
				}
			}
		}
	}
	
	public Element getConfiguration(Document doc) {
		// Returns null while info is null, as setConfiguration ignores input then.
		if (info == null) {
			return null;
		}
		Element elem = doc.createElement(WIDGETS_VIEW_TASK_ELE);
		// Boolean flags are always written; name, desc, paths and time frame only when non-null,
		// and each deletion interval is written together with its unit.
		if (name != null) {		
			elem.setAttribute(NAME_ATT, getName());
		}
		
		if (desc != null) {		
			elem.setAttribute(DESC_ATT, getDesc());
		}
		
		elem.setAttribute(ATTACH_PDF_TO_EMAIL_ATT, String.valueOf(isAttachPDFToEmail()));
		elem.setAttribute(ATTACH_CSV_TO_EMAIL_ATT, String.valueOf(isAttachCSVToEmail()));
		elem.setAttribute(ATTACH_EXCEL_TO_EMAIL_ATT, String.valueOf(isAttachExcelToEmail()));
		elem.setAttribute(EXPORT_TO_PDF_ATT, String.valueOf(isExportToPDF()));
		if (exportToPdfPath != null) {		
			elem.setAttribute(EXPORT_TO_PDF_PATH_ATT, getExportToPdfPath());
		}
		if (getExportToPDFDeletionInterval() != null) {
			elem.setAttribute(EXPORT_TO_PDF_DELETION_INTERVAL_ATT, getExportToPDFDeletionInterval());
			elem.setAttribute(EXPORT_TO_PDF_DELETION_INTERVAL_UNIT_ATT, String.valueOf(getExportToPDFDeletionIntervalUnit()));
		}
		elem.setAttribute(EXPORT_TO_CSV_ATT, String.valueOf(isExportToCSV()));
		if (exportToCsvPath != null) {		
			elem.setAttribute(EXPORT_TO_CSV_PATH_ATT, getExportToCsvPath());
		}
		if (getExportToCSVDeletionInterval() != null) {
			elem.setAttribute(EXPORT_TO_CSV_DELETION_INTERVAL_ATT, getExportToCSVDeletionInterval());
			elem.setAttribute(EXPORT_TO_CSV_DELETION_INTERVAL_UNIT_ATT, String.valueOf(getExportToCSVDeletionIntervalUnit()));
		}
		elem.setAttribute(EXPORT_TO_EXCEL_ATT, String.valueOf(isExportToExcel()));
		if (exportToExcelPath != null) {		
			elem.setAttribute(EXPORT_TO_EXCEL_PATH_ATT, getExportToExcelPath());
		}
		if (getExportToExcelDeletionInterval() != null) {
			elem.setAttribute(EXPORT_TO_EXCEL_DELETION_INTERVAL_ATT, getExportToExcelDeletionInterval());
			elem.setAttribute(EXPORT_TO_EXCEL_DELETION_INTERVAL_UNIT_ATT, String.valueOf(getExportToExcelDeletionIntervalUnit()));
		}
		elem.setAttribute(OFFLINE_ATT, String.valueOf(offline));
		if (getTimeFrame() != null) {		
			elem.setAttribute(TIME_FRAME_ATT, getTimeFrame());
		}
		// Appends the schedule, then the tasks, then Inputs. The readers find each by tag name, so
		// this order is not needed to read them back.
		updateSchedulerConfiguration(doc, elem);
		updateTasksConfiguration(doc, elem);
		updateInputsConfiguration(doc, elem);
		return elem;
	}

	/**
	 * A multi-schedule is written as a Schedulers element with one child per operation, and a
	 * single schedule goes directly under elem, the two forms setScheduleConfiguration accepts.
	 * The current view id is stamped on each job first, so the written jobs carry info's id even
	 * if info changed after reading.
	 */
	public void updateSchedulerConfiguration(Document doc, Element elem) {
		if (schedOp != null) {
			if (schedOp instanceof MultiScheduledOperation) {
				// add multiple scheduled operations under SCHEDULERS_TAG
				Element schedulersElem = doc.createElement(SCHEDULERS_TAG);
				List schedOps = ((MultiScheduledOperation)schedOp).getSchedOps();
				if (schedOps != null) {	
					for (int i=0; i<schedOps.size(); i++) {
						XpoScheduledOperation op = (XpoScheduledOperation)schedOps.get(i);
						ExportWidgetsViewJob job = (ExportWidgetsViewJob)(op.getDetails().getXpoJob());
						job.setViewId(info.getId());
						
						Element e = op.getConfiguration(doc);
						if (e != null) {
							schedulersElem.appendChild(e);
						}
					}	
					// The wrapper is appended whenever the list is non-null, even when no child
					// was written.
					elem.appendChild(schedulersElem);
				}
			} else {
				ExportWidgetsViewJob job = (ExportWidgetsViewJob)(schedOp.getDetails().getXpoJob());
				job.setViewId(info.getId());
				
				Element e = schedOp.getConfiguration(doc);
				if (e != null) {
					elem.appendChild(e);
				}
			}
		}
	}

	/**
	 * Appends each task's own element in list order; each entry must be an XpoTask or the cast
	 * throws.
	 */
	public void updateTasksConfiguration(Document doc, Element elem) {
		if (tasks != null) {
			for (int i=0; i<tasks.size(); i++) {
				XpoTask task = (XpoTask)tasks.get(i);
				Element e = task.getConfiguration(doc);
				elem.appendChild(e);	
			}
		}
	}
	
	/**
	 * Writes an Inputs element whenever inputsArr is non-null, even with no entries. Each object
	 * becomes JSON text inside CDATA, so characters such as < and & need no escaping, and
	 * setInputsConfiguration parses that text back.
	 */
	public void updateInputsConfiguration(Document doc, Element elem) {
		if (inputsArr != null) {
			Element inputsElem = doc.createElement(INPUTS_TAG);
			for (int i=0; i<inputsArr.size(); i++) {
				JSONObject inputJsonObj = (JSONObject)inputsArr.get(i);
				try {
					Element e = doc.createElement(INPUT_TAG);
					Node n = doc.createCDATASection(inputJsonObj.toJSONString());
					if (n != null) {
						e.appendChild(n);
						inputsElem.appendChild(e);
					}
				} catch (Exception e) {
					log.error("Failed to update input configuration of dashboard "+(info == null ? "N/A" : info.getName()),e);
				}	
			}
			elem.appendChild(inputsElem);	
		}
	}
	
	/**
	 * Name and desc turn null into an empty string. With no schedule a plain JobBuilder is
	 * serialized as constructed, without updateFromOp.
	 */
	public JSONObject toJsonObject() {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("name",name == null ? "" : name);
		jsonObj.put("desc",desc == null ? "" : desc);
		
		JobBuilder jobBuilder = new JobBuilder();
		if (schedOp != null) {
			if (schedOp instanceof MultiScheduledOperation) {
				List schedOps = ((MultiScheduledOperation)schedOp).getSchedOps();
				// A multi-schedule is rendered from all its operations and a single one through
				// the export-job builder; updateFromOp copies the operation's settings into the
				// builder before it is serialized.
				jobBuilder = new MultiJobBuilder(schedOps);
			} else {
				jobBuilder = new ExportWidgetsViewJobBuilder(schedOp);
			}
			jobBuilder.updateFromOp();
		}
		
		JSONObject schedJsonObj = jobBuilder.toJsonObject();
		if (schedJsonObj != null) {
			jsonObj.put("exportScheduler",schedJsonObj);
		}
		
		JSONObject exportOptionsJsonObj = getExportOptionsJson();
		if (exportOptionsJsonObj != null) {
			jsonObj.put("exportOptions",exportOptionsJsonObj);
		}
		
		JSONArray inputsArr = getInputsArr();
		if (inputsArr != null) {
			jsonObj.put("inputs",inputsArr);
		}
		
		// A missing time frame is looked up as "default". The state entry is left out when
		// DateUtil returns null, but the timeFrame key is always present, possibly as an empty
		// object.
		JSONObject timeFrameStateObj = new JSONObject();
		String timeFrame = getTimeFrame();
		if (timeFrame == null) {
			timeFrame = "default";
		}
		
		if (timeFrame != null) {
			JSONObject timeFrameObj = DateUtil.getTimeFrameKeyAsJson(timeFrame);
			if (timeFrameObj != null) {
				timeFrameStateObj.put("state", timeFrameObj);
			}
		}
		jsonObj.put("timeFrame", timeFrameStateObj);
		
		return jsonObj;
	}
	
	/**
	 * get export options configuration as JSON object
	 */
	@SuppressWarnings("unchecked")
	protected JSONObject getExportOptionsJson() {
		// Flattens mail, attachment and file-export settings into one object of flags, current
		// values and defaults. Mail fields come from the first task only when it is a MailTask;
		// otherwise the recipient and subject stay empty and the sender stays the system sender.
		JSONObject exportOptionsJsonObj = new JSONObject();
		
		MailTask mailTask = null;
		if (tasks != null && tasks.size() > 0) {
			XpoTask task = (XpoTask)tasks.get(0);
			if (task instanceof MailTask) {
				mailTask = (MailTask)task;
			}
		}
		
		// The sender values systemAddress and CUSTOM mark which sender option applies; the
		// bracketed subjects are templates whose tokens are not expanded here.
		String systemFrom = "systemAddress";
		String customFrom = "";
		String mailFrom = systemFrom;
		String mailTo = ""; 
		String mailSubject = "";
		String dahsboardNameSubject = "ZalmeRio Center Dashboard: [WIDGETS_VIEW_NAME]";
		String dahsboardNameWithExportSubject = "[WIDGETS_VIEW_NAME] ([EXPORTED_TIME])";
		String customSubject = "CUSTOM";
		boolean isDefaultMailSubject = false;
		String subject = dahsboardNameSubject;
		
		// A sender other than systemAddress moves into customFrom and mailFrom becomes CUSTOM; for
		// a sender S the result is mailFrom CUSTOM and customFrom S. A null sender stays null.
		if (mailTask != null) {
			mailFrom = mailTask.getFromId();
			if (mailFrom != null && !mailFrom.equals(systemFrom)) {
				customFrom = mailFrom;
				mailFrom = "CUSTOM";
			}
			mailTo = mailTask.getToId();
			mailSubject = mailTask.getSubject();
			subject = mailTask.getSubject();
			// The subject that adds the export time is reported as the plain name subject, so both
			// show as the default option.
			if (subject != null && subject.equals(dahsboardNameWithExportSubject)) {
				mailSubject = dahsboardNameSubject;
				subject = dahsboardNameSubject;
			}
		}
		// An empty or missing subject falls back to the name template, which then makes
		// isDefaultMailSubject true.
		if (mailSubject == null || mailSubject.length() == 0) {
			mailSubject = dahsboardNameSubject;
			subject = dahsboardNameSubject;
		}
		if (mailSubject.equals(dahsboardNameSubject)) {
			isDefaultMailSubject = true;
		}
		Configuration conf = Configuration.getInstance();
		MailConfig mail = conf.getMailConfigurationManager();
		String host = mail.getSmtpHost();
		// True when no SMTP host is configured or the host equals the literal checked here.
		boolean showMailSettings = host.length() == 0 || host.equals("my.domain.com") ;
		
		// Email export counts as on whenever a recipient is set; there is no separate stored flag
		// for it.
		boolean isExportToEmail = mailTo != null && mailTo.length() > 0;
		boolean attachPDFToEmail = isAttachPDFToEmail();
		boolean attachCSVToEmail = isAttachCSVToEmail();
		boolean attachExcelToEmail = isAttachExcelToEmail();
		boolean isExportToPDF = isExportToPDF();
		boolean isExportToCSV = isExportToCSV();
		boolean isExportToExcel = isExportToExcel();
		
		// exportToPDFPathDefault
		String dashboardName = info.getName();
		
		// A dashboard that belongs to a deployed app gets the app name as a prefix, joined with an
		// underscore.
		String appId = AppsManager.getInstance().getAppIdForDashboard(info.getId());
		if (appId != null) {
			AppDeploy appDeploy = AppsManager.getInstance().getAppDeploy(appId);
			if (appDeploy != null) {
				String appName = appDeploy.getName();
				if (appName != null) {
					dashboardName = appName+"_"+dashboardName;
				}
			}
		}
		
		// Names over 25 characters are cut to 25 and get "..." appended; app Sales with dashboard
		// Quarterly Revenue Overview gives Sales_Quarterly Revenue Overview, 32 characters, which
		// becomes Sales_Quarterly Revenue O...
		int maxDashboardNameLength = 25;
		if (dashboardName != null && dashboardName.length() > maxDashboardNameLength) {
			dashboardName = dashboardName.substring(0, maxDashboardNameLength);
			dashboardName = dashboardName+"...";
		}
		// The PDF default path is built from the name after replaceSpecialCharectersFromId has
		// replaced its special characters.
		String dahsboardNameForExportPath = ZalmerioUtil.replaceSpecialCharectersFromId(dashboardName);
		String exportToPDFPathDefault = WidgetsView.getExportPathDefault(dahsboardNameForExportPath);
		
		// exportToPDFPath, exportToPdfPathType
		String exportToPDFPathCustom = getExportToPdfPath();
		// A null path or the [GADGETS_EXPORT_PATH_DEFAULT] token gives an empty custom path and
		// the default path type; any other value counts as custom.
		boolean isexportToPDFPathCustom = false;
		if (exportToPDFPathCustom == null) {
			exportToPDFPathCustom = "";
		} else if (exportToPDFPathCustom.equals("[GADGETS_EXPORT_PATH_DEFAULT]")) {
			exportToPDFPathCustom = "";
		} else {
			isexportToPDFPathCustom = true;
		}
		//exportToPDFDeletionInterval, exportToPDFDeletionIntervalUnit, defaultEexportToPDFDeletionIntervalStr
		String exportToPDFDeletionInterval = getExportToPDFDeletionInterval();
		// The stored unit is sent as text, so an unset unit appears as -1.
		String exportToPDFDeletionIntervalUnit = String.valueOf(getExportToPDFDeletionIntervalUnit());
		// Defaults come from properties with fallbacks 1 and code 7. Codes 5, 6, 7 and 8 become
		// days, weeks, months and years, and any other code leaves the word empty; with neither
		// property set the string is "1 months".
		String defaultEexportToPDFDeletionInterval = Configuration.getInstance().getPropertiesManager().getProperty("widgets.pdf.defaultEexportToPDFDeletionInterval","1");
		int defaultEexportToPDFDeletionIntervalUnit = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widgets.pdf.defaultEexportToPDFDeletionIntervalUnit",7);
		String defaultEexportToPDFDeletionIntervalUnitStr = "";
		if (defaultEexportToPDFDeletionIntervalUnit == 5) {
			defaultEexportToPDFDeletionIntervalUnitStr = "days";
		} else if (defaultEexportToPDFDeletionIntervalUnit == 6) {
			defaultEexportToPDFDeletionIntervalUnitStr = "weeks";
		} else if (defaultEexportToPDFDeletionIntervalUnit == 7) {
			defaultEexportToPDFDeletionIntervalUnitStr = "months";
		} else if (defaultEexportToPDFDeletionIntervalUnit == 8) {
			defaultEexportToPDFDeletionIntervalUnitStr = "years";
		}
		String defaultEexportToPDFDeletionIntervalStr = defaultEexportToPDFDeletionInterval+" "+defaultEexportToPDFDeletionIntervalUnitStr;
		
		// exportToCSVPathDefault
		String exportToCSVPathDefault = WidgetsView.getExportPathDefault(dashboardName);
		
		// exportToCSVPath, exportToCSVPathType
		String exportToCSVPathCustom = getExportToCsvPath();
		// Same path rule as PDF: null or the default token means no custom path.
		boolean isexportToCSVPathCustom = false;
		if (exportToCSVPathCustom == null) {
			exportToCSVPathCustom = "";
		} else if (exportToCSVPathCustom.equals("[GADGETS_EXPORT_PATH_DEFAULT]")) {
			exportToCSVPathCustom = "";
		} else {
			isexportToCSVPathCustom = true;
		}
		
		// exportToCSVDeletionInterval, exportToCSVDeletionIntervalUnit, defaultEexportToCSVDeletionIntervalStr
		String exportToCSVDeletionInterval = getExportToCSVDeletionInterval();
		String exportToCSVDeletionIntervalUnit = String.valueOf(getExportToCSVDeletionIntervalUnit());
		// Same default-interval logic as PDF, read from the widgets.csv properties.
		String defaultEexportToCSVDeletionInterval = Configuration.getInstance().getPropertiesManager().getProperty("widgets.csv.defaultEexportToCSVDeletionInterval","1");
		int defaultEexportToCSVDeletionIntervalUnit = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widgets.csv.defaultEexportToCSVDeletionIntervalUnit",7);
		String defaultEexportToCSVDeletionIntervalUnitStr = "";
		if (defaultEexportToCSVDeletionIntervalUnit == 5) {
			defaultEexportToCSVDeletionIntervalUnitStr = "days";
		} else if (defaultEexportToCSVDeletionIntervalUnit == 6) {
			defaultEexportToCSVDeletionIntervalUnitStr = "weeks";
		} else if (defaultEexportToCSVDeletionIntervalUnit == 7) {
			defaultEexportToCSVDeletionIntervalUnitStr = "months";
		} else if (defaultEexportToCSVDeletionIntervalUnit == 8) {
			defaultEexportToCSVDeletionIntervalUnitStr = "years";
		}
		String defaultEexportToCSVDeletionIntervalStr = defaultEexportToCSVDeletionInterval+" "+defaultEexportToCSVDeletionIntervalUnitStr;
		
		// exportToExcelPathDefault
		String exportToExcelPathDefault = WidgetsView.getExportPathDefault(dashboardName);
		
		// exportToExcelPath, exportToExcelPathType
		String exportToExcelPathCustom = getExportToExcelPath();
		// Same path rule as PDF for the Excel path.
		boolean isexportToExcelPathCustom = false;
		if (exportToExcelPathCustom == null) {
			exportToExcelPathCustom = "";
		} else if (exportToExcelPathCustom.equals("[GADGETS_EXPORT_PATH_DEFAULT]")) {
			exportToExcelPathCustom = "";
		} else {
			isexportToExcelPathCustom = true;
		}
		
		// exportToExcelDeletionInterval, exportToExcelDeletionIntervalUnit, defaultEexportToExcelDeletionIntervalStr
		String exportToExcelDeletionInterval = getExportToExcelDeletionInterval();
		String exportToExcelDeletionIntervalUnit = String.valueOf(getExportToExcelDeletionIntervalUnit());
		// Same default-interval logic as PDF, read from the widgets.excel properties.
		String defaultEexportToExcelDeletionInterval = Configuration.getInstance().getPropertiesManager().getProperty("widgets.excel.defaultEexportToExcelDeletionInterval","1");
		int defaultEexportToExcelDeletionIntervalUnit = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widgets.excel.defaultEexportToExcelDeletionIntervalUnit",7);
		String defaultEexportToExcelDeletionIntervalUnitStr = "";
		if (defaultEexportToExcelDeletionIntervalUnit == 5) {
			defaultEexportToExcelDeletionIntervalUnitStr = "days";
		} else if (defaultEexportToExcelDeletionIntervalUnit == 6) {
			defaultEexportToExcelDeletionIntervalUnitStr = "weeks";
		} else if (defaultEexportToExcelDeletionIntervalUnit == 7) {
			defaultEexportToExcelDeletionIntervalUnitStr = "months";
		} else if (defaultEexportToExcelDeletionIntervalUnit == 8) {
			defaultEexportToExcelDeletionIntervalUnitStr = "years";
		}
		String defaultEexportToExcelDeletionIntervalStr = defaultEexportToExcelDeletionInterval+" "+defaultEexportToExcelDeletionIntervalUnitStr;
		
		// These key names are the JSON format this method produces.
		exportOptionsJsonObj.put("exportToEmail",isExportToEmail);
		
		exportOptionsJsonObj.put("systemFrom",systemFrom);
		exportOptionsJsonObj.put("customFrom", customFrom);
		exportOptionsJsonObj.put("mailFrom", mailFrom);
		
		exportOptionsJsonObj.put("mailTo",mailTo);
		exportOptionsJsonObj.put("mailSubjectDefaultName", dahsboardNameSubject);
		exportOptionsJsonObj.put("mailSubjectCustom", customSubject);
		// A custom subject is sent as mailSubject CUSTOM with the text under subjectCustom; a
		// default subject goes out as the template itself and subjectCustom is left out.
		if (!isDefaultMailSubject) {
			exportOptionsJsonObj.put("mailSubject", customSubject);
			exportOptionsJsonObj.put("subjectCustom", mailSubject);
		} else {
			exportOptionsJsonObj.put("mailSubject", mailSubject);
		}
		
		exportOptionsJsonObj.put("attachPDFToEmail",attachPDFToEmail);
		exportOptionsJsonObj.put("attachCSVToEmail",attachCSVToEmail);
		exportOptionsJsonObj.put("attachExcelToEmail",attachExcelToEmail);
		
		// On when any of the three file formats is enabled.
		boolean exportToFile = isExportToPDF || isExportToCSV || isExportToExcel;
		exportOptionsJsonObj.put("exportToFile",exportToFile);
		exportOptionsJsonObj.put("exportToPDF",exportToPDF);
		exportOptionsJsonObj.put("exportToPDFPathDefault",exportToPDFPathDefault);
		exportOptionsJsonObj.put("exportToPDFPath",exportToPDFPathCustom);
		// Either the format's custom marker or the default token, which also appears under the
		// matching PathTypeDefault key.
		String exportToPdfPathType = isexportToPDFPathCustom ? "exportToPDFPathCustom" : "[GADGETS_EXPORT_PATH_DEFAULT]";
		exportOptionsJsonObj.put("exportToPDFPathType",exportToPdfPathType);
		exportOptionsJsonObj.put("exportToPDFPathTypeDefault","[GADGETS_EXPORT_PATH_DEFAULT]");
		exportOptionsJsonObj.put("exportToPDFDeletionInterval",exportToPDFDeletionInterval);
		exportOptionsJsonObj.put("exportToPDFDeletionIntervalUnit",exportToPDFDeletionIntervalUnit);
		exportOptionsJsonObj.put("defaultExportToPDFDeletionIntervalStr",defaultEexportToPDFDeletionIntervalStr);
		
		exportOptionsJsonObj.put("exportToCSV", exportToCSV);
		exportOptionsJsonObj.put("exportToCSVPathDefault", exportToCSVPathDefault);
		exportOptionsJsonObj.put("exportToCSVPath", exportToCSVPathCustom);
		String exportToCSVPathType = isexportToCSVPathCustom ? "exportToCSVPathCustom" : "[GADGETS_EXPORT_PATH_DEFAULT]";
		exportOptionsJsonObj.put("exportToCSVPathType", exportToCSVPathType);
		exportOptionsJsonObj.put("exportToCSVPathTypeDefault", "[GADGETS_EXPORT_PATH_DEFAULT]");
		exportOptionsJsonObj.put("exportToCSVDeletionInterval", exportToCSVDeletionInterval);
		exportOptionsJsonObj.put("exportToCSVDeletionIntervalUnit", exportToCSVDeletionIntervalUnit);
		exportOptionsJsonObj.put("defaultExportToCSVDeletionIntervalStr", defaultEexportToCSVDeletionIntervalStr);
		
		exportOptionsJsonObj.put("exportToExcel",exportToExcel);
		exportOptionsJsonObj.put("exportToExcelPathDefault",exportToExcelPathDefault);
		exportOptionsJsonObj.put("exportToExcelPath",exportToExcelPathCustom);
		String exportToExcelPathType = isexportToExcelPathCustom ? "exportToExcelPathCustom" : "[GADGETS_EXPORT_PATH_DEFAULT]";
		exportOptionsJsonObj.put("exportToExcelPathType",exportToExcelPathType);
		exportOptionsJsonObj.put("exportToExcelPathTypeDefault","[GADGETS_EXPORT_PATH_DEFAULT]");
		exportOptionsJsonObj.put("exportToExcelDeletionInterval",exportToExcelDeletionInterval);
		exportOptionsJsonObj.put("exportToExcelDeletionIntervalUnit",exportToExcelDeletionIntervalUnit);
		exportOptionsJsonObj.put("defaultExportToExcelDeletionIntervalStr",defaultEexportToExcelDeletionIntervalStr);
		
		return exportOptionsJsonObj;
	}

	// getter/setter
	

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

	public void setAttachPDFToEmail(boolean attachPDFToEmail) {
		this.attachPDFToEmail = attachPDFToEmail;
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

	public boolean isScheduled() {
		// True for any schedule, single or multi, whether read from XML or set directly.
		return schedOp != null;
	}
	
	public XpoScheduledOperation getSchedOp() {
		return schedOp;
	}

	public void setSchedOp(XpoScheduledOperation schedOp) {
		this.schedOp = schedOp;
	}

	public List getTasks() {
		return tasks;
	}

	public void setTasks(List tasks) {
		// Entries must be XpoTask, since getConfiguration and getExportOptionsJson cast them.
		this.tasks = tasks;
	}

	public String getTimeFrame() {
		return timeFrame;
	}

	public void setTimeFrame(String timeFrame) {
		this.timeFrame = timeFrame;
	}

	public JSONArray getInputsArr() {
		return inputsArr;
	}

	public void setInputsArr(JSONArray inputsArr) {
		// Entries must be JSONObject, since updateInputsConfiguration casts them.
		this.inputsArr = inputsArr;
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

	public WidgetsViewInfo getInfo() {
		return info;
	}

	public void setInfo(WidgetsViewInfo info) {
		// Must be set before setConfiguration; while it is null, reading and writing configuration
		// do nothing.
		this.info = info;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		// Affects only jobs created by a later setScheduleConfiguration; jobs already read keep
		// the index they were given.
		this.index = index;
	}
}
