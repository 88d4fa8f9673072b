/*
 * Groups a forwarder's data-flow configurations under one DataFlowsConfig element. On read it
 * builds a DataFlowConfig for each matching child, and on write it appends each config's element
 * in list order. clone copies each contained config with that config's own clone.
 */
package zalmerio.eye.data.forwarders.extended;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

public class DataFlowsConfig implements XmlCofingFile, Cloneable
{
	//region XML tags and attributes
	public static final String DATA_FLOWS_CONFIG_TAG = "DataFlowsConfig";
	//endregion
	protected List<DataFlowConfig> dataFlowConfigs;

	public void add(DataFlowConfig flow) {
		// An empty list is replaced as well as a null one, so an empty list passed to
		// setDataFlowConfigs does not receive the added flow.
		if(dataFlowConfigs == null || dataFlowConfigs.isEmpty()) {
			dataFlowConfigs = new ArrayList<>();
		}
		dataFlowConfigs.add(flow);
	}

	public List<DataFlowConfig> getDataFlowConfigs()
	{
		return dataFlowConfigs;
	}

	public void setDataFlowConfigs(List<DataFlowConfig> dataFlowConfigs)
	{
		this.dataFlowConfigs = dataFlowConfigs;
	}

	@Override
	public void setConfiguration(Element elem)
	{
		List<Element> list = XMLUtil.getChildsElementsByTagName(elem, DataFlowConfig.DATA_FLOW_CONFIG_TAG);
		// With no DataFlowConfig children, the field keeps its current value rather than being
		// emptied.
		if (list != null && list.size() > 0){
			dataFlowConfigs = new ArrayList<>();
			for (int i=0; i<list.size(); i++){
				Element element = list.get(i);
				DataFlowConfig dataFlowConfig = new DataFlowConfig();
				dataFlowConfig.setConfiguration(element);
				dataFlowConfigs.add(dataFlowConfig);
			}
		}
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		// The wrapper element is returned even when there are no configs, so an empty group still
		// appears in the output.
		Element elem = doc.createElement(DATA_FLOWS_CONFIG_TAG);

		if(CollectionUtils.isNotEmpty(dataFlowConfigs)){
			for (DataFlowConfig dataFlowConfig : dataFlowConfigs){
				Element outputsElem = dataFlowConfig.getConfiguration(doc);
				elem.appendChild(outputsElem);
			}
		}

		return elem;
	}

	@Override
	public DataFlowsConfig clone() throws CloneNotSupportedException
	{
		DataFlowsConfig clone = (DataFlowsConfig) super.clone();

		// Only a non-empty list is copied; a null or empty list stays shared with the original
		// through super.clone.
		if(CollectionUtils.isNotEmpty(dataFlowConfigs)) {
			List<DataFlowConfig> dataFlowConfigsNew = new ArrayList<>();
			for(DataFlowConfig dataFlowConfig : dataFlowConfigs) {
				dataFlowConfigsNew.add(dataFlowConfig.clone());
			}
			clone.dataFlowConfigs = dataFlowConfigsNew;
		}
		return clone;
	}
}
