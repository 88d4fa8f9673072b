/*
 * Holds one aggregation case result: totals, a time range, a status, identifying strings, optional
 * source info and lists of time-frame results grouped by frame key. setConfiguration reads all of
 * this from a DOM element and getConfiguration writes it back. save writes each frame's text
 * record line to files under a base path. load points log browsing managers at a directory and
 * hands them to a builder. getMergeKey and getMergedFramesList support treating several results
 * with the same type, report, runtime and id as one.
 */
package zalmerio.eye.reports.agg.result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.util.XMLUtil;

public class AggCaseResult implements Cloneable {

    /**
     * Element name written by getBasicConfiguration; setBasicConfiguration reads the attributes
     * without checking this name.
     */
    public static final String CASE_RESULT_TAG = "CaseResult";

    public static final String TOTAL_ATT = "total";

    public static final String START_TIME_ATT = "startTime";

    public static final String END_TIME_ATT = "endTime";

    public static final String STATUS_ATT = "status";

    public static final String ID_ATT = "id";

    public static final String TYPE_ATT = "type";

    public static final String NAME_ATT = "name";

    public static final String GROUP_ATT = "group";

    public static final String SUB_GROUP_ATT = "subGroup";

    public static final String DESC_ATT = "desc";

    public static final String DEFAULT_FRAME_KEY_ATT = "defaultFrameKey";

    public static final String FRAME_KEY_ATT = "frameKey";

    public static final String FRAMES_RESULT_TAG = "FramesResult";

    public static final String RESULTS_TO_DISPLAY_ATT = "resultsToDisplay";

    /**
     * File name used by getSimpleFile inside the per-id directory, and also the name passed to
     * getLogBrowserManager in loadData.
     */
    public static final String AGG_CASE_RESULT_FILE = "aggCaseResult.log";

    /**
     * Only used as the manager name in loadOverTimeData; getOverTimeFile names its file from the
     * id instead.
     */
    public static final String AGG_CASE_TIME_FRAMES_FILE = "aggCaseTimeFrames.log";

    public static final String MINUTE_FRAME_KEY = "minute";

    public static final String HOUR_FRAME_KEY = "hour";

    public static final String DAY_FRAME_KEY = "day";

    public static final String ALL_FRAME_KEY = "all";

    protected static final Logger log = Logger.getLogger(AggCaseResult.class);

    protected long startTime;

    protected long endTime;

    protected long total;

    protected int status;

    protected String id = "";

    protected String name = "";

    protected String group = "";

    protected String subGroup = "";

    protected String desc = "";

    /**
     * -1 is both the initial value and what setBasicConfiguration stores when the attribute is
     * absent.
     */
    protected int resultsToDisplay = -1;

    protected AggSourceInfo sourceInfo = null;

    /**
     * Frame key to List of AggTimeCaseResult; getConfiguration and writeDataOverTime walk its keys
     * in HashMap order, so frame groups come out in no fixed order.
     */
    protected HashMap framesMap = new HashMap();

    /**
     * Merge key to a HashMap of frame key to List, read by getMergedFramesList; within this class
     * it is only cleared and read.
     */
    protected HashMap mergedFramesMap = new HashMap();

    protected String defaultFrameKey = "";

    protected String path;

    /**
     * Read only by getMergeKey, where its report and runtime ids become part of the key.
     */
    protected ReportRuntimeUnit sourceUnit=null;

    public AggCaseResult() {
        super();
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

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    /**
     * A null element changes nothing; otherwise both frame maps are cleared first and every field
     * is reset, so an attribute that is absent restores its default (0, empty or -1) instead of
     * keeping the current value.
     */
    public void setBasicConfiguration(Element elem) {
        if (elem == null)
            return;
        framesMap.clear();
        mergedFramesMap.clear();

        setTotal(XMLUtil.getAttribute(elem, TOTAL_ATT, 0L));
        setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, 0L));
        setEndTime(XMLUtil.getAttribute(elem, END_TIME_ATT, 0L));
        setStatus(XMLUtil.getAttribute(elem, STATUS_ATT, 0));

        setId(XMLUtil.getAttribute(elem, ID_ATT, ""));
        setName(XMLUtil.getAttribute(elem, NAME_ATT, ""));
        setGroup(XMLUtil.getAttribute(elem, GROUP_ATT, ""));
        setSubGroup(XMLUtil.getAttribute(elem, SUB_GROUP_ATT, ""));
        setDesc(XMLUtil.getAttribute(elem, DESC_ATT, ""));
        setDefaultFrameKey(XMLUtil.getAttribute(elem, DEFAULT_FRAME_KEY_ATT, ""));
        setResultsToDisplay(XMLUtil
                .getAttribute(elem, RESULTS_TO_DISPLAY_ATT, -1));
        setSourceInfo(AggSourceInfo.createSourceInfo(elem));
    }

    /**
     * Basic configuration must come first because it clears framesMap; in the other order the
     * frames just read would be wiped.
     */
    public void setConfiguration(Element elem) {
        setBasicConfiguration(elem);
        setTimeConfiguration(elem);
    }

    /**
     * FramesResult children without a frameKey are skipped; two children with the same key, say
     * both "hour", leave only the later list because setFramesList replaces the map entry.
     */
    protected void setTimeConfiguration(Element elem) {
        List list = XMLUtil.getChildsElementsByTagName(elem, FRAMES_RESULT_TAG);
        for (int i = 0; i < list.size(); i++) {
            Element framesElem = (Element) list.get(i);
            String key = XMLUtil.getAttribute(framesElem, FRAME_KEY_ATT, null);
            if (key != null) {
                List framesList = new ArrayList();
                List elemList = XMLUtil.getChildsElementsByTagName(framesElem,
                        "TimeCaseResult");
                for (int j = 0; j < elemList.size(); j++) {
                    Element e = (Element) elemList.get(j);
                    // Overridable factory, so a subclass can have its own AggTimeCaseResult
                    // subtype built here.
                    AggTimeCaseResult result = createTimeResult();
                    result.setConfiguration(e);
                    framesList.add(result);
                }
                setFramesList(key, framesList);
            }
        }
    }

    protected AggTimeCaseResult createTimeResult() {
        return new AggTimeCaseResult();
    }

    /**
     * Also writes the type attribute from getType, which setBasicConfiguration does not read back;
     * source info is appended only when both it and its element are non-null.
     */
    public Element getBasicConfiguration(Document doc) {
        Element e = doc.createElement(CASE_RESULT_TAG);
        e.setAttribute(TOTAL_ATT, String.valueOf(getTotal()));
        e.setAttribute(START_TIME_ATT, String.valueOf(getStartTime()));
        e.setAttribute(END_TIME_ATT, String.valueOf(getEndTime()));
        e.setAttribute(STATUS_ATT, String.valueOf(getStatus()));
        e.setAttribute(ID_ATT, getId());
        e.setAttribute(NAME_ATT, getName());
        e.setAttribute(DESC_ATT, getDesc());
        e.setAttribute(TYPE_ATT, getType());
        e.setAttribute(GROUP_ATT, getGroup());
        e.setAttribute(SUB_GROUP_ATT, getSubGroup());
        e.setAttribute(DEFAULT_FRAME_KEY_ATT, getDefaultFrameKey());
        e.setAttribute(RESULTS_TO_DISPLAY_ATT, String
                .valueOf(getResultsToDisplay()));
        if (getSourceInfo() != null) {
            Element elem = getSourceInfo().getConfiguration(doc);
            if (elem != null)
                e.appendChild(elem);
        }
        return e;
    }

    public Element getConfiguration(Document doc) {
        Element e = getBasicConfiguration(doc);
        Iterator iter = framesMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            List list = getFramesList(key);
            Element elem = doc.createElement(FRAMES_RESULT_TAG);
            elem.setAttribute(FRAME_KEY_ATT, key);
            for (int i = 0; i < list.size(); i++) {
                AggTimeCaseResult result = (AggTimeCaseResult) list.get(i);
                elem.appendChild(result.getConfiguration(doc));
            }
            e.appendChild(elem);
        }
        return e;
    }

    /**
     * First field of every record written by write, so records of a subclass carry that subclass's
     * class name.
     */
    protected String getInstanceKey() {
        return getClass().getName();
    }

    /**
     * Writes two files: the frame records via saveData under baseFile/id, then the same records
     * via saveOverTimeData in id.log.
     */
    public void save(File baseFile) {
        saveData(baseFile);
        saveOverTimeData(baseFile);
    }

    /**
     * Any exception from opening or writing is logged with the case name and not rethrown; the
     * stream is closed in finally, and a close failure is logged on its own.
     */
    public void saveData(File baseFile) {
        File resultFile = getSimpleFile(baseFile);
        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(resultFile);

            // The case id is passed as parentId, so each frame line written refers back to this
            // case.
            writeData(fos, getId());

        } catch (Exception e) {
            log.error("Failed to save statistics totals for " + getName());

        } finally {
            if (fos != null) {
                try {
                    fos.close();

                } catch (IOException e) {
                    log.error("Failed to save computation results for " + id, e);
                }
            }
        }
    }

    public void saveOverTimeData(File baseFile) {
        File resultFile = getOverTimeFile(baseFile);
        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(resultFile);

            writeDataOverTime(fos, getId());

        } catch (Exception e) {
            log.error("Failed to save statistics totals for " + getName());

        } finally {
            if (fos != null) {
                try {
                    fos.close();

                } catch (IOException e) {
                    log.error("Failed to save computation results for " + id, e);
                }
            }
        }
    }

    /**
     * An existing regular file is used as is; otherwise baseFile is taken as a directory, so base
     * /r and id "c1" give /r/c1.log. When it is a file, getSimpleFile returns the same file, so
     * save's second write replaces the first's content.
     */
    protected File getOverTimeFile(File baseFile) {
        if (baseFile != null && baseFile.isFile())
            return baseFile;
        String fileName = getId() + ".log";
        return new File(baseFile, fileName);
    }

    /**
     * For base /r and id "c1" the result is /r/c1/aggCaseResult.log, with /r/c1 created first if
     * it is missing.
     */
    protected File getSimpleFile(File baseFile) {
        if (baseFile != null && baseFile.isFile())
            return baseFile;
        File resultDir = new File(baseFile, id);
        if (!resultDir.exists()) {
            resultDir.mkdirs();
        }
        return new File(resultDir, AGG_CASE_RESULT_FILE);
    }

    public void write(OutputStream os) throws Exception {
        write(os, null);
    }

    /**
     * Builds one line with fields joined by "*;*": instance key, id, name, group, subGroup,
     * parentId or "-" when null, start, end, total, the current time, then a closing "-" and a
     * newline. The bytes use the platform default charset.
     */
    public void write(OutputStream os, String parentId) throws Exception {
        String sep = "*;*";
        StringBuffer sb = new StringBuffer();
        sb.append(getInstanceKey() + sep);
        sb.append(getId() + sep);
        sb.append(getName() + sep);
        sb.append(getGroup() + sep);
        sb.append(getSubGroup() + sep);
        sb.append((parentId != null ? parentId : "-") + sep);
        sb.append(getStartTime() + sep);
        sb.append(getEndTime() + sep);
        sb.append(getTotal() + sep);
        // Time of writing, not of the data, so writing the same object twice gives lines that
        // differ here.
        sb.append(System.currentTimeMillis() + sep);
        sb.append("-");
        sb.append("\n");
        os.write(sb.toString().getBytes());

    }

    /**
     * Each frame result writes its own line with the given parentId; an empty framesMap writes
     * nothing.
     */
    public void writeDataOverTime(OutputStream os, String parentId)
            throws Exception {
        Iterator iter = framesMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            List list = getFramesList(key);
            for (int i = 0; i < list.size(); i++) {
                AggTimeCaseResult result = (AggTimeCaseResult) list.get(i);
                result.write(os, parentId);

            }
        }
    }

    /**
     * Delegates to writeDataOverTime, so saveData and saveOverTimeData produce the same lines;
     * this case's own line from write is written by neither.
     */
    public void writeData(OutputStream os, String parentId) throws Exception {
        writeDataOverTime(os, parentId);
    }

    /**
     * One builder receives the results manager from loadData and then the time-frames manager from
     * loadOverTimeData, in that order.
     */
    public void load(File logBaseFile) {
        AggCaseResultBuilder builder = new AggCaseResultBuilder();
        loadData(logBaseFile, builder);
        loadOverTimeData(logBaseFile, builder);

    }

    /**
     * Does nothing when the path is null, has no parent or does not exist, and returns without
     * calling the builder when the configuration has no NameExpression element.
     */
    public void loadData(File logBaseFile, AggCaseResultBuilder builder) {
        if (logBaseFile == null || logBaseFile.getParentFile() == null
                || !logBaseFile.exists())
            return;
        SiteManagment mgmt = SiteManagment.getInstance();
        try {
            LogBrowsingManager resultsLbm = mgmt
                    .getLogBrowserManager(AGG_CASE_RESULT_FILE);
            // Set before the configuration is read, so the element returned below already reflects
            // this directory.
            LogAdminHelper.setLogDirectory(resultsLbm, logBaseFile
                    .getAbsolutePath());
            Document doc = XMLUtil.buildXml();
            Element elem = resultsLbm.getConfiguration(doc);
            NodeList list = elem
                    .getElementsByTagName("NameExpression");
            if (list == null || list.getLength() == 0)
                return;

            // Only the first NameExpression gets its dir rewritten to the absolute path; a fresh
            // manager is then built from the edited element.
            Node node = list.item(0);
            if (node instanceof Element) {
                ((Element) node).setAttribute("dir", logBaseFile
                        .getAbsolutePath());
            }
            resultsLbm = (LogBrowsingManager) mgmt
                    .getDataBrowserFromElement(elem);
            builder.setLbm(resultsLbm);
            resultsLbm.dispose();

        } catch (Exception e) {
            log.error("Failed to load computation results log browsing manager from "
                            + logBaseFile.getAbsolutePath(), e);
        }
    }

    /**
     * Unlike loadData, the path need not exist and setLogDirectory is not called; the directory
     * comes only from the dir attribute.
     */
    protected void loadOverTimeData(File logBaseFile, AggCaseResultBuilder builder) {
        if (logBaseFile == null || logBaseFile.getParentFile() == null )
            return;
        SiteManagment mgmt = SiteManagment.getInstance();
        try {
            LogBrowsingManager resultsLbm = mgmt
                    .getLogBrowserManager(AGG_CASE_TIME_FRAMES_FILE);
            Document doc = XMLUtil.buildXml();
            Element elem = resultsLbm.getConfiguration(doc);
            NodeList list = elem
                    .getElementsByTagName("NameExpression");
            if (list == null || list.getLength() == 0)
                return;

            Node node = list.item(0);
            if (node instanceof Element) {
                ((Element) node).setAttribute("dir", logBaseFile
                        .getAbsolutePath());
            }
            resultsLbm = (LogBrowsingManager) mgmt
                    .getDataBrowserFromElement(elem);
            builder.setLbm(resultsLbm);
            resultsLbm.dispose();

        } catch (Exception e) {
            log.error("Failed to load computation results log browsing manager from "
                            + logBaseFile.getAbsolutePath(), e);
        }
    }


    public List getFramesList() {
        return getFramesList(getDefaultFrameKey());
    }

    /**
     * A null key returns null, as does a key with no entry.
     */
    public List getFramesList(String key) {
        if (key == null)
            return null;
        return (List) framesMap.get(key);
    }

    public void setFramesList(String key, List framesList) {
        framesMap.put(key, framesList);
    }

    /**
     * Creates the list on first use; a null result is still appended to the list but gets no frame
     * key.
     */
    public void addFrameCaseResult(String key, AggTimeCaseResult result) {
        List list = getFramesList(key);
        if (list == null) {
            list = new ArrayList();
            framesMap.put(key, list);
        }
        if (result != null)
            result.setFrameKey(key);
        list.add(result);
    }

    /**
     * Falls back to the unmerged framesMap list only when no map exists for mergeKey; if that map
     * exists but lacks the key, null is returned.
     */
    public List getMergedFramesList(String mergeKey, String key) {
        if (mergeKey == null || key == null)
            return null;
        HashMap map = (HashMap) mergedFramesMap.get(mergeKey);
        if (map != null)
            return (List) map.get(key);
        return getFramesList(key);
    }

    /**
     * Hook for merging another result into this one; does nothing by default.
     */
    public void mergeResults(AggCaseResult result) {
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getResultsToDisplay() {
        return resultsToDisplay;
    }

    public void setResultsToDisplay(int resultsToDisplay) {
        this.resultsToDisplay = resultsToDisplay;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDefaultFrameKey() {
        return defaultFrameKey;
    }

    public void setDefaultFrameKey(String defaultFrameKey) {
        this.defaultFrameKey = defaultFrameKey;
    }

    public HashMap getFramesMap() {
        return framesMap;
    }

    public void setFramesMap(HashMap framesMap) {
        this.framesMap = framesMap;
    }

    public AggSourceInfo getSourceInfo() {
        return sourceInfo;
    }

    public void setSourceInfo(AggSourceInfo sourceInfo) {
        this.sourceInfo = sourceInfo;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getSubGroup() {
        return subGroup;
    }

    public void setSubGroup(String subGroup) {
        this.subGroup = subGroup;
    }

    /**
     * Fixed value that becomes the type attribute in getBasicConfiguration and the first part of
     * the merge key.
     */
    public String getType() {
        return "logAgg";
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares framesMap, mergedFramesMap,
     * sourceInfo and sourceUnit with this object; on failure the error is logged and null is
     * returned.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (Exception e) {
            log.error("Failed to clone case result", e);
        }
        return null;
    }

    
    /**
     * Gets the merge key. Two (or more) AggCaseResult are considered as the 
     * same one if they have the same merge key. The merge key depends on
     * type, parent report and parent runtime identifiers 
     * and aggregation id.
     */
    public String getMergeKey(){
        // The report and runtime parts are each added only when present: type "logAgg", report
        // "r1", runtime "t1" and id "c1" give "logAgg_r1_t1_c1", while without a source unit the
        // key is "logAgg_c1".
        StringBuffer buffer=new StringBuffer();
        buffer.append(getType());
        buffer.append("_");
        if (sourceUnit!=null && sourceUnit.getReport()!=null){
            buffer.append(sourceUnit.getReport().getId());
            buffer.append("_");            
        }
        if (sourceUnit!=null && sourceUnit.getRuntime()!=null){
            buffer.append(sourceUnit.getRuntime().getId());
            buffer.append("_");            
        }
        buffer.append(getId());
        return buffer.toString();
    }

    public ReportRuntimeUnit getSourceUnit() {
        return sourceUnit;
    }

    public void setSourceUnit(ReportRuntimeUnit sourceUnit) {
        this.sourceUnit = sourceUnit;
    }

}
