/*
 * Holds one report's configuration, reads it from a Report XML element and writes it back, and
 * finds the report's stored runs on disk. setConfiguration fills the fields in a fixed order
 * (basic attributes, permissions and schedules, generator, filters, sub reports, verifier id,
 * tasks), and getConfiguration rebuilds an element from the same fields. Runs are read from the
 * data subfolder of the base file, and the verifier and log source XML come from its conf
 * subfolder. The stored XML document is used to find which log or transaction feeds the report.
 * updateReport remaps log and verifier ids from a packing map, and updateFromProperties applies
 * parameter values as a time rule filter and a mail task.
 */
package zalmerio.eye.reports;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.SimpleFilterIndexing;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.managment.ZalmerioVersion;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.reports.agg.admin.AggReport;
import zalmerio.eye.reports.agg.admin.AggReportBuilder;
import zalmerio.eye.reports.agg.admin.LogAggCaseBuilder;
import zalmerio.eye.reports.agg.admin.LogDimsAggCaseBuilder;
import zalmerio.eye.reports.agg.admin.LogFunctionAggCaseBuilder;
import zalmerio.eye.reports.agg.admin.LogKnowledgeAggCaseBuilder;
import zalmerio.eye.reports.agg.admin.LogSimilarityAggCaseBuilder;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.verifiers.Verifier;

/**
 * Base report class
 */
public class Report implements XmlCofingFile{
	/**
	 * setVersion(String) falls back to 1.0 when the version attribute is missing or empty, while a
	 * report built in code starts at 2.0 through the field default below.
	 */
	public static final ZalmerioVersion REPORT_VERSION_1_0 = new ZalmerioVersion(1,0);
	public static final ZalmerioVersion REPORT_VERSION_2_0 = new ZalmerioVersion(2,0);
	/**
	 * Used as the verifier file name when reportVerifierId is empty, so the default verifier is
	 * read from conf/verifier.xml under the base file.
	 */
	public static final String DEFAULT_VERIFIER_ID = "verifier";
	/**
	 * These attribute names are used both by setBasicConfiguration for reading and by
	 * updateBasicConfiguration for writing, so renaming one changes both directions at once.
	 */
	public static final String ATT_ID = "id";
	public static final String ATT_NAME = "name";
	public static final String ATT_DESC = "description";
	public static final String ATT_URL = "reportUrl";
	public static final String ATT_VERSION = "version";
	public static final String ATT_EDIT_URL = "reportEditUrl";
	public static final String ATT_VIEW_URL = "reportViewUrl";
	public static final String ATT_RESULT_URL = "reportResultUrl";
	public static final String ATT_GENERATE_URL = "reportGenerateUrl";
	public static final String STATUS_RULE_TYPE = "statusRuleType";
	public static final String REPORT_TAG = "Report";
	public static final String ATT_CLASS_KEY = "classKey"; 
	public static final String REPORT_VERIFIER_TAG="ReportVerifier";
	public static final String ATT_TIME_TO_KEEP="timeToKeep";
	public static final String ATT_RESULTS_DELETION_INTERVAL="resultsDeletionInterval";
	public static final String ATT_RESULTS_DELETION_INTERVAL_UNIT="resultsDeletionIntervalUnit";
	public static final String ATT_REPORTS_TO_KEEP="reportsToKeep";
	public static final String ATT_TEMPLATE_ID="templateId";
	public static final String ATT_TYPE="reportType";
	public static final String ATT_DISPLAY_TYPE="displayType";
	public static final String ATT_NEEDS_USER_INPUT ="needsUserInput";
	public static final String ATT_EXPORT_TO_PDF = "exportToPDF";
	public static final String SCHEDULERS_TAG="Schedulers";
	public static final String ATT_START_TIME = "startTime";
	public static final String ATT_END_TIME = "endTime";
	/**
	 * LOG_TYPE is the fallback in setReportType, and it is the only type for which getSourceXML
	 * and getSourceInfoByElement return data; getSourceByElement also handles TRANSACTION_TYPE.
	 */
	public static final String LOG_TYPE = "log";
	public static final String TRANSACTION_TYPE = "transaction";
	public static final String LOG_GROUP_TYPE = "logGroup";
	public static final String ENVIRONMENT_ANALYSIS_LOG_GROUP_TYPE = "environmentAnalysis";
	public static final String DATA_DIS = "dataDis";
	/**
	 * Allowed values of dataDis; AUTOMATIC_DIS is both the field default and the fallback when the
	 * dataDis attribute is missing.
	 */
	public static final int NONE_DIS = 0;
	public static final int AUTOMATIC_DIS = 1;
	public static final int DAYS_DIS = 2;
	public static final int HOURS_DIS = 3;
	public static final int MINUTES_DIS = 4;
	
	
	protected String name = "";
	protected String id = null;
	protected String description = "";
	protected String url = null;
	protected String editUrl = null;
	protected String viewUrl = null;
	protected String resultUrl = "";
	protected String generateUrl = null;
	/**
	 * Stays null until a FilterCollection element is read or setFiltersCollection is called; when
	 * it is null, no filter child is written.
	 */
	protected FilterCollection fc = null;
	/**
	 * Null until setSubReportConfiguration runs, which always replaces it with an array, empty
	 * when there are no SubReport children.
	 */
	protected SubReport[] subReports = null;
	protected ReportGenerator generator = null;
	/**
	 * The report's directory: runs live in data/<runtimeId>/runtime.xml, and the verifier and
	 * source XML files live in conf/.
	 */
	protected File baseFile;
	protected int statusRuleType = 0;
	/**
	 * The report's XML document. Only updateFilterCollectionFromElement, getSourceByElement and
	 * getSourceInfoByElement read it, and it is filled only by setDoc.
	 */
	protected Document doc;
	protected String reportVerifierId = "";
	/**
	 * Retention settings default to -1 here and to the same -1 fallback when their attributes are
	 * missing.
	 */
	protected long timeToKeep=-1;
	protected String resultsDeletionInterval = "";
	protected int resultsDeletionIntervalUnit = -1;
	protected int reportsToKeep=-1;
	protected String templateId = "";
	protected ModuleMemberPermissions permissions;
	/**
	 * Holds either one XpoScheduledOperation or a MultiScheduledOperation that wraps several, as
	 * chosen in setScheduleConfiguration.
	 */
	protected XpoScheduledOperation schedOp;
	/**
	 * Raw list of XpoTask objects. setTasksConfiguration replaces it, and updateTasks clears it
	 * when a mailTo property is given.
	 */
	protected List tasks = new ArrayList();
	protected ZalmerioVersion version = REPORT_VERSION_2_0;
	protected String reportType = LOG_TYPE;
	protected String displayType = "";
	protected boolean needsUserInput = true;
	/**
	 * Marked transient, so Java serialization skips it; within this class it is only read and
	 * written through its accessors.
	 */
	protected transient CPULimitation cpuLimitation;
	/**
	 * Built by updateTime from parameter dates. It is kept apart from fc and is never written by
	 * getConfiguration.
	 */
	protected FilterCollection timeRule;
	protected int dataDis = AUTOMATIC_DIS;
	protected boolean exportToPDF = false;
	
	private static Logger log = Logger.getLogger(Report.class);

	public String getReportName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public void setReportName(String _name) {
		name = _name;
	}

	public void setId(String _id) {
		id = _id;
	}

	public void setDescription(String _desc) {
		description = _desc;
	}

	public String getDescription() {
		return description;
	}
	
	/**
	 * set only basic report data
	 * */
	public void setBasicConfiguration(Element elem) {
		if (elem== null) return;
		
		// Absent attributes come back from DOM getAttribute as empty strings, so a missing version
		// falls to 1.0 and a missing id, name or description becomes "".
		setVersion(elem.getAttribute(ATT_VERSION));
		// The id must be set before setScheduleConfiguration below, which stamps it on every
		// scheduled ReportJob.
		setId(elem.getAttribute(ATT_ID));
		setReportName(elem.getAttribute(ATT_NAME));
		setDescription(elem.getAttribute(ATT_DESC));
		setUrl(elem.getAttribute(ATT_URL));
		setEditUrl(XMLUtil.getAttribute(elem,ATT_EDIT_URL,""));
		setViewUrl(XMLUtil.getAttribute(elem,ATT_VIEW_URL,""));
		setResultUrl(XMLUtil.getAttribute(elem,ATT_RESULT_URL,""));
		setGenerateUrl(XMLUtil.getAttribute(elem,ATT_GENERATE_URL,""));
		setTimeToKeep(XMLUtil.getAttribute(elem,ATT_TIME_TO_KEEP,-1l));
		setResultsDeletionInterval(XMLUtil.getAttribute(elem,ATT_RESULTS_DELETION_INTERVAL,""));
		setResultsDeletionIntervalUnit(XMLUtil.getAttribute(elem,ATT_RESULTS_DELETION_INTERVAL_UNIT,-1));
		setReportsToKeep(XMLUtil.getAttribute(elem,ATT_REPORTS_TO_KEEP,-1));
		// Set directly, skipping the setter; it falls back to 0 when the attribute is missing.
		statusRuleType = XMLUtil.getAttribute(elem,STATUS_RULE_TYPE,0);
		setTemplateId(XMLUtil.getAttribute(elem,ATT_TEMPLATE_ID,""));
		setReportType(XMLUtil.getAttribute(elem,ATT_TYPE,LOG_TYPE));
		setDisplayType(XMLUtil.getAttribute(elem,ATT_DISPLAY_TYPE,""));
		setNeedsUserInput(XMLUtil.getAttribute(elem,ATT_NEEDS_USER_INPUT,true));
		setExportToPDF(XMLUtil.getAttribute(elem,ATT_EXPORT_TO_PDF,false));
		setDataDis(XMLUtil.getAttribute(elem,DATA_DIS,AUTOMATIC_DIS));
		
		
		
		//   Permissions
		setPermissionsConfiguration(elem);
		// Runs last so the id read above is already in place for the scheduled jobs.
		setScheduleConfiguration(elem);	
	}

	public void setConfiguration(Element elem) {
		if (elem == null)
			return;

		// Basic data goes first because later steps use getId() (schedules, task error logs) and
		// because the generator and sub reports are handed this report while they configure.
		setBasicConfiguration(elem);
		setGeneratorConfiguration(elem);
		setFilterCollectionConfiguration(elem);
		// Each sub report copies getBaseFile() when it is created. If the base file is set
		// afterwards, setBaseFile passes it down to the existing sub reports.
		setSubReportConfiguration(elem);
		setReportVerifierConfiguration(elem);
		setTasksConfiguration(elem);
	}

	protected void setPermissionsConfiguration(Element elem) {
		// When there is no ModuleMemberPermissions child, the current permissions are kept; if
		// they are null, getPermissions falls back to metadata.
		Element permElem = XMLUtil.getFirstElementByTagName(elem, "ModuleMemberPermissions");
		if (permElem != null) {
			ModuleMemberPermissions permissions = new ModuleMemberPermissions();
			permissions.setConfiguration(permElem);
			setPermissions(permissions);
		}
	}
	
	protected void setScheduleConfiguration(Element elem) {
		// ScheduleOp elements are taken from a Schedulers wrapper when one exists, otherwise from
		// direct children of the report element.
		Element schedulersElem = XMLUtil.getFirstElementByTagName(elem, SCHEDULERS_TAG);
		List list = null;
		if(schedulersElem != null) {
			list = XMLUtil.getChildsElementsByTagName(schedulersElem, "ScheduleOp");			
		}else {
			list = XMLUtil.getChildsElementsByTagName(elem, "ScheduleOp");	
			//for old configuration where only one reports allowed supporting
		}
		
		Element schedElem = null;
		List schedOps = new LinkedList();
		if (list != null) {
			for (int i=0;i<list.size();i++) {	
				schedElem = (Element)list.get(i);
				if (schedElem != null) {
					XpoScheduledOperation xpo = new XpoScheduledOperation();
					xpo.setConfiguration(schedElem);
					// Every scheduled operation's job must be a ReportJob, otherwise the cast
					// throws and the rest of the load stops. Each job gets this report's id.
					ReportJob repJob = (ReportJob)xpo.getDetails().getXpoJob();
					repJob.setReportId(getId());
					schedOps.add(xpo);
				}
			}
		}
		
		// Zero operations clears schedOp, one is stored as is, and two or more are wrapped. For
		// example, two ScheduleOp elements give a MultiScheduledOperation whose own settings come
		// from the last ScheduleOp element read.
		if (schedOps.size() == 0) {
			setSchedOp(null);
		}else if (schedOps.size() == 1) {
			setSchedOp((XpoScheduledOperation)schedOps.get(0));
		}else {
			MultiScheduledOperation multi = new MultiScheduledOperation();
			multi.setConfiguration(schedElem);
			multi.setSchedOps(schedOps);
			setSchedOp(multi);
		}
	}
	
	protected void setTasksConfiguration(Element elem) {
		// The list is replaced on every call, so tasks from an earlier configuration never carry
		// over.
		tasks = new ArrayList();
		List list = XMLUtil.getChildsElementsByTagName(elem, "xpoTask");
		
		if (list != null) {						
			for (int i=0;i<list.size();i++) {
				
				Element e = (Element)list.get(i);
				
				try {					
					String id = XMLUtil.getAttribute(e, "id",null);
					XpoTask task = null;
					
					// A non-empty id makes the task shared: the instance held by XpoTaskManager is
					// reused as is and is not reconfigured from this element.
					if ((id != null) && (id.length() > 0)) {
						task = XpoTaskManager.getInstance().getXpoTaskById(id);
					}					
						
					if (task == null) {
						// When there is no id, or the id is unknown, the task is built from the
						// element itself and then configured from it.
						task = (XpoTask) Configurator.createInstance(e);			
						if (task != null) {
							task.setConfiguration(e);						
						}						
					}
					if (task != null) {						
						tasks.add(task);
					}					
				} catch (Exception _e) {
					// A task that fails to load is logged and skipped, and the loop goes on with
					// the next xpoTask element.
					log.error("Failed to load task in report "+getReportName()+" ,id = "+getId(),_e);
				}
			}
		}
	}

	protected void setGeneratorConfiguration(Element elem) {
		// The generator field is changed only when a ReportGenerator element with a non-empty
		// classKey exists. If createObject returns null, the field becomes null.
		Element genElem = XMLUtil.getFirstElementByTagName(elem, "ReportGenerator");
		if (genElem != null) {
			String genratorClass = genElem.getAttribute("classKey");
			if (genratorClass != null && genratorClass.length() > 0) {
				generator = (ReportGenerator) ClassResourceManager.createObject(genratorClass);
				if (generator != null) {
					// setReport comes before setConfiguration so the generator already refers to
					// this report while it reads its element.
					generator.setReport(this);
					generator.setConfiguration(genElem);
				}
			}
		}
	}

	protected void setFilterCollectionConfiguration(Element elem) {
		Element filterElem = XMLUtil.getFirstElementByTagName(elem,
				"FilterCollection");
		if (filterElem != null) {
			// A new FilterCollection with the default indexing and a new FilterManager is built on
			// each call; without the element, fc keeps its old value.
			fc = new FilterCollection();
			Indexing indexing = SimpleFilterIndexing.DEFAULT_INDEXING;
			FilterManager fman = new FilterManager();
			fc.setConfiguration(filterElem, indexing, fman);
		}
	}
	
	public void updateFilterCollectionFromElement() {
		// Reparses the filters from the root of the stored document. It does nothing when doc or
		// its root element is null.
		if (doc == null) return;
			
		Element elem = doc.getDocumentElement();
		if (elem == null ) return;
		
		setFilterCollectionConfiguration(elem);
	}

	protected void setSubReportConfiguration(Element elem) {
		List list = XMLUtil.getChildsElementsByTagName(elem, "SubReport");
		// The array is sized to the number of SubReport children, so the list must not be null;
		// with no children the array is empty, not null.
		subReports = new SubReport[list.size()];
		for (int i = 0; i < subReports.length; i++) {
			Element e = (Element) list.get(i);			
			String subReportClass = e.getAttribute("classKey");
			if (subReportClass != null && subReportClass.length() > 0) {
				subReports[i] = (SubReport) ClassResourceManager
						.createObject(subReportClass);
			}
			// A plain SubReport is used when classKey is empty or createObject returns null, so
			// every slot is non-null, which updateSubReportConfiguration relies on.
			if (subReports[i] == null)
				subReports[i] = new SubReport();
			// The parent report and base file are set before setConfiguration so the sub report
			// has both while it configures.
			subReports[i].setReport(this);
			subReports[i].setBaseFile(getBaseFile());
			subReports[i].setConfiguration(e);
		}
	}
	
	protected void setReportVerifierConfiguration(Element elem) {
		Element e = XMLUtil.getFirstElementByTagName(elem, REPORT_VERIFIER_TAG);
		
		if (e != null) {
			// When the id attribute is missing, getAttribute returns "", and
			// getDefaultReportVerifier then falls back to DEFAULT_VERIFIER_ID.
			String rvid = e.getAttribute("id");
			if (rvid != null) {
				this.reportVerifierId = rvid;
			}
		}
	}

	public Element getConfiguration(Document doc) {
		// Writes the same fields setConfiguration reads and returns a new Report element. The
		// caller attaches it to the document.
		Element elem = doc.createElement(REPORT_TAG);
		
		updateBasicConfiguration(doc, elem);
		updateSubReportConfiguration(doc, elem);
		updateGeneratorConfiguration(doc, elem);
		updateFilterCollectionConfiguration(doc, elem);
		updateReportVerifierConfiguration(doc,elem);
		updateSchedulerConfiguration(doc,elem);
		updateTasksConfiguration(doc, elem);

		return elem;
	}
	
	public void updateBasicConfiguration(Document doc, Element elem) {
		// The runtime class name is written as classKey so createReportInstanceFromElement can
		// recreate the same subclass.
		elem.setAttribute(ATT_CLASS_KEY, getClass().getName());
		elem.setAttribute(ATT_VERSION, getVersion().toString());
		elem.setAttribute(ATT_ID, getId());
		elem.setAttribute(ATT_NAME, getReportName());
		elem.setAttribute(ATT_DESC, getDescription());
		elem.setAttribute(ATT_URL, getUrl());
		elem.setAttribute(ATT_TYPE, getReportType());
		elem.setAttribute(ATT_DISPLAY_TYPE, getDisplayType());
		elem.setAttribute(ATT_NEEDS_USER_INPUT, String.valueOf(isNeedsUserInput()));
		elem.setAttribute(ATT_EXPORT_TO_PDF, String.valueOf(isExportToPDF()));
		elem.setAttribute(DATA_DIS, String.valueOf(getDataDis()));
		// URLs are written only when non-null. Loading sets missing ones to "", so after a round
		// trip they are written as empty attributes.
		if (getViewUrl() != null)
			elem.setAttribute(ATT_VIEW_URL, getViewUrl());
		if (getResultUrl() != null)
			elem.setAttribute(ATT_RESULT_URL, getResultUrl());
		if (getEditUrl() != null)
			elem.setAttribute(ATT_EDIT_URL, getEditUrl());	
		if (getGenerateUrl() != null)
			elem.setAttribute(ATT_GENERATE_URL, getGenerateUrl());	
		elem.setAttribute(STATUS_RULE_TYPE, String.valueOf(getStatusRuleType()));
		elem.setAttribute(ATT_TIME_TO_KEEP, String.valueOf(getTimeToKeep()));		
		// The unit is written only together with the interval, and the interval is "" rather than
		// null after loading.
		if (getResultsDeletionInterval() != null) {
			elem.setAttribute(ATT_RESULTS_DELETION_INTERVAL, getResultsDeletionInterval());
			elem.setAttribute(ATT_RESULTS_DELETION_INTERVAL_UNIT, String.valueOf(getResultsDeletionIntervalUnit()));
		}
		elem.setAttribute(ATT_REPORTS_TO_KEEP,String.valueOf(getReportsToKeep()));
		elem.setAttribute(ATT_TEMPLATE_ID,getTemplateId());
		
		// Permissions are appended as a child element while basic attributes are written, matching
		// setBasicConfiguration, which reads them in the same step.
		updatePermissionsConfiguration(doc,elem);
	}
	
	public void updatePermissionsConfiguration(Document doc, Element elem) {
		if (permissions != null) {
			elem.appendChild(permissions.getConfiguration(doc));
		}
	}

	public void updateGeneratorConfiguration(Document doc, Element elem) {
		if (generator != null) {
			elem.appendChild(generator.getConfiguration(doc));
		}
	}

	public void updateFilterCollectionConfiguration(Document doc, Element elem) {
		if (fc != null) {
			elem.appendChild(fc.getConfiguration(doc));
		}
	}

	public void updateSubReportConfiguration(Document doc, Element elem) {
		if (subReports != null) {
			for (int i = 0; i < subReports.length; i++) {
				// Assumes no null slots, which holds for arrays built by
				// setSubReportConfiguration.
				elem.appendChild(subReports[i].getConfiguration(doc));
			}
		}
	}
	
	public void updateReportVerifierConfiguration(Document doc,Element elem) {
		// An empty id writes no ReportVerifier element. Reloading then gives "", which selects the
		// default verifier.
		if ((reportVerifierId != null) && (reportVerifierId.length() > 0)) {
			Element e = doc.createElement(REPORT_VERIFIER_TAG);
			e.setAttribute("id", reportVerifierId);
			elem.appendChild(e);
		}
	}
	public void updateSchedulerConfiguration(Document doc,Element elem) {
		// A multi operation is written as a Schedulers wrapper holding each operation, and a
		// single one is written as a direct child. Each job is stamped again with the current id,
		// so setId after loading is reflected in the output.
		if (schedOp != null) {
			
			if (schedOp instanceof MultiScheduledOperation) {
				Element schedulersElem = doc.createElement(SCHEDULERS_TAG);
				List schedOps =  ((MultiScheduledOperation)schedOp).getSchedOps();		
				if (schedOps != null) {
					for (int i=0;i<schedOps.size();i++) {
						XpoScheduledOperation op = (XpoScheduledOperation)schedOps.get(i);
						ReportJob repJob = (ReportJob)op.getDetails().getXpoJob();
						repJob.setReportId(getId());
						Element e = op.getConfiguration(doc);
						if (e != null)
							schedulersElem.appendChild(e);
					}
					// The wrapper is appended only when the multi operation has a non-null list.
					elem.appendChild(schedulersElem);
				}				
			}else {
				ReportJob repJob = (ReportJob)schedOp.getDetails().getXpoJob();
				repJob.setReportId(getId());
				Element e = schedOp.getConfiguration(doc);
				if (e != null)
					elem.appendChild(e);
			}			
		}
	}
	
	public void updateTasksConfiguration(Document doc,Element elem) {
		if (tasks != null) {
			for (int i=0;i<tasks.size();i++) {
				XpoTask task = (XpoTask)tasks.get(i);
				// Every task in the list is asked for its element in list order, and the result is
				// appended without a null check.
				Element e = task.getConfiguration(doc);
				elem.appendChild(e);
			}
		}
	}

	/**
	 * Returns the default Report verifier or null if does not exists
	 * */
	public ReportVerifier getDefaultReportVerifier() {

		// An empty or null verifier id selects DEFAULT_VERIFIER_ID. For example, id "" loads
		// <baseFile>/conf/verifier.xml, while id "v2" loads conf/v2.xml.
		return getReportVerifierByDirectoryAndVerifierId(getBaseFile(), (this.reportVerifierId==null || this.reportVerifierId.length() == 0) ?  DEFAULT_VERIFIER_ID : this.reportVerifierId);
							
	}
	
	/**
	 * Returns the report verifier that is now used for given directory or null if does not exists
	 * */
	public ReportVerifier getReportVerifierByDirectoryAndVerifierId(File dir, String verifierId) {
		try{

		// The file name is the verifier id plus ".xml" inside the conf folder of dir. A missing
		// file gives null without logging.
		File source = new File(dir,"conf/"+ verifierId + ".xml");
		if(!source.exists())
			return null;		
			SiteManagment mgmt = SiteManagment.getInstance();
			// Loading goes through the site verifier manager. A verifier that is not a
			// ReportVerifier yields null, and an exception is logged and also yields null.
			Verifier v = mgmt.getVerifierManager().getVerifierFromFile(source);
			if (v != null) {
				if (v instanceof ReportVerifier) 
					return (ReportVerifier)v;
			}			
		}catch (Exception e) {
			log.error("Cannot load the report verifier "+verifierId+" from dir - "+dir.getAbsolutePath(),e);
			return null;
		}
		return null;	

	}

	/**
	 * Get the verifier from report runtime
	 * */
	public ReportVerifier getReportVerifier(ReportRuntime reportRuntime) {
		
		Verifier v = getDefaultReportVerifier();
		if( v!= null){ // set ids to report verifier
			// The loaded verifier is stamped with both this report's id and the runtime's id
			// before it is returned; reportRuntime must be non-null whenever a verifier file
			// exists.
			ReportVerifier rv = (ReportVerifier)v;
			rv.setReportId(this.getId());
			rv.setReportRuntimeId(reportRuntime.getId());		
			return rv;
		}
		return null;
	}
	
	public ReportVerifier createReportVerifier() {
		// Builds a new empty verifier that carries only the report id and is not read from any
		// file.
		ReportVerifier rv = new ReportVerifier();
		rv.setReportId(id);
		return rv;
	}
	
	public FilterCollection getFiltersCollection() {
		return fc;
	}

	public void setFiltersCollection(FilterCollection fc) {
		this.fc = fc;
	}

	public ReportGenerator getGenerator() {
		return generator;
	}

	public void setGenerator(ReportGenerator generator) {
		this.generator = generator;
	}

	public SubReport[] getSubreports() {
		return subReports;
	}

	public void setSubreports(SubReport[] subreports) {
		this.subReports = subreports;
	}

	public ReportRuntime[] getRuntimeReports() {
		// Passes a null query to each runtime's loadData, while getBasicRuntimeReports passes a
		// freshly built default ReportRuntimeQuery.
		return getRuntimeReports((ReportRuntimeQuery) null);
	}
	
	public ReportRuntime[] getBasicRuntimeReports() {
		return getRuntimeReports(new ReportRuntimeQuery());
	}

	public ReportRuntime[] getRuntimeReports(ReportRuntimeQuery query) {
		ArrayList list = new ArrayList();
		// Each subfolder of data that contains runtime.xml becomes one runtime. The order follows
		// File.listFiles, which is unspecified, so callers that need order must sort.
		File runtimeDir = new File(getBaseFile(), "data");
		if (runtimeDir.exists()) {
			File[] files = runtimeDir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						ReportRuntime runtime = getReportRuntime(files[i],
								query);
						if (runtime != null)
							list.add(runtime);
					}
				}
			}
		}
		return (ReportRuntime[]) list.toArray(new ReportRuntime[list.size()]);
	}

	public ReportRuntime getLastReportRuntime() {
		return getLastReportRuntime(false);
	}

	public ReportRuntime getLastReportRuntime(boolean basicOnly) {
		// Loads every runtime with a ReportRuntimeQuery(true, null), sorts them by running time
		// and takes the last one. For running times 100, 300 and 200 it picks 300.
		ReportRuntimeQuery query = new ReportRuntimeQuery(true, null);
		ReportRuntime[] runtimes = getRuntimeReports(query);
		if (runtimes != null && runtimes.length > 0) {
			Arrays.sort(runtimes, runtimeDateComp);
			ReportRuntime runtime = runtimes[runtimes.length - 1];
			if (!basicOnly) {
				// Unless only basic data is requested, the chosen runtime is loaded again by id
				// with a null query.
				runtime = getReportRuntimeById(runtime.getId());
			}
			return runtime;
		}
		return null;
	}

	public ReportRuntime getReportRuntimeById(String id) {
		return getReportRuntimeById(id, null);
	}

	public ReportRuntime getReportRuntimeById(String id,
			ReportRuntimeQuery query) {
		File runtimeDir = new File(getBaseFile(), "data");
		if (runtimeDir.exists()) {
			// The runtime id is its folder name under data, so the file read is
			// data/<id>/runtime.xml.
			File runtimeFileDir = new File(runtimeDir, id);
			return getReportRuntime(runtimeFileDir, query);
		}
		return null;
	}

	public ReportRuntime getReportRuntime(File dir, ReportRuntimeQuery query) {
		// Returns null when runtime.xml is missing. The base file is set before loadData, and the
		// source report is set after it.
		File f = new File(dir, "runtime.xml");
		if (!f.exists())
			return null;
		ReportRuntime runtime = createReportRuntime();
		runtime.setBaseFile(dir);
		runtime.loadData(f, query);

		runtime.setSourceReport(this);
		return runtime;
	}

	public ReportRuntime createReportRuntime() {
		// Factory for runtimes read from disk; getReportRuntime calls it for each folder, so a
		// subclass that overrides it changes the runtime type.
		return new ReportRuntime();
	}

	public static Report createReportInstanceFromElement(Element elem) {
		Report result = null;
		// Only creates the instance, picking the subclass from classKey or falling back to Report;
		// the caller still has to call setConfiguration.
		String reportClass = elem.getAttribute("classKey");
		if (reportClass != null && reportClass.length() > 0) {
			result = (Report) ClassResourceManager.createObject(reportClass);
		} else {
			result = new Report();
		}
		return result;
	}

	public File getBaseFile() {
		return baseFile;
	}

	public void setBaseFile(File baseFile) {
		this.baseFile = baseFile;
		// Passes the new base file to sub reports that already exist, so the order of setBaseFile
		// and setSubReportConfiguration does not matter.
		if (subReports != null) {
			for (int i = 0; i < subReports.length; i++) {
				subReports[i].setBaseFile(baseFile);
			}
		}
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getStatusRuleType() {
		return statusRuleType;
	}

	public void setStatusRuleType(int statusRuleType) {
		this.statusRuleType = statusRuleType;
	}

	public Document getDoc() {
		return doc;
	}

	public void setDoc(Document doc) {
		this.doc = doc;
	}

	public String getReportVerifierId() {
		return reportVerifierId;
	}

	public void setReportVerifierId(String reportVerifierId) {
		this.reportVerifierId = reportVerifierId;
	}

	public long getTimeToKeep() {
		return timeToKeep;
	}

	public void setTimeToKeep(long timeToKeep) {
		this.timeToKeep = timeToKeep;
	}

	public String getResultsDeletionInterval() {
		return resultsDeletionInterval;
	}

	public void setResultsDeletionInterval(String resultsDeletionInterval) {
		this.resultsDeletionInterval = resultsDeletionInterval;
	}
	
	public int getResultsDeletionIntervalUnit() {
		return resultsDeletionIntervalUnit;
	}

	public void setResultsDeletionIntervalUnit(int resultsDeletionIntervalUnit) {
		this.resultsDeletionIntervalUnit = resultsDeletionIntervalUnit;
	}

	public String getViewUrl() {
		return viewUrl;
	}

	public void setViewUrl(String viewUrl) {
		this.viewUrl = viewUrl;
	}

	public String getResultUrl() {
		return resultUrl;
	}

	public void setResultUrl(String resultUrl) {
		this.resultUrl = resultUrl;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getEditUrl() {
		return editUrl;
	}

	public void setEditUrl(String editUrl) {
		this.editUrl = editUrl;
	}

	public String getGenerateUrl() {
		return generateUrl;
	}

	public void setGenerateUrl(String generateUrl) {
		this.generateUrl = generateUrl;
	}

	public ModuleMemberPermissions getPermissions() {
		
		// Explicit permissions take priority. Otherwise the merged metadata for this report's tag
		// and id is used and marked as metadata-derived, and the result may be null.
		ModuleMemberPermissions result = permissions;
		
		if (result != null) {
			return result;
		}
		
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		MetaData metaData = metaDataMgr.getMergedMetaDataByXplgObjectAndType(Report.REPORT_TAG, this.id, true, false);		
		
		if (metaData != null) {
			result = metaData.getPermissions();
			if (result != null) {
				result.setUsingMetaDataPermissions(true);
			}
		}
		
		
		return result;
	}

	public void setPermissions(ModuleMemberPermissions permissions) {
		this.permissions = permissions;
	}
	public boolean isEditable(UserSecurity user) {
		// A null user counts as able to edit. The check uses the permissions field directly, not
		// the metadata fallback in getPermissions.
		return (user == null || user.isEditable(permissions));
	}
	public boolean isEditable(UserContext userContext) {
		return (userContext == null || userContext.isEditable(permissions));
	}
	public int getReportsToKeep() {
		return reportsToKeep;
	}

	public void setReportsToKeep(int reportsToKeep) {
		this.reportsToKeep = reportsToKeep;
	}
	
	
	/**
	 * Finds all report runtimes that has time intersection with the given start and end time
	 * @param startTime - start of time range (included or not according to report runtime startTime or endTime)
	 * @param endTime - end of time range (included or not according to report runtime startTime or endTime)
	 * 			if endTime <=0 search all runtimes starts from startTime and later  
	 * @return set of runtimes
	 * */
	public ReportRuntime[] getRuntimeReports(long startTime, long endTime) {

		// Keeps runtimes that overlap [startTime, endTime). For the range 100 to 200: start 150
		// and end 250 is kept; start 50 and end 120 is kept because it ends after 100; start 50
		// and end 100 is dropped; start 200 is dropped. When endTime is at most 0, every run
		// starting at 100 or later is kept.
		ArrayList list = new ArrayList();
		ReportRuntime[] runtimes = getRuntimeReports();
		if ((runtimes != null) && (runtimes.length > 0)) {		
			for (int i=0;i<runtimes.length;i++) {
				if (runtimes[i].getStartTime() >= startTime) { // start time included
					if (endTime <= 0 || runtimes[i].getStartTime() < endTime) { // endTime not included
						list.add(runtimes[i]);					
					}
				}else if (runtimes[i].getEndTime() > startTime){ // endTime included 
					list.add(runtimes[i]);
				}				
			}		
		}
		
		// Sorts by start time ascending, with nulls first, so the earliest overlapping run comes
		// first.
		Collections.sort(list, new Comparator(){
			public int compare(Object o1, Object o2) {
				if (o1 == null && o2 == null) return 0;
				if (o1 == null) return -1;
				if (o2 == null) return 1;
				ReportRuntime rr1 = (ReportRuntime)o1;
				ReportRuntime rr2 = (ReportRuntime)o2;
				return (rr1.getStartTime() > rr2.getStartTime() ? 1 : (rr1.getStartTime() < rr2.getStartTime() ? -1 : 0));				
			}		
		});
			
		return (ReportRuntime[]) list.toArray(new ReportRuntime[list.size()]);
	}

	public ReportRuntime getReportRuntime(ReportRuntimeQuery query) {
		// Needs a start and end pair of exactly two values; any other shape returns null.
		long[] startEndTime = query.getStartEndTime();
		
		if (startEndTime != null && startEndTime.length == 2) {
			long startTime = startEndTime[0];
			long endTime = startEndTime[1];
			
			return (getReportRunimteByTime(startTime, endTime));
						
		}else {
			return null;
		}
	}
	
	public ReportRuntime getReportRunimteByTime(long startTime, long endTime) {

		// When at least one run overlaps, the earliest one's mergeRuntimes is given all of them,
		// including when only one matched.
		ReportRuntime[] currRuntimes = getRuntimeReports(startTime,endTime);			
		if (currRuntimes == null || currRuntimes.length == 0)  
			return null;
		if (currRuntimes.length > 1) {
			
		}
		
		return currRuntimes[0].mergeRuntimes(currRuntimes);		
	}
	
	/**
	 * Orders runtimes by running time ascending with nulls last. For running times 500 and 300,
	 * the difference 200 gives 1, so the 500 run sorts after the 300 run.
	 */
	public static final Comparator runtimeDateComp = new Comparator() {

		public int compare(Object obj1, Object obj2) {
			if (obj1 == obj2)
				return 0;
			if (obj1 == null)
				return 1;
			if (obj2 == null)
				return -1;
			ReportRuntime runtime1 = (ReportRuntime) obj1;
			ReportRuntime runtime2 = (ReportRuntime) obj2;
			long l = runtime1.getRunningTime() - runtime2.getRunningTime();
			return (l < 0 ? -1 : (l > 0 ? 1 : 0));
		}

	};	

	public static Report updateReport(Report report, PackingUnitIdsMaps idsMap) {
		//report id will stay old on packing unit level
		
		String idToCheck = "";
		
		// A null map returns the same report unchanged.
		if (idsMap == null)
			return report;
		
		// The verifier id is captured from the report passed in, before an AggReport may be
		// rebuilt into a new object below.
		idToCheck =report.getReportVerifierId();
		if (report instanceof AggReport) {
	
			/*replace all log id*/
			AggReportBuilder builder = new AggReportBuilder((AggReport)report);
			
			LogAggCaseBuilder caseBuilder = null;
			
			for (int i=0;i<builder.getCasesCount();i++) {
				
				caseBuilder =  (LogAggCaseBuilder)builder.getCaseBuilderAt(i);
				
				try {
					// An init failure is logged and the builder is still used, so its log id may
					// come from a builder that did not finish initializing.
					caseBuilder.init();
				} catch (Throwable t) {
					log.error("Failed to init case builder",t);
				}
				
				String logId = caseBuilder.getLogId();
				
				// Only log ids present in the mapping change. For example, with a mapping from L1
				// to L9, a case reading L1 becomes L9 and L2 stays L2.
				if (idsMap.getLogIdsMapping().containsKey(logId)) {
					caseBuilder.setLogId((String)idsMap.getLogIdsMapping().get(logId));
					LogAggregationConf aggConf = caseBuilder.getAggConf();
					if (aggConf != null) {
						aggConf.setLogId((String)idsMap.getLogIdsMapping().get(logId));
					}
				}
			}
			
			LogDimsAggCaseBuilder dimsBuilder = null;
			
			for (int i=0;i<builder.getDimsCount();i++) {
				
				dimsBuilder = (LogDimsAggCaseBuilder)builder.getDimsBuilderAt(i);
				
				try {
					dimsBuilder.init();
				} catch (Throwable t) {
					log.error("Failed to init case builder",t);
				}
				
				String logId = dimsBuilder.getLogId();
				
				if (idsMap.getLogIdsMapping().containsKey(logId) && (logId != null)) {
					dimsBuilder.setLogId((String)idsMap.getLogIdsMapping().get(logId));
					LogAggregationConf aggConf = dimsBuilder.getAggConf();
					if (aggConf != null) {
						aggConf.setLogId((String)idsMap.getLogIdsMapping().get(logId));
					}
				}
			}
			
			LogFunctionAggCaseBuilder funcBuilder = null;
			
			for (int i=0;i<builder.getFunctionCount();i++) {
				
				funcBuilder = (LogFunctionAggCaseBuilder)builder.getFunctionBuilderAt(i);
				
				try {
					funcBuilder.init();
				} catch (Throwable t) {
					log.error("Failed to init case builder",t);
				}
				
				String logId = funcBuilder.getLogId();
				
				if (idsMap.getLogIdsMapping().containsKey(logId) && (logId != null)) {
					funcBuilder.setLogId((String)idsMap.getLogIdsMapping().get(logId));
					LogAggregationConf aggConf = funcBuilder.getAggConf();
					if (aggConf != null) {
						aggConf.setLogId((String)idsMap.getLogIdsMapping().get(logId));
					}
				}
			}
			
			LogKnowledgeAggCaseBuilder knowledgeBuilder = null;
			
			for (int i=0;i<builder.getKnowledgeCount();i++) {
				
				knowledgeBuilder = (LogKnowledgeAggCaseBuilder) builder.getKnowledgeBuilderAt(i);
				
				try {
					knowledgeBuilder.init();
				} catch (Throwable t) {
					log.error("Failed to init case builder",t);
				}
				
				String logId = knowledgeBuilder.getLogId();
				
				if (idsMap.getLogIdsMapping().containsKey(logId) && (logId != null)) {
					knowledgeBuilder.setLogId((String)idsMap.getLogIdsMapping().get(logId));
					LogAggregationConf aggConf = knowledgeBuilder.getAggConf();
					if (aggConf != null) {
						aggConf.setLogId((String)idsMap.getLogIdsMapping().get(logId));
					}
				}
			}
			
			LogSimilarityAggCaseBuilder similarityBuilder = null;
			
			for (int i=0;i<builder.getSimilarityCount();i++) {
				
				similarityBuilder = (LogSimilarityAggCaseBuilder) builder.getSimilarityBuilderAt(i);
				
				try {
					similarityBuilder.init();
				} catch (Throwable t) {
					log.error("Failed to init case builder",t);
				}
				
				String logId = similarityBuilder.getLogId();
				
				if (idsMap.getLogIdsMapping().containsKey(logId) && (logId != null)) {
					similarityBuilder.setLogId((String)idsMap.getLogIdsMapping().get(logId));
					LogAggregationConf aggConf = similarityBuilder.getAggConf();
					if (aggConf != null) {
						aggConf.setLogId((String)idsMap.getLogIdsMapping().get(logId));
					}
				}
			}
			
			// The report returned is the one the builder produces, so callers must use the return
			// value rather than the object they passed.
			report = builder.buildReport();
		}
		
		/*replace all verifier ids*/		
		if (idsMap.getVerifiersIdsMapping().containsKey(idToCheck)) {
			report.setReportVerifierId((String)idsMap.getVerifiersIdsMapping().get(idToCheck));
		} 
		
		return report;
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
		this.tasks = tasks;
	}

	public ZalmerioVersion getVersion() {
		return version;
	}

	public void setVersion(ZalmerioVersion version) {
		this.version = version;
	}
	
	public void setVersion(String version) {
		// A missing or empty version string means version 1.0, through the same constant's string
		// form.
		if (version == null || version.length() == 0) version = REPORT_VERSION_1_0.toString();
		
		this.version = ZalmerioVersion.createZalmerioVersion(version);		
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		// A null or empty type becomes LOG_TYPE, so getReportType never returns null after this
		// setter.
		if (reportType == null || reportType.length() == 0) reportType = LOG_TYPE;
		this.reportType = reportType;
	}

	public String getDisplayType() {
		return displayType;
	}

	public void setDisplayType(String displayType) {
		if (displayType == null) displayType = "";
		this.displayType = displayType;
	}

	public CPULimitation getCpuLimitation() {
		return cpuLimitation;
	}

	public void setCpuLimitation(CPULimitation cpuLimitation) {
		this.cpuLimitation = cpuLimitation;
	}	
	
	/*
	 * returns source Id (logID where report source data)
	 * -- report type support "transaction" ,"log" 
	 *
	 * for transaction the returned "source id" is 
	 * projectId + @ + tranParadigmId
	 * */
	public String getSourceByElement() {
		// Reads the AggregationConf from the stored document. For a log report built with the log
		// aggregation builder it returns logId. For a transaction report built with the
		// transaction builder it joins projectId and tranParadigmId with "@", so p1 and t2 give
		// "p1@t2". Any other case returns null.
		if (doc == null)
			return null;
		
		Element elem = doc.getDocumentElement();
		if (elem == null )
			return null;
		
		if (getReportType() != null && getReportType().equals(LOG_TYPE)) {		
			
			/*get aggregation conf */
			Element aggregationConfElem = XMLUtil.getElementByTagName(elem, "AggregationConf");		
			if (aggregationConfElem != null) {
				
				String classKey = aggregationConfElem.getAttribute("builderClass");
				
				if (classKey != null && classKey.length() >  0) {
					if (classKey.equals("zalmerio.eye.data.aggregate.admin.LogAggregationConfBuilder")) {
						
						String logId = aggregationConfElem.getAttribute("logId");
						if (logId != null && logId.length() > 0) {
							return logId;
						}
					}					
				}
			}
		}else 	if (getReportType() != null && getReportType().equals(TRANSACTION_TYPE)) {		
			
			/*get aggregation conf */
			Element aggregationConfElem = XMLUtil.getElementByTagName(elem, "AggregationConf");			
			if (aggregationConfElem != null) {
				
				String classKey = aggregationConfElem.getAttribute("builderClass");
				if (classKey != null && classKey.length() >  0) {
		    		if (classKey.equals("zalmerio.logic.ui.aggregators.admin.TransactionAggregationConfBuilder")) {
		    			
		    			String projectId = aggregationConfElem.getAttribute("projectId");
		    			String tranId = aggregationConfElem.getAttribute("tranParadigmId");

		    			if (projectId != null && projectId.length()>0 && tranId != null && tranId.length() >0) {
		    				return projectId+"@"+tranId;
		    			}
		    		}
				}
			}
		}
		
		return null;
	}
	
	public ReportSourceInfo getSourceInfoByElement() {
		// Only log reports built with the log aggregation builder get info. The logId leads to the
		// source XML, which supplies the path, account and date presence. With no source XML the
		// result is null.
		if (doc == null)
			return null;
		
		Element elem = doc.getDocumentElement();
		if (elem == null )
			return null;
		
		ReportSourceInfo sourceInfo = null;
		
		if (getReportType() != null && getReportType().equals(LOG_TYPE)) {
			
			/*get aggregation conf */
			Element aggregationConfElem = XMLUtil.getElementByTagName(elem, "AggregationConf");		
			if (aggregationConfElem != null) {
				
				String classKey = aggregationConfElem.getAttribute("builderClass");
				
				if (classKey != null && classKey.length() >  0) {
						if (classKey.equals("zalmerio.eye.data.aggregate.admin.LogAggregationConfBuilder")) {
							
							String logId = aggregationConfElem.getAttribute("logId");
							
							if (logId != null && logId.length() > 0) {
								
								Element logElem = getSourceXML(logId);
								
								if (logElem != null) {
									// The info object exists as soon as the source XML is found,
									// even when no DataSource or RecordMask fills any of its
									// fields.
									sourceInfo = new ReportSourceInfo();									
								
									/*dir*/
									Element dsElem = XMLUtil.getElementByTagName(logElem, "DataSource");
				
									if (dsElem != null) {
										
										List list = XMLUtil.getChildsElementsByTagName(dsElem,"NameExpression");
																				
										// Each non-empty dir overwrites the one before, so the
										// last wins. For dirs "a", "" and "b", the path is "b"
										// after environment variables are replaced.
										for (int i=0;i<list.size();i++) {
											
											Element nexpElem = (Element)list.get(i);
											String dir = XMLUtil.getAttribute(nexpElem, "dir", "");
											
											if (dir != null && dir.length() > 0) {
												dir = ZalmerioUtil.replaceWithEnvVariables(dir);
												sourceInfo.setPath(dir);
											}
										}
										
										/*account info*/
										Element accountElem = XMLUtil.getElementByTagName(logElem, "Account");
										if (accountElem != null) {
											if ((sourceInfo.getPath() != null) && (sourceInfo.getPath().length() > 0) ) {
												
												String accountId = accountElem.getAttribute("id");
												if (accountId != null && accountId.length() > 0) {
													sourceInfo.setAccountId(accountId);
												}
												String accountName = accountElem.getAttribute("name");
												if (accountName != null && accountName.length() > 0) {
													sourceInfo.setAccountName(accountName);
												}
												String netAddress = accountElem.getAttribute("NetAddress");
												if (netAddress != null && netAddress.length() > 0) {
													sourceInfo.setHostName(netAddress);
												}
											}
										}										
									}
									
									/*timestamp*/
									Element recordMaskElem = XMLUtil.getElementByTagName(logElem, "RecordMask");
									
									// Date presence is set only when a path was found; otherwise
									// hasDate is left at the object's default.
									if (recordMaskElem != null) {
										if ((sourceInfo.getPath() != null) && (sourceInfo.getPath().length() > 0) ) {
											boolean hasDate = false;
											
											String dateIndexStr = recordMaskElem.getAttribute("dateIndex");
											if (dateIndexStr != null && dateIndexStr.length() > 0) {
												try {
													// A numeric dateIndex other than -1 means the log
													// has a date: "3" gives true, "-1" gives false. Text
													// that does not parse is ignored and leaves the
													// column check to decide.
													int dateIndex = Integer.parseInt(dateIndexStr);
													if (dateIndex != -1) {
														/*log has date*/
														hasDate = true;
													}
												} catch (Exception _e) {
												}						
											}
											if (!hasDate) {
												// When dateIndex does not show a date, any Column
												// whose type is "date" does.
												List columnsList = XMLUtil.getElementsByTagName(recordMaskElem, "Column");
												
												if (columnsList != null && columnsList.size() > 0) {
													Element columnElem = null;
													String type = null;
													for (int i=0;i<columnsList.size();i++) {
														columnElem = (Element)columnsList.get(i);
														type = columnElem.getAttribute("type");
														if (type != null && type.equals("date")) {
															hasDate = true;
															break;
														}
													}
												}
											}
											sourceInfo.setHasDate(hasDate);
										}									
									}
								}					
							}
					}					
				}			
			}
			
		}
		
		return sourceInfo;
	}

	/*
	 * returns element - XML log source configuration
	 * */
	public Element getSourceXML(String sourceId) {
		try {
			// Non-log reports return null. The report's own conf/<id>.xml is tried first, then the
			// site-wide log browser configuration file for the same id.
			if (getReportType() == null || !getReportType().equals(LOG_TYPE)) return null;
			File f = new File(getBaseFile(),"conf/"+sourceId+".xml").getAbsoluteFile();						
			
			if (!f.exists()) {
				
				f = SiteManagment.getInstance().getLogBrowserConfigFile(sourceId);
				
			}
			if (!f.exists()) return null;
			
			Document doc = XMLUtil.parseXML(f.getAbsolutePath());
			if (doc == null) return null;
			
			return doc.getDocumentElement();
		} catch (Exception e) {
			log.error("Failed to get source element "+sourceId,e);
			return null;
		}				
	}

	public int getDataDis() {
		return dataDis;
	}

	public void setDataDis(int dataDis) {
		this.dataDis = dataDis;
	}
	
	public FilterCollection getTimeRule() {
		return timeRule;
	}

	public void setTimeRule(FilterCollection timeRule) {
		this.timeRule = timeRule;
	}
	
	public boolean isGroup() {
		// The base report is never a group; a subclass can override this.
		return false;
	}
	
	/**
	 * Update report configuration with value from parameterized properties
	 * */
	
	public void updateFromProperties(Properties prop) {
		
		// Each property falls back to the current value, so absent keys leave fields unchanged. A
		// non-numeric timeToKeep or unit throws NumberFormatException before the time rule and
		// tasks are applied.
		setReportName(prop.getProperty(ATT_NAME, getReportName()));
		setTimeToKeep(Long.parseLong(prop.getProperty(ATT_TIME_TO_KEEP, String.valueOf(getTimeToKeep()))));		
		setResultsDeletionInterval(prop.getProperty(ATT_RESULTS_DELETION_INTERVAL, getResultsDeletionInterval()));		
		setResultsDeletionIntervalUnit(Integer.parseInt(prop.getProperty(ATT_RESULTS_DELETION_INTERVAL_UNIT, String.valueOf(getResultsDeletionIntervalUnit()))));		
		
		updateTimeRuleFromProperties(prop);
		updateTasks(prop);				
	}
	
	
	protected void updateTasks (Properties prop) {
				
		// A non-empty mailTo replaces the whole task list with a single MailTask; without it the
		// tasks stay as they are.
		String mailTo = prop.getProperty("mailTo");
		
		String mailSubject = prop.getProperty("mailSubject");
		
		if (mailTo != null && mailTo.length() > 0) {
			
			MailTask task = new MailTask();
						
			task.setToId(mailTo);	
			task.setFromId("systemAddress");
			
			// A missing subject becomes the literal text [REPORT_NAME].
			if (mailSubject == null || mailSubject.length() == 0) mailSubject = "[REPORT_NAME]";			
			task.setSubject(mailSubject);						
			
			tasks.clear();
			tasks.add(task);
			
		}				
	}
		
	protected void updateTimeRuleFromProperties (Properties prop) {
		
		// The input date pattern comes from configuration, with a fallback pattern of month, day,
		// year and time to the second.
		String dateFormatStr = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat","MM/dd/yyyy HH:mm:ss");
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
		SimpleDateFormat dateFormatMS = new SimpleDateFormat(dateFormatStr+".SSS");
				
		Date startTime = null;
		Date endTime = null;
		boolean found = false;
		
		String startTimeStr = prop.getProperty(ATT_START_TIME);		
		if (startTimeStr != null && startTimeStr.length() > 0) {
			found = false;
			
			//check long value
			try {
				// A plain number is read as epoch milliseconds. A number at or below 0 still
				// counts as found but leaves startTime null, so no pattern parsing is tried.
				long startTimeL = Long.parseLong(startTimeStr);
				if (startTimeL > 0) {
					startTime = new Date(startTimeL);				
				}
				found = true;
			}catch (Exception e) {}
			
			//check with ms
			if (!found) {
				try {			
					// The millisecond pattern is tried first because DateFormat.parse accepts a
					// leading match, so the plain pattern would succeed on a value with
					// milliseconds and drop them.
					startTime = dateFormatMS.parse(startTimeStr);
				}catch (Exception e) {}
				
				//without ms
				if (startTime == null) {
					try {			
						startTime = dateFormat.parse(startTimeStr);
					}catch (Exception e) {}
				}				
			}			
		}		
		
		String endTimeStr = prop.getProperty(ATT_END_TIME);
		
		if (endTimeStr != null && endTimeStr.length() > 0) {
			// found is reset so the start time's result does not stop the end time's pattern
			// parsing.
			found = false;
			
			/*check long value*/
			try {
				long endTimeL = Long.parseLong(endTimeStr);
				if (endTimeL > 0) {
					endTime = new Date(endTimeL);				
				}
				found =true;
			}catch (Exception e) {}
			
			/*check with ms*/
			if (!found) {
				try {			
					endTime = dateFormatMS.parse(endTimeStr);
				}catch (Exception e) {}
				
				/*without ms*/
				if (endTime == null) {
					try {			
						endTime = dateFormat.parse(endTimeStr);
					}catch (Exception e) {}
				}										
			}
		}
		
		// The rule is updated only when at least one bound was read, and updateTime then rejects
		// an end that has no start.
		if (startTime != null || endTime != null) {
			updateTime(startTime, endTime);
		}		
	}
	
	public boolean updateTime(long startTime, long endTime) {
		// A bound at or below 0 becomes null, meaning no limit on that side; for example, start
		// 5000 and end 0 give a rule with no end.
		return updateTime(startTime > 0? new Date(startTime):null, endTime > 0 ? new Date(endTime) : null);
	}
	
	public boolean updateTime(Date startDate, Date endDate) {
		
		// An end with no start returns false and keeps the current time rule. A start alone gives
		// an open-ended range.
		if (startDate == null && endDate != null) {
			return false;	
		}
		
		// Builds a new collection holding one DateFilter and replaces timeRule with it; fc is not
		// touched.
		FilterCollection col = new FilterCollection();
		col.setId("customTimeFilter");
		col.setName("customTimeFilter");
		
		DateFilter filter = new DateFilter();
		
		filter.setMinDate(startDate);
		filter.setMaxDate(endDate);	
		// Called after both bounds are set, so it sees the new minimum date.
		filter.updateMinTime();		
		filter.setTimeType(-1);
		filter.setTimeGap(-1);		
		
		col.addFilter(filter);
		
		setTimeRule(col);
		
		return true;
	}

	public boolean isNeedsUserInput() {
		return needsUserInput;
	}

	public void setNeedsUserInput(boolean needsUserInput) {
		this.needsUserInput = needsUserInput;
	}

	public boolean isExportToPDF() {
		return exportToPDF;
	}

	public void setExportToPDF(boolean exportToPDF) {
		this.exportToPDF = exportToPDF;
	}
	

}
