/*
 * Groups the data flow configurations under a DataFlowsConfig element and hands each entry's XML
 * reading, writing and copying to DataFlowConfig, in list order.
 */
package zalmerio.eye.data.forwarders.extended;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

public class DataFlowsConfig implements XmlCofingFile, Cloneable {

    public static final String DATA_FLOWS_CONFIG_TAG = "DataFlowsConfig";

    protected List<DataFlowConfig> dataFlowConfigs;

    public DataFlowsConfig() {
    }

    public void add(DataFlowConfig flow) {
        // A null or empty list is replaced by a new one before adding, so a list handed to
        // setDataFlowConfigs is only appended to once it holds at least one entry.
        if (dataFlowConfigs == null || dataFlowConfigs.isEmpty()) {
            dataFlowConfigs = new ArrayList<>();
        }
        dataFlowConfigs.add(flow);
    }

    public List<DataFlowConfig> getDataFlowConfigs() {
        return dataFlowConfigs;
    }

    public void setDataFlowConfigs(List<DataFlowConfig> dataFlowConfigs) {
        this.dataFlowConfigs = dataFlowConfigs;
    }

    @Override
    public void setConfiguration(Element elem) {
        List<Element> list = XMLUtil.getChildsElementsByTagName(elem, DataFlowConfig.DATA_FLOW_CONFIG_TAG);
        // When no DataFlowConfig elements are found, the existing list is kept, not cleared.
        if (list != null && list.size() > 0) {
            dataFlowConfigs = new ArrayList<DataFlowConfig>();
            for (int i = 0; i < list.size(); i++) {
                Element ee = list.get(i);
                DataFlowConfig dataFlowConfig = new DataFlowConfig();
                // Each element builds a fresh DataFlowConfig, so entries never share state with
                // earlier reads.
                dataFlowConfig.setConfiguration(ee);
                dataFlowConfigs.add(dataFlowConfig);
            }
        }
    }

    @Override
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(DATA_FLOWS_CONFIG_TAG);
        if (CollectionUtils.isNotEmpty(dataFlowConfigs)) {
            for (DataFlowConfig dataFlowConfig : dataFlowConfigs) {
                Element outputsElem = dataFlowConfig.getConfiguration(doc);
                elem.appendChild(outputsElem);
            }
        }

        return elem;
    }

    @Override
    public DataFlowsConfig clone() throws CloneNotSupportedException {
        DataFlowsConfig clone = (DataFlowsConfig) super.clone();

        // A null or empty list is not copied: the clone keeps the same reference as the source.
        if (CollectionUtils.isNotEmpty(dataFlowConfigs)) {
            List<DataFlowConfig> dataFlowConfigsNew = new ArrayList<>();
            for (DataFlowConfig dataFlowConfig : dataFlowConfigs) {
                // Each DataFlowConfig.clone copies its JSON objects in turn, so the copied entries
                // are independent of the source.
                dataFlowConfigsNew.add(dataFlowConfig.clone());
            }
            clone.dataFlowConfigs = dataFlowConfigsNew;
        }
        return clone;
    }
}
