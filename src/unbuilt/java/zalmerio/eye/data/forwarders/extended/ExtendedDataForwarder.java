/*
 * Models one extended data forwarder as an ExtendedDataForwarder XML element. It holds identifying
 * attributes, a state, an optional scheduler, input and output lists, and optional data flow
 * settings. setConfiguration fills each part by handing the matching child element to that part's
 * own setConfiguration, and getConfiguration rebuilds the element the same way. The runtime
 * DataFlow object is reached only through its accessors and is never written to XML.
 */
package zalmerio.eye.data.forwarders.extended;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlow;

import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.data.forwarders.extended.inputs.ExtendedDataForwarderInput;
import zalmerio.eye.data.forwarders.extended.inputs.ExtendedDataForwarderInputs;
import zalmerio.eye.data.forwarders.extended.outputs.ExtendedDataForwarderOutput;
import zalmerio.eye.data.forwarders.extended.outputs.ExtendedDataForwarderOutputs;
import zalmerio.eye.util.XMLUtil;

public class ExtendedDataForwarder implements XmlCofingFile {

    public static final String EXTENDED_DATA_FORWARDER_TAG = "ExtendedDataForwarder";
    public static final String ID_ATT = "id";
    public static final String NAME_ATT = "name";
    public static final String DESCRIPTION_ATT = "description";
    public static final String STATE_ATT = "state";

    protected final Logger log = Logger.getLogger(this.getClass());

    protected String id;
    protected String name;
    protected String description;
    /**
     * Starts as ENABLED, and any unknown state text read from XML also maps to ENABLED.
     */
    protected ExtendedForwarderState state = ExtendedForwarderState.getDefaultState();
    protected SchedulerWrapper schedulerWrapper;
    protected ExtendedDataForwarderInputs inputs;
    protected ExtendedDataForwarderOutputs outputs;
    protected DataFlowsConfig dataFlowsConfig;
    /**
     * Not part of the XML form: setConfiguration does not read it and getConfiguration does not
     * write it.
     */
    protected DataFlow dataFlow = null;

    public ExtendedDataForwarder() {
        // Created here so the list getters and setters can delegate without null checks, and so a
        // missing Inputs or Outputs element leaves them as constructed.
        this.inputs = new ExtendedDataForwarderInputs();
        this.outputs = new ExtendedDataForwarderOutputs();
    }

    @Override
    public void setConfiguration(Element elem) {
        // Absent id, name and description become empty strings, so after a read getConfiguration
        // writes these attributes as "" rather than null.
        id = XMLUtil.getAttribute(elem, ID_ATT, "");
        name = XMLUtil.getAttribute(elem, NAME_ATT, "");
        description = XMLUtil.getAttribute(elem, DESCRIPTION_ATT, "");
        String stateStr = XMLUtil.getAttribute(elem, STATE_ATT, "");
        state = ExtendedForwarderState.getState(stateStr);
        Element schedulerElement = XMLUtil.getFirstElementByTagName(elem, SchedulerWrapper.SCHEDULER_TAG);
        // Without a Scheduler element the wrapper stays as it was, null on a new instance, and
        // then no Scheduler element is written back.
        if (schedulerElement != null) {
            schedulerWrapper = new SchedulerWrapper();
            schedulerWrapper.setConfiguration(schedulerElement);
        }
        Element inputsElement = XMLUtil.getFirstElementByTagName(elem, "Inputs");
        if (inputsElement != null) {
            inputs.setConfiguration(inputsElement);
        }

        // A new DataFlowsConfig replaces any earlier one only when the element is present.
        Element dataFlowConfigElement = XMLUtil.getFirstElementByTagName(elem, DataFlowsConfig.DATA_FLOWS_CONFIG_TAG);
        if (dataFlowConfigElement != null){
            dataFlowsConfig = new DataFlowsConfig();
            dataFlowsConfig.setConfiguration(dataFlowConfigElement);
        }

        Element outputsElement = XMLUtil.getFirstElementByTagName(elem, "Outputs");
        if (outputsElement != null) {
            outputs.setConfiguration(outputsElement);
        }
    }

    @Override
    public Element getConfiguration(Document doc) {
        Element extendedDataForwarderElem = doc.createElement(EXTENDED_DATA_FORWARDER_TAG);
        extendedDataForwarderElem.setAttribute(ID_ATT, id);
        extendedDataForwarderElem.setAttribute(NAME_ATT, name);
        extendedDataForwarderElem.setAttribute(DESCRIPTION_ATT, description);
        // The state is stored as its lower-case text, which ExtendedForwarderState.getState maps
        // back on the next read.
        extendedDataForwarderElem.setAttribute(STATE_ATT, state.getState());

        if (schedulerWrapper != null) {
            Element schedulerWrapperElem = schedulerWrapper.getConfiguration(doc);
            extendedDataForwarderElem.appendChild(schedulerWrapperElem);
        }

        // The children come out in the order Scheduler, DataFlowsConfig, Inputs, Outputs. The
        // first two appear only when set.
        if (dataFlowsConfig != null){
            Element outputsElem = dataFlowsConfig.getConfiguration(doc);
            extendedDataForwarderElem.appendChild(outputsElem);
        }

        if (inputs != null) {
            Element inputsElem = inputs.getConfiguration(doc);
            extendedDataForwarderElem.appendChild(inputsElem);
        }

        if (outputs != null) {
            Element outputsElem = outputs.getConfiguration(doc);
            extendedDataForwarderElem.appendChild(outputsElem);
        }

        return extendedDataForwarderElem;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ExtendedForwarderState getState() {
        return state;
    }

    public void setState(ExtendedForwarderState state) {
        this.state = state;
    }

    public SchedulerWrapper getSchedulerWrapper() {
        return schedulerWrapper;
    }

    public void setSchedulerWrapper(SchedulerWrapper schedulerWrapper) {
        this.schedulerWrapper = schedulerWrapper;
    }

    public DataFlow getDataFlow() {
        return dataFlow;
    }

    public void setDataFlow(DataFlow dataFlow) {
        this.dataFlow = dataFlow;
    }

    /**
     * Delegates to the inputs container, so setInputs followed by getConfiguration writes the new
     * list.
     */
    public List<ExtendedDataForwarderInput> getInputs() {
        return inputs.getInputs();
    }

    public void setInputs(List<ExtendedDataForwarderInput> inputs) {
        this.inputs.setInputs(inputs);
    }

    public List<ExtendedDataForwarderOutput> getOutputs() {
        return outputs.getOutputs();
    }

    public void setOutputs(List<ExtendedDataForwarderOutput> outputs) {
        this.outputs.setOutputs(outputs);
    }

    public DataFlowsConfig getDataFlowsConfig() {
        return dataFlowsConfig;
    }

    public void setDataFlowsConfig(DataFlowsConfig dataFlowsConfig) {
        this.dataFlowsConfig = dataFlowsConfig;
    }
}
