/*
 * Holds one time slot of a health unit: a start, an end and an optional computation result. It is
 * stored as a TimeUnitResult element with startTime and endTime attributes and an optional nested
 * ComputationResult element.
 */
package zalmerio.eye.reports.health.result;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class HealthTimeUnitResult
{
    public final static String TIME_UNIT_RESULT_TAG = "TimeUnitResult";
    public final static String START_TIME_ATT = "startTime";
    public final static String END_TIME_ATT = "endTime";

    protected long startTime;
    protected long endTime;

    protected ComputationResult compResult;


    public HealthTimeUnitResult()
    {
        super();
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

    public void setConfiguration(Element elem)
    {
        // A null element leaves every field unchanged.
        if (elem == null)
            return;

        // Attributes that are absent become 0.
        setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, 0L));
        setEndTime(XMLUtil.getAttribute(elem, END_TIME_ATT, 0L));

        Element e = XMLUtil.getFirstElementByTagName(elem, "ComputationResult");
        if (e != null)
        {
            // Configurator.createInstance picks the class from the element, and the instance is
            // then configured from that same element. A null instance leaves compResult unchanged.
            ComputationResult result = (ComputationResult) Configurator.createInstance(e);
            if (result != null)
            {
                result.setConfiguration(e);
                setCompResult(result);
            }

        }

    }

    public Element getConfiguration(Document doc)
    {
        Element e = doc.createElement(TIME_UNIT_RESULT_TAG);
        e.setAttribute(START_TIME_ATT, String.valueOf(getStartTime()));
        e.setAttribute(END_TIME_ATT, String.valueOf(getEndTime()));
        if (getCompResult() != null)
        {
            Element elem = getCompResult().getConfiguration(doc);
            // The nested element is appended only when the result produced one.
            if (elem != null)
                e.appendChild(elem);
        }
        return e;
    }

    public ComputationResult getCompResult()
    {
        return compResult;
    }

    public void setCompResult(ComputationResult compResult)
    {
        this.compResult = compResult;
    }

}
