/*
 * Holds one health unit's result: id, status, time span, frame lists keyed by frame name, and a
 * tree of computation results. setConfiguration reads the attributes and the FramesResult groups
 * of HealthTimeUnitResult, then loads computation results from the base directory.
 * getConfiguration writes the same data back and, as a side effect, writes the computation results
 * to computationResults.gz in the base directory. setCompResults also replaces the times with the
 * results' own times and indexes the whole result tree. mergeResult and getResultByTime build new
 * units for the sub-report's merge and time-slice paths.
 */
package zalmerio.eye.reports.health.result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.ComputationResultsBuilder;
import zalmerio.eye.computation.MultiComputationResults;
import zalmerio.eye.reports.ReportRuntimeQuery;
import zalmerio.eye.util.XMLUtil;

public class HealthUnitResult
{
    public final static String UNIT_RESULT_TAG = "UnitResult";
    public final static String TOTAL_ATT = "total";
    public final static String START_TIME_ATT = "startTime";
    public final static String END_TIME_ATT = "endTime";
    public final static String STATUS_ATT = "status";
    public final static String ID_ATT = "id";
    public final static String DEFAULT_FRAME_KEY_ATT = "defaultFrameKey";
    public final static String FRAME_KEY_ATT = "frameKey";
    public final static String FRAMES_RESULT_TAG = "FramesResult";

    public final static String RESULTS_LOG_FILE_PATH = "file";

    //frames
    public final static String MINUTE_FRAME_KEY = "minute";
    public final static String HOUR_FRAME_KEY = "hour";
    public final static String DAY_FRAME_KEY = "day";

    protected final static Logger log = Logger.getLogger(HealthUnitResult.class);
    protected long startTime;
    protected long endTime;
    protected ComputationResults compResults;
    protected int status;
    protected String id = "";
    /**
     * Maps each unique id to its computation results, including every member of nested
     * multi-results.
     */
    protected HashMap resultsUnits = new HashMap();
    /**
     * Maps a frame key to a List of HealthTimeUnitResult.
     */
    protected HashMap framesMap = new HashMap();
    protected String defaultFrameKey = "";

    /**
     * Must be set before getConfiguration, which writes the results file here. With a null parent,
     * java.io.File resolves the name relative to the working directory.
     */
    protected File baseFile;


    public long getEndTime()
    {
        return endTime;
    }

    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public File getBaseFile()
    {
        return baseFile;
    }

    public void setBaseFile(File baseFile)
    {
        this.baseFile = baseFile;
    }

    public void setConfiguration(Element elem)
    {
        setConfiguration(elem, null);
    }

    public void setConfiguration(Element elem, ReportRuntimeQuery query)
    {
        if (elem == null)
            return;
        framesMap.clear();

        // Absent attributes default to 0 or an empty string.
        setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, 0L));
        setEndTime(XMLUtil.getAttribute(elem, END_TIME_ATT, 0L));
        setStatus(XMLUtil.getAttribute(elem, STATUS_ATT, 0));
        setId(XMLUtil.getAttribute(elem, ID_ATT, ""));
        setDefaultFrameKey(XMLUtil.getAttribute(elem, DEFAULT_FRAME_KEY_ATT, ""));

        List list = XMLUtil.getChildsElementsByTagName(elem, FRAMES_RESULT_TAG);
        Element framesElem = null;
        String key = null;
        for (int i = 0; i < list.size(); i++)
        {
            framesElem = (Element) list.get(i);
            key = XMLUtil.getAttribute(framesElem, FRAME_KEY_ATT, null);
            // Groups without a frameKey are skipped. A repeated key replaces the earlier list.
            if (key != null)
            {
                List framesList = new ArrayList();
                List elemList = XMLUtil.getChildsElementsByTagName(framesElem, HealthTimeUnitResult.TIME_UNIT_RESULT_TAG);
                Element e = null;
                HealthTimeUnitResult result = null;
                for (int j = 0; j < elemList.size(); j++)
                {
                    e = (Element) elemList.get(j);

                    result = new HealthTimeUnitResult();
                    result.setConfiguration(e);
                    framesList.add(result);
                }
                setFramesList(key, framesList);
            }
        }
        // Runs last. When results load, setCompResults overwrites the start and end just read from
        // the attributes with the results' own times.
        read(query);
    }


    public Element getConfiguration(Document doc)
    {
        Element e = doc.createElement(HealthUnitResult.UNIT_RESULT_TAG);
        e.setAttribute(START_TIME_ATT, String.valueOf(getStartTime()));
        e.setAttribute(END_TIME_ATT, String.valueOf(getEndTime()));
        e.setAttribute(STATUS_ATT, String.valueOf(getStatus()));
        e.setAttribute(ID_ATT, getId());
        e.setAttribute(DEFAULT_FRAME_KEY_ATT, getDefaultFrameKey());

        List list = null;
        String key = null;
        // HashMap iteration order is unspecified, so the order of FramesResult elements can differ
        // between writes.
        for (Iterator iter = framesMap.keySet().iterator(); iter.hasNext();)
        {
            key = (String) iter.next();
            list = getFramesList(key);
            Element elem = doc.createElement(FRAMES_RESULT_TAG);
            elem.setAttribute(FRAME_KEY_ATT, key);
            for (int i = 0; i < list.size(); i++)
            {
                HealthTimeUnitResult result = (HealthTimeUnitResult) list.get(i);
                elem.appendChild(result.getConfiguration(doc));
            }
            e.appendChild(elem);
        }

        // Only the file's name is recorded, not its path.
        File f = createResultFile();
        e.setAttribute(RESULTS_LOG_FILE_PATH, f.getName());
        write(f, doc);

        return e;
    }

    protected File createResultFile()
    {
        return new File(getBaseFile(), "computationResults.gz");
    }

    /**
     * Opening the stream creates or truncates the file even when there are no results, which
     * leaves it empty. Exceptions are printed rather than thrown, and errors on close are ignored.
     */
    protected void write(File file, Document doc)
    {
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(file);
            if (getCompResults() != null)
                getCompResults().write(fos, doc);
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (fos != null)
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {

                }
        }
    }

    /**
     * Copies the configuration of the log browsing manager registered as "computationResults" and
     * sets the dir attribute of its first NameExpression element to the base file's parent. It
     * then builds a manager from that element and loads results through it. It returns early when
     * there is no base file, no parent or no NameExpression.
     */
    protected void readFromGeneralFile()
    {
        if (getBaseFile() == null || getBaseFile().getParentFile() == null)
            return;

        SiteManagment mgmt = SiteManagment.getInstance();
        LogBrowsingManager lbm = null;
        try
        {
            lbm = mgmt.getLogBrowserManager("computationResults");
            Document doc = XMLUtil.buildXml();
            Element elem = lbm.getConfiguration(doc);
            NodeList list = elem.getElementsByTagName("NameExpression");
            if (list == null || list.getLength() == 0)
                return;

            File dir = getBaseFile().getParentFile();
            Node node = list.item(0);
            if (node instanceof Element)
                ((Element) node).setAttribute("dir", dir.getAbsolutePath());

            lbm = (LogBrowsingManager) mgmt.getDataBrowserFromElement(elem);
            ComputationResultsBuilder builder = new ComputationResultsBuilder(lbm);

            setCompResults(builder.getComputationResultsFromLbm());
        }
        catch (Exception e)
        {
            log.error("Failed to load computation results log browsing manager from " + getBaseFile().getAbsolutePath(), e);
        }

    }

    protected void read(ReportRuntimeQuery query)
    {
        File baseDir = getBaseFile();
        try
        {
            // Loads the results rooted at "rootModule" from the base directory. On failure the
            // error is logged and the existing results are kept.
            ComputationResults compResults = ComputationResultsHelper.createModuleResults(query, "rootModule", null, baseDir);
            setCompResults(compResults);
        }
        catch (Exception e)
        {
            log.error("Failed to load computation results log browsing manager from " + getBaseFile().getAbsolutePath(), e);
        }
    }


    public List getFramesList()
    {
        // Uses the default frame key and returns null when no list exists for it.
        return getFramesList(getDefaultFrameKey());
    }

    public List getFramesList(String key)
    {
        if (key == null)
            return null;
        return (List) framesMap.get(key);
    }

    public void setFramesList(String key, List framesList)
    {
        framesMap.put(key, framesList);
    }

    public void addFrameUnitResult(String key, HealthTimeUnitResult result)
    {
        // A list is created and stored on first use of a key, so later adds go into the same list.
        List list = getFramesList(key);
        if (list == null)
        {
            list = new ArrayList();
            framesMap.put(key, list);
        }
        list.add(result);
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getDefaultFrameKey()
    {
        return defaultFrameKey;
    }

    public void setDefaultFrameKey(String defaultFrameKey)
    {
        this.defaultFrameKey = defaultFrameKey;
    }

    public ComputationResults getCompResults()
    {
        return compResults;
    }

    public void setCompResults(ComputationResults compResults)
    {
        // Null is ignored, so this setter cannot clear the results, and the current times are
        // kept.
        if (compResults == null)
            return;
        this.compResults = compResults;
        setStartTime(compResults.getStartTime());
        setEndTime(compResults.getEndTime());

        addResultToUnits(compResults);
    }

    /**
     * Recurses into multi-results so that members at every depth are indexed. An entry with a
     * repeated unique id overwrites the earlier one.
     */
    protected void addResultToUnits(ComputationResults compResults)
    {
        if (compResults == null)
            return;
        resultsUnits.put(compResults.getUniqueId(), compResults);
        if (compResults instanceof MultiComputationResults)
        {
            MultiComputationResults multiResult = (MultiComputationResults) compResults;
            ComputationResults[] results = multiResult.getMembersResults();
            for (int i = 0; i < results.length; i++)
            {
                addResultToUnits(results[i]);
            }
        }

    }


    /**
     * Returns a new unit with this unit's id. Results are merged when both units have them,
     * otherwise the one that exists is taken. Status, frames, frame key and base file are not
     * carried over.
     */
    public HealthUnitResult mergeResult(HealthUnitResult r)
    {
        HealthUnitResult result = new HealthUnitResult();
        result.setId(getId());

        if (compResults != null && r.getCompResults() != null)
        {
            ComputationResults newResult = compResults.mergeResults(new ComputationResults[]{r.getCompResults()});
            result.setCompResults(newResult);
        }
        else if (compResults != null)
            result.setCompResults(compResults);
        else
            result.setCompResults(r.getCompResults());

        // These times override those set by setCompResults: the smallest positive start and the
        // larger end of the two units. For example, 100–200 and 50–180 give 50–200, and a start of
        // 0 merged with 120 gives 120.
        if (r.getStartTime() > 0 && (getStartTime() == 0 || r.getStartTime() < getStartTime()))
            result.setStartTime(r.getStartTime());
        else
            result.setStartTime(getStartTime());

        if (r.getEndTime() > 0 && (getEndTime() == 0 || r.getEndTime() > getEndTime()))
            result.setEndTime(r.getEndTime());
        else
            result.setEndTime(getEndTime());

        return result;
    }

    public HealthUnitResult getResultByTime(long startTime, long endTime)
    {
        HealthUnitResult result = new HealthUnitResult();
        result.setId(getId());

        if (compResults != null)
        {
            compResults.updateData();
            // This replaces this unit's own compResults with the slice as well as passing it to
            // the new unit, whose times then come from the slice. Without results, the new unit
            // holds only the id and times of 0.
            compResults = compResults.getResultsByTime(startTime, endTime, false);
            result.setCompResults(compResults);
        }

        return result;
    }


}
