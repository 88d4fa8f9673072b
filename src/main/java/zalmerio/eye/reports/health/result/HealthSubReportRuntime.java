/*
 * Represents one health sub-report as an ordered list of HealthUnitResult entries, with an overall
 * time span and a default frame key. Loading from XML rebuilds the list from UnitResult children,
 * and each unit gets this runtime's base file before it is configured. update() then derives the
 * span from the units and, if no key was stored, the frame key too. mergeRuntimes joins units that
 * share an id across runtimes, and getHealthSubResultByTime slices every unit to a time window.
 */
package zalmerio.eye.reports.health.result;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.reports.ReportRuntimeQuery;
import zalmerio.eye.reports.SubReportRuntime;
import zalmerio.eye.util.XMLUtil;

public class HealthSubReportRuntime extends SubReportRuntime
{
    public static final String DEFAULT_FRAME_KEY_ATT = "defaultFrameKey";
    /**
     * Raw list holding only HealthUnitResult objects; the casts in this class rely on that.
     */
    protected List unitsList = new ArrayList();
    /**
     * A value of 0 means unset, and updateTimes treats it that way.
     */
    protected long startTime = 0;
    protected long endTime = 0;

    protected String defaultFrameKey = "";


    public List getUnitsList()
    {
        return unitsList;
    }

    public void setUnitsList(List unitsList)
    {
        this.unitsList = unitsList;
    }

    public void addUnitResult(HealthUnitResult result)
    {
        unitsList.add(result);
    }

    public int getUnitsCount()
    {
        return unitsList.size();
    }

    /**
     * An out-of-range index returns null instead of throwing.
     */
    public HealthUnitResult getUnitResultAt(int index)
    {
        if (index < 0 || index >= unitsList.size())
            return null;
        return (HealthUnitResult) unitsList.get(index);
    }


    /**
     * Units without computation results are skipped, so the array can be shorter than
     * getUnitsCount().
     */
    public ComputationResults[] getComputationResults()
    {
        ArrayList list = new ArrayList();
        HealthUnitResult result = null;
        for (int i = 0; i < getUnitsCount(); i++)
        {
            result = getUnitResultAt(i);
            if (result.getCompResults() != null)
                list.add(result.getCompResults());
        }
        return (ComputationResults[]) list.toArray(new ComputationResults[list.size()]);
    }


    public boolean useParentBaseFile()
    {
        return true;
    }

    public Element getConfiguration(Document doc)
    {
        File file = getBaseFile();
        Element elem = super.getConfiguration(doc);

        HealthUnitResult result = null;
        for (int i = 0; i < unitsList.size(); i++)
        {
            result = (HealthUnitResult) unitsList.get(i);
            // Each unit gets this base file before serializing, because the unit's
            // getConfiguration writes its results file into that directory.
            result.setBaseFile(file);
            elem.appendChild(result.getConfiguration(doc));
        }
        // An empty key is not written, so reading the element back gives null, and
        // updateDefaultFrameKey then fills the key in from the units.
        if (defaultFrameKey != null && defaultFrameKey.length() > 0)
            elem.setAttribute(DEFAULT_FRAME_KEY_ATT, defaultFrameKey);
        return elem;
    }

    public void setConfiguration(Element elem, ReportRuntimeQuery query)
    {
        super.setConfiguration(elem, query);

        // Clearing first keeps a repeated load from appending duplicate units.
        unitsList.clear();
        List list = XMLUtil.getChildsElementsByTagName(elem, HealthUnitResult.UNIT_RESULT_TAG);
        HealthUnitResult result = null;
        Element e = null;
        for (int i = 0; i < list.size(); i++)
        {
            e = (Element) list.get(i);
            result = new HealthUnitResult();
            result.setBaseFile(getBaseFile());
            result.setConfiguration(e, query);
            addUnitResult(result);
        }
        setDefaultFrameKey(XMLUtil.getAttribute(elem, DEFAULT_FRAME_KEY_ATT, null));

        // Must run after the units are loaded, since it reads their times and frame keys.
        update();
    }

    public void update()
    {
        updateTimes();
        updateDefaultFrameKey();
    }

    public void updateDefaultFrameKey()
    {
        // A stored key wins. Otherwise the first unit with a non-empty key supplies it. If no unit
        // has one, the field ends as the last unit's value, or stays unchanged when the list is
        // empty.
        if (defaultFrameKey != null && defaultFrameKey.length() > 0)
            return;

        HealthUnitResult aggCase = null;
        for (int i = 0; i < unitsList.size(); i++)
        {
            aggCase = (HealthUnitResult) unitsList.get(i);
            defaultFrameKey = aggCase.getDefaultFrameKey();
            if (defaultFrameKey != null && defaultFrameKey.length() > 0)
                break;
        }
    }

    public void updateTimes()
    {
        HealthUnitResult healthUnit = null;
        for (int i = 0; i < unitsList.size(); i++)
        {
            healthUnit = (HealthUnitResult) unitsList.get(i);
            updateTimes(healthUnit);
        }
    }

    /**
     * Start becomes the smallest positive unit start, end the largest unit end, and a field still
     * at 0 takes any value. The fields are not reset first, so calling this again can only widen
     * the span.
     */
    protected void updateTimes(HealthUnitResult healthUnit)
    {
        if (startTime == 0 || (healthUnit.getStartTime() > 0 && healthUnit.getStartTime() < startTime))
            startTime = healthUnit.getStartTime();
        if (endTime == 0 || healthUnit.getEndTime() > endTime)
            endTime = healthUnit.getEndTime();
    }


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

    public String getDefaultFrameKey()
    {
        return defaultFrameKey;
    }

    public void setDefaultFrameKey(String defaultFrameKey)
    {
        this.defaultFrameKey = defaultFrameKey;
    }


    /**
     * The id and description come from the first runtime. Units with the same id are combined
     * through mergeResult, and the list keeps first-appearance order. For example, A with [x, y]
     * and B with [y, z] give [x, merged y, z]. An empty array gives an empty result with times 0
     * and no id.
     */
    public static HealthSubReportRuntime mergeRuntimes(HealthSubReportRuntime[] runtimes)
    {
        HealthSubReportRuntime result = new HealthSubReportRuntime();
        long startTime = 0;
        long endTime = 0;

        HashMap map = new HashMap();
        HealthUnitResult unitResult = null;
        HealthUnitResult oldResult = null;
        ArrayList list = new ArrayList();

        for (int i = 0; i < runtimes.length; i++)
        {
            if (i == 0)
            {
                result.setId(runtimes[i].getId());
                result.setDescription(runtimes[i].getDescription());
            }

            for (int j = 0; j < runtimes[i].getUnitsCount(); j++)
            {
                unitResult = runtimes[i].getUnitResultAt(j);
                oldResult = (HealthUnitResult) map.get(unitResult.getId());
                if (oldResult != null)
                    unitResult = oldResult.mergeResult(unitResult);
                else
                    list.add(unitResult.getId());
                // Always stores the latest value, so a merged unit replaces the one it was built
                // from.
                map.put(unitResult.getId(), unitResult);
            }
            if (startTime == 0 || (runtimes[i].getStartTime() > 0 && runtimes[i].getStartTime() < startTime))
                startTime = runtimes[i].getStartTime();
            if (endTime == 0 || runtimes[i].getEndTime() > endTime)
                endTime = runtimes[i].getEndTime();
        }
        String id = null;
        HealthUnitResult unit = null;
        for (int i = 0; i < list.size(); i++)
        {
            id = (String) list.get(i);
            unit = (HealthUnitResult) map.get(id);
            if (unit != null)
                result.addUnitResult(unit);
        }
        result.setStartTime(startTime);
        result.setEndTime(endTime);
        return result;
    }


    /**
     * The new sub-report gets no id, description or frame key. A unit whose slice is null is
     * dropped, and the span is recomputed from the remaining units.
     */
    public HealthSubReportRuntime getHealthSubResultByTime(long startTime, long endTime)
    {
        HealthSubReportRuntime result = new HealthSubReportRuntime();

        HealthUnitResult r = null;
        for (int j = 0; j < getUnitsCount(); j++)
        {
            r = getUnitResultAt(j);
            r = r.getResultByTime(startTime, endTime);
            if (r != null)
                result.addUnitResult(r);
        }

        result.updateTimes();
        return result;
    }


}
