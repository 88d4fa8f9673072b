/*
 * Holds one forwarder's settings and converts them to and from an ExtendedDataForwarder XML
 * element. setConfiguration reads the flat attributes first. It then hands the Scheduler, Inputs,
 * DataFlowsConfig and Outputs child elements to their own objects, and parses a JSON time-frame
 * filter from the TimeFrame element. getConfiguration rebuilds the same structure from the current
 * fields. The inputs and outputs objects are created with the forwarder and configured in place,
 * while the scheduler, data-flow config and filter objects are created only when their element is
 * present.
 */
package zalmerio.eye.data.forwarders.extended;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlow;

import java.util.List;
import java.util.StringJoiner;

import org.apache.log4j.Logger;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.data.filters.pojo.TimeFrameFilter;
import zalmerio.eye.data.forwarders.extended.inputs.ExtendedDataForwarderInput;
import zalmerio.eye.data.forwarders.extended.inputs.ExtendedDataForwarderInputs;
import zalmerio.eye.data.forwarders.extended.outputs.ExtendedDataForwarderOutput;
import zalmerio.eye.data.forwarders.extended.outputs.ExtendedDataForwarderOutputs;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.XMLUtil;

public class ExtendedDataForwarder implements XmlCofingFile
{
    //region XML tags and attributes
    public static final String EXTENDED_DATA_FORWARDER_TAG = "ExtendedDataForwarder";

    public static final String ID_ATT = "id";
    public static final String NAME_ATT = "name";
    public static final String DESCRIPTION_ATT = "description";
    public static final String STATE_ATT = "state";
    public static final String START_DATA_POINT_ATT = "startDataPoint";
    public static final String GRACE_PERIOD_BEFORE_DELETE_ATT = "gracePeriodBeforeDelete";
    public static final String FORWARDER_TYPE_ATT = "forwarderType";
    public static final String TEMPLATE_ID_ATT = "templateId";
    public static final String TIME_FRAME_TAG = "TimeFrame";
    //endregion

    protected final Logger log = Logger.getLogger(getClass());
    protected String id;
    protected String name;
    protected String description;
    protected TimeFrameType timeFrameType = TimeFrameType.getDefaultType();
    protected ExtendedForwarderState state = ExtendedForwarderState.getDefaultState();
    protected SchedulerWrapper schedulerWrapper;
    /**
     * Created together with the forwarder, so getInputs and setInputs delegate to this instance
     * without null checks, and setConfiguration configures this same object.
     */
    protected ExtendedDataForwarderInputs inputs = new ExtendedDataForwarderInputs();
    protected ExtendedDataForwarderOutputs outputs = new ExtendedDataForwarderOutputs();
    protected DataFlowsConfig dataFlowsConfig;
    /**
     * Runtime-only: neither setConfiguration nor getConfiguration touches it, so it is not kept
     * across an XML round trip and is set only through setDataFlow.
     */
    protected DataFlow dataFlow = null;
    protected String templateId;
    protected TimeFrameFilter timeFrameFilter;
    protected ForwarderType forwarderType = ForwarderType.DEFAULT;
    protected long graceBeforeDeletePeriod = GRACE_CONST_DEFAULT; // -1 means the default period, -2 means no deletion ever

    public static final long GRACE_CONST_DEFAULT = -1;
    public static final long GRACE_CONST_DO_NOT_DELETE = -2;


    /**
     * True only for AD_HOC; a forwarder read without a forwarderType attribute gets DEFAULT, since
     * that name is passed as the fallback.
     */
    public boolean isAdHoc()
    {
        return forwarderType == ForwarderType.AD_HOC;
    }

    @Override
    public void setConfiguration(Element elem)
    {
        // These three reads pass a blank fallback rather than null, so getConfiguration later
        // writes all three back as attributes.
        id = XMLUtil.getAttribute(elem, ID_ATT, "");
        name = XMLUtil.getAttribute(elem, NAME_ATT, "");
        description = XMLUtil.getAttribute(elem, DESCRIPTION_ATT, "");
        String stateStr = XMLUtil.getAttribute(elem, STATE_ATT, "");
        state = ExtendedForwarderState.getState(stateStr);
        // The constant comes out as STARTING_NOW both when the attribute is absent, since that
        // name is the fallback here, and when its text names no TimeFrameType constant, e.g.
        // "LATER".
        String startDataPointStr = XMLUtil.getAttribute(elem, START_DATA_POINT_ATT, TimeFrameType.STARTING_NOW.name());
        timeFrameType = TimeFrameType.getTypeByString(startDataPointStr);

        // Each child section is optional; when one is missing, the matching field keeps its
        // current value, so calling this on a reused instance can leave an earlier scheduler,
        // data-flow config or filter in place.
        Element schedulerElement = XMLUtil.getFirstElementByTagName(elem, "Scheduler");
        if (schedulerElement != null){
            schedulerWrapper = new SchedulerWrapper();
            schedulerWrapper.setConfiguration(schedulerElement);
        }

        Element inputsElement = XMLUtil.getFirstElementByTagName(elem, "Inputs");
        if (inputsElement != null){
            inputs.setConfiguration(inputsElement);
        }

        Element dataFlowConfigElement = XMLUtil.getFirstElementByTagName(elem, DataFlowsConfig.DATA_FLOWS_CONFIG_TAG);
        if (dataFlowConfigElement != null){
            dataFlowsConfig = new DataFlowsConfig();
            dataFlowsConfig.setConfiguration(dataFlowConfigElement);
        }

        Element outputsElement = XMLUtil.getFirstElementByTagName(elem, "Outputs");
        if (outputsElement != null){
            outputs.setConfiguration(outputsElement);
        }

        // The element's text is the JSON form of the filter, matching the CDATA section that
        // getConfiguration writes.
        Element timeframeElement = XMLUtil.getFirstElementByTagName(elem, TIME_FRAME_TAG);
        if(timeframeElement != null) {
            String jsonInitStr = XMLUtil.getElementData(timeframeElement);
            timeFrameFilter = JSONUtil.parseJSONFromString(TimeFrameFilter.class, jsonInitStr);
        }

        // Read as a number; an absent attribute yields GRACE_CONST_DEFAULT (-1).
        graceBeforeDeletePeriod = XMLUtil.getAttribute(elem, GRACE_PERIOD_BEFORE_DELETE_ATT, GRACE_CONST_DEFAULT);
        String forwarderTypeStr = XMLUtil.getAttribute(elem, FORWARDER_TYPE_ATT, ForwarderType.DEFAULT.toString());
        // Unlike the lenient time-frame lookup, Enum.valueOf throws IllegalArgumentException for
        // any text other than exactly AD_HOC or DEFAULT, so the fields read above stay set and
        // templateId is not read.
        forwarderType = ForwarderType.valueOf(forwarderTypeStr);
        // A null fallback leaves templateId unset when absent, matching getConfiguration, which
        // writes this attribute only when it is non-null.
        templateId = XMLUtil.getAttribute(elem, TEMPLATE_ID_ATT, null);
    }

    @Override
    public Element getConfiguration(Document doc)
    {
        Element extendedDataForwarderElem = doc.createElement(EXTENDED_DATA_FORWARDER_TAG);

        extendedDataForwarderElem.setAttribute(ID_ATT, id);
        extendedDataForwarderElem.setAttribute(NAME_ATT, name);
        extendedDataForwarderElem.setAttribute(DESCRIPTION_ATT, description);
        extendedDataForwarderElem.setAttribute(STATE_ATT, state.getState());
        // Written with name(), which is the text TimeFrameType.getTypeByString accepts on the way
        // back in.
        extendedDataForwarderElem.setAttribute(START_DATA_POINT_ATT, timeFrameType.name());
        // Children are appended in the order Scheduler, DataFlowsConfig, Inputs, Outputs,
        // TimeFrame; setConfiguration finds each one by tag name.
        if (schedulerWrapper != null){
            Element schedulerWrapperElem = schedulerWrapper.getConfiguration(doc);
            extendedDataForwarderElem.appendChild(schedulerWrapperElem);
        }
        if (dataFlowsConfig != null){
            Element outputsElem = dataFlowsConfig.getConfiguration(doc);
            extendedDataForwarderElem.appendChild(outputsElem);
        }

        if(inputs != null) {
            Element inputsElem = inputs.getConfiguration(doc);
            extendedDataForwarderElem.appendChild(inputsElem);
        }

        if(outputs != null) {
            Element outputsElem = outputs.getConfiguration(doc);
            extendedDataForwarderElem.appendChild(outputsElem);
        }

        if(timeFrameFilter != null) {
            // The filter is stored as JSON text inside CDATA, so the JSON's quotes and braces need
            // no XML escaping; setConfiguration parses it back with JSONUtil.
            CDATASection cdataSection = doc.createCDATASection(JSONUtil.stringify(timeFrameFilter));
            Element outputsElem = doc.createElement(TIME_FRAME_TAG);
            outputsElem.appendChild(cdataSection);
            extendedDataForwarderElem.appendChild(outputsElem);
        }

        extendedDataForwarderElem.setAttribute(FORWARDER_TYPE_ATT, forwarderType.name());
        // Written as decimal text, e.g. GRACE_CONST_DO_NOT_DELETE becomes "-2", which
        // setConfiguration reads back as a long.
        extendedDataForwarderElem.setAttribute(GRACE_PERIOD_BEFORE_DELETE_ATT, String.valueOf(graceBeforeDeletePeriod));
        if (templateId != null) {
            extendedDataForwarderElem.setAttribute(TEMPLATE_ID_ATT, templateId);
        }

        return extendedDataForwarderElem;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public ExtendedForwarderState getState()
    {
        return state;
    }

    public void setState(ExtendedForwarderState state)
    {
        this.state = state;
    }

    public SchedulerWrapper getSchedulerWrapper()
    {
        return schedulerWrapper;
    }

    public void setSchedulerWrapper(SchedulerWrapper schedulerWrapper)
    {
        this.schedulerWrapper = schedulerWrapper;
    }

    public DataFlow getDataFlow()
    {
        return dataFlow;
    }

    public void setDataFlow(DataFlow dataFlow)
    {
        this.dataFlow = dataFlow;
    }

    /**
     * Returns the list held by the inputs object; setInputs replaces that list but keeps the same
     * inputs object.
     */
    public List<ExtendedDataForwarderInput> getInputs()
    {
        return inputs.getInputs();
    }

    public void setInputs(List<ExtendedDataForwarderInput> inputs)
    {
        this.inputs.setInputs(inputs);
    }

    public List<ExtendedDataForwarderOutput> getOutputs()
    {
        return outputs.getOutputs();
    }

    public void setOutputs(List<ExtendedDataForwarderOutput> outputs)
    {
        this.outputs.setOutputs(outputs);
    }

    public DataFlowsConfig getDataFlowsConfig()
    {
        return dataFlowsConfig;
    }

    public void setDataFlowsConfig(DataFlowsConfig dataFlowsConfig)
    {
        this.dataFlowsConfig = dataFlowsConfig;
    }

    public String getTemplateId()
    {
        return templateId;
    }

    public void setTemplateId(String templateId)
    {
        this.templateId = templateId;
    }

    public TimeFrameFilter getTimeFrameFilter()
    {
        return timeFrameFilter;
    }

    public void setTimeFrameFilter(TimeFrameFilter timeFrameFilter)
    {
        this.timeFrameFilter = timeFrameFilter;
    }

    public ForwarderType getForwarderType()
    {
        return forwarderType;
    }

    public void setForwarderType(ForwarderType forwarderType)
    {
        this.forwarderType = forwarderType;
    }

    public long getGraceBeforeDeletePeriod()
    {
        return graceBeforeDeletePeriod;
    }

    public void setGraceBeforeDeletePeriod(long graceBeforeDeletePeriod)
    {
        this.graceBeforeDeletePeriod = graceBeforeDeletePeriod;
    }

    public TimeFrameType getTimeFrameType()
    {
        return timeFrameType;
    }

    public void setTimeFrameType(TimeFrameType timeFrameType)
    {
        this.timeFrameType = timeFrameType;
    }

    @Override
    public String toString()
    {
        // Lists only the core fields; templateId, forwarderType, timeFrameType, timeFrameFilter
        // and the grace period do not appear.
        return new StringJoiner(", ", ExtendedDataForwarder.class.getSimpleName() + "[", "]")
                .add("id='" + id + "'")
                .add("name='" + name + "'")
                .add("description='" + description + "'")
                .add("state=" + state)
                .add("schedulerWrapper=" + schedulerWrapper)
                .add("inputs=" + inputs)
                .add("outputs=" + outputs)
                .add("dataFlowsConfig=" + dataFlowsConfig)
                .add("dataFlow=" + dataFlow)
                .toString();
    }
}
