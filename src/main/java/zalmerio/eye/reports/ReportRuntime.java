/*
 * Holds the id, times, status, execution info and nested sub-report results of one report run, and
 * moves them to and from XML, mainly a "runtime.xml" file under a base directory. Loading goes
 * through loadData(File, query) into setConfiguration or setBasicConfiguration. These read the
 * attributes, then take execution info either from an inline element or from an
 * "executionStatus.xml" file beside it. setConfiguration also builds each SubReportRuntime and
 * gives it a base directory derived from this one. Saving goes through saveData() and
 * getConfiguration, and every file path is resolved against the base file.
 */
package zalmerio.eye.reports;

import java.io.File;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

public class ReportRuntime implements XmlCofingFile {
    public static final String ATT_ID = "id";
	public static final String START_TIME = "startTime";
	public static final String END_TIME = "endTime";
	public static final String RUNNING_TIME = "runningTime";
	public static final String STATUS = "Status";
	public static final String REPORT_RUNTIME_TAG = "ReportRuntime";
	
	/**
	 * One shared instance, ordering runs by start time and then by end time.
	 */
	public static ReportRuntimeComparator reportRuntimeComparator = new ReportRuntimeComparator();

	/**
	 * A value of -1 means the time is unknown; loadData(Element) also resets a missing attribute
	 * to -1.
	 */
	protected long startTime = -1;
	protected long endTime = -1;
	protected long runningTime = -1;
	protected String id = "";
	/**
	 * Stays null until configuration or setSubReports runs; getConfiguration writes no children
	 * while it is null.
	 */
	protected SubReportRuntime[] subReports	=	null;
	/**
	 * Also 0 after loading when the Status attribute is absent, because 0 is the default passed to
	 * XMLUtil.getAttribute.
	 */
	protected int status = 0;
	protected ExecutionInfo executionInfo;
	protected Report sourceReport = null;
    protected String sourceDisplayName = "Report";

	protected File baseFile;
    
    protected ReportRuntime parentReportRuntime;
	
	public String getId() {
		return id;
	}
	public void setId(String _id) {
		this.id = _id;
	}
    
    /**
     * A missing or empty time attribute leaves the current value unchanged, while a non-numeric
     * one makes Long.parseLong throw. The inline ExecutionInfo element takes priority; otherwise
     * execution info comes from the external file, which must be found under the base file, so set
     * the base file first.
     */
    public void setBasicConfiguration(Element elem){
        if (elem == null)
            return;
        setId(elem.getAttribute(ATT_ID));
        
        String time = elem.getAttribute(START_TIME);
        if (time != null && time.length() > 0)
            setStartTime(Long.parseLong(time));
        time = elem.getAttribute(END_TIME);
        if (time != null && time.length() > 0)
            setEndTime(Long.parseLong(time));        
        time = elem.getAttribute(RUNNING_TIME);
        if (time != null && time.length() > 0)
            setRunningTime(Long.parseLong(time));
        setStatus(XMLUtil.getAttribute(elem, STATUS, 0));
        Element e = XMLUtil.getElementByTagName(elem, "ExecutionInfo");
        if (e != null){
            this.executionInfo = new ExecutionInfo();
            this.executionInfo.setConfiguration(e);
        } else
            loadExternalExecutionInfo();        
    }
    
	public void setConfiguration(Element elem) {
        setConfiguration(elem, null);
    }
    
    /**
     * Replaces the sub-report array on every call, leaving an empty array when there are no
     * SubReportRuntime children. A child with a classKey is created through ClassResourceManager,
     * and a plain SubReportRuntime is used if that yields null. The child gets its base file
     * before it is configured so its own external files resolve in the right place. For example,
     * base "/runs/r1" with child id "s2" gives "/runs/r1/s2", unless the child asks for its
     * parent's base file or has no id.
     */
    public void setConfiguration(Element elem, ReportRuntimeQuery query){
        if (elem == null)
			return;
        setBasicConfiguration(elem);
        List list = XMLUtil.getChildsElementsByTagName(elem, "SubReportRuntime");
        subReports	=	new SubReportRuntime[list.size()];
        for (int i = 0; i < subReports.length; i++){
            Element e = (Element)list.get(i);
            String classKey = e.getAttribute("classKey");
            if (classKey != null && classKey.length() > 0)
                subReports[i] = (SubReportRuntime)ClassResourceManager.createObject(classKey);
            if (subReports[i] == null)
                subReports[i] = new SubReportRuntime();
            
            String id = e.getAttribute("id");
            if (subReports[i].useParentBaseFile() || id == null || id.length() == 0)
                subReports[i].setBaseFile(getBaseFile());
            else
                subReports[i].setBaseFile(new File(getBaseFile(), id));
            // The query is passed down only when present, so its date range and basic-only flag
            // reach nested sub-reports too.
            if (query == null)
                subReports[i].setConfiguration(e);
            else
                subReports[i].setConfiguration(e, query);
		}
    }

	/**
	 * Writes every attribute, including -1 for unknown times. Execution info is nested only when
	 * it is marked to be saved internally; otherwise saveData() writes it to its own file.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(REPORT_RUNTIME_TAG);
        elem.setAttribute(ATT_ID, getId());
		elem.setAttribute(START_TIME, Long.toString(getStartTime()));
		elem.setAttribute(END_TIME, Long.toString(getEndTime()));
		elem.setAttribute(RUNNING_TIME, Long.toString(getRunningTime()));
		elem.setAttribute(STATUS, String.valueOf(getStatus()));
		if (subReports != null)
			for (int i = 0; i < subReports.length; i++)
				elem.appendChild(subReports[i].getConfiguration(doc));
        if (this.executionInfo != null  && this.executionInfo.isSaveInternally()) {
            Element e = this.executionInfo.getConfiguration(doc);
            if (e != null)
                elem.appendChild(e);
        }
		return elem;
	}

	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public File getBaseFile() {
		return baseFile;
	}

	public void setBaseFile(File baseFile) {
		this.baseFile = baseFile;
	}

	/**
	 * A lighter form than getConfiguration: only start and end time are written, under the same
	 * tag, and loadData(Element) reads them back.
	 */
	public Element saveData(Document doc){
		Element elem = doc.createElement(REPORT_RUNTIME_TAG);
		elem.setAttribute(START_TIME, String.valueOf(getStartTime()));
		elem.setAttribute(END_TIME, String.valueOf(getEndTime()));
		return elem;
	}

	public void loadData(Element elem){
    	String startTime = elem.getAttribute(START_TIME);
		setStartTime(startTime != null && startTime.length() > 0? Long.parseLong(startTime) : -1);
        String endTime = elem.getAttribute(END_TIME);
		setEndTime(endTime != null && endTime.length() > 0? Long.parseLong(endTime) : -1);
	}

	/**
	 * Failures are printed and swallowed, so a caller cannot tell whether the files were written.
	 * External execution info is saved after runtime.xml, into the same base directory.
	 */
	public void saveData(){
		try {
			Document doc = XMLUtil.buildXml();
			doc.appendChild(getConfiguration(doc));
			File f = new File(getBaseFile(), "runtime.xml");
			XMLUtil.saveXml(doc, f);
            if (executionInfo != null && !executionInfo.isSaveInternally()) {
                executionInfo.saveData(getBaseFile());
            }
		} catch (Exception e){
			e.printStackTrace();
		}
    }

	/**
	 * A missing file or an unparsed document leaves this object unchanged. A query with basicOnly
	 * set skips the sub-reports entirely, and a new ReportRuntimeQuery has that flag on by
	 * default.
	 */
	public void loadData(File f, ReportRuntimeQuery query) {
		try {
			if (!f.exists())
				return;
			Document doc = XMLUtil.parseXML(f.getAbsolutePath());
			if (doc == null)
				return;
            if (query != null && query.isBasicOnly())
                setBasicConfiguration(doc.getDocumentElement());
            else
                setConfiguration(doc.getDocumentElement(), query);
		} catch (Exception e){
			e.printStackTrace();
		}
	}

    /**
     * Passing no query means the full configuration, including all sub-reports, is loaded.
     */
    public void loadData(){
        loadData(new File(getBaseFile(), "runtime.xml"), null);
    }

    public void loadExternalExecutionInfo(){        
        loadExternalExecutionInfo(new File(getBaseFile(), "executionStatus.xml"));
    }
    
    /**
     * Marks the loaded info as not saved internally, so the next saveData() writes it back to its
     * own file instead of embedding it in runtime.xml. A missing file keeps any existing execution
     * info.
     */
    public void loadExternalExecutionInfo(File f){
		try {
			if (!f.exists())
				return;
			Document doc = XMLUtil.parseXML(f.getAbsolutePath());
            this.executionInfo = new ExecutionInfo();
            this.executionInfo.setConfiguration(doc.getDocumentElement());
            this.executionInfo.setSaveInternally(false);
        } catch (Exception e){
			e.printStackTrace();
		}
    }

	public SubReportRuntime[] getSubReports() {
		return subReports;
	}

	public void setSubReports(SubReportRuntime[] subReports) {
		this.subReports = subReports;
	}

	public long getRunningTime() {
		return runningTime;
	}

	public void setRunningTime(long runningTime) {
		this.runningTime = runningTime;
	}
    
     public void setStatus(int status){
		this.status = status;
	}

	public int getStatus(){
		return status;
	}

    public ReportRuntime getParentReportRuntime() {
        return this.parentReportRuntime;
    }

    public void setParentReportRuntime(ReportRuntime parentReportRuntime) {
        this.parentReportRuntime = parentReportRuntime;
    }

	/**
	 * Uses this object's sub-report count as the shape: subRuntimes[j][i] is sub-report j of run
	 * i, and each column is merged by this object's own sub-report j. Start is the first run's
	 * start, later replaced by any smaller positive start; end is the largest end. For example,
	 * starts 500, 300, -1 give 300. Times are only computed when this object has sub-reports,
	 * otherwise the result keeps 0 and 0. The result carries no id or status.
	 */
	public ReportRuntime mergeRuntimes(ReportRuntime[] runtimes){
		ReportRuntime result = new ReportRuntime();
		long startTime = 0;
		long endTime = 0;
		if (subReports != null && subReports.length > 0){
			SubReportRuntime[][] subRuntimes = new SubReportRuntime[subReports.length][runtimes.length];
			for (int i = 0; i < runtimes.length; i++){
				SubReportRuntime[] currSubRuntimes = runtimes[i].getSubReports();
				for (int j = 0; j < currSubRuntimes.length; j++)
					subRuntimes[j][i] = currSubRuntimes[j];
				if (startTime == 0 || runtimes[i].getStartTime() > 0 && runtimes[i].getStartTime() < startTime)
					startTime = runtimes[i].getStartTime();
				if (endTime == 0 || runtimes[i].getEndTime() > endTime)
					endTime = runtimes[i].getEndTime();
			}
			SubReportRuntime[] currSubRuntimes = new SubReportRuntime[subReports.length];
			for (int i = 0; i < subRuntimes.length; i++)
				currSubRuntimes[i] = subReports[i] == null? null : subReports[i].mergeRuntimes(subRuntimes[i]);
			result.setSubReports(currSubRuntimes);
		}
		result.setStartTime(startTime);
		result.setEndTime(endTime);
		return result;
	}

    public ExecutionInfo getExecutionInfo() {
        return executionInfo;
    }

    public void setExecutionInfo(ExecutionInfo executionInfo) {
        this.executionInfo = executionInfo;
    }
    
    /**
     * Sorts in ascending order; for example, (start 100, end 200) against (100, 300) gives -1.
     * When either argument is null it returns 0.
     */
    private static class ReportRuntimeComparator implements Comparator{
        public int compare(Object o1, Object o2) {
            if (o1 == null || o2==null) 
                return 0;
            if (o1 == null) 
                return -1;
            if (o2 == null) 
                return 1;
            ReportRuntime rr1 = (ReportRuntime)o1;
            ReportRuntime rr2 = (ReportRuntime)o2;
            return rr1.getStartTime() > rr2.getStartTime() ? 1 : rr1.getStartTime() < rr2.getStartTime() ? -1 : 
                rr1.getEndTime() > rr2.getEndTime() ? 1 : rr1.getEndTime() < rr2.getEndTime() ? -1 : 0 ;
        }
    }

    public Report getSourceReport() {
        return sourceReport;
    }

    public void setSourceReport(Report sourceReport) {
        this.sourceReport = sourceReport;
    }

    public String getSourceDisplayName() {
        return sourceDisplayName;
    }

    public void setSourceDisplayName(String sourceDisplayName) {
        this.sourceDisplayName = sourceDisplayName;
    }
}
