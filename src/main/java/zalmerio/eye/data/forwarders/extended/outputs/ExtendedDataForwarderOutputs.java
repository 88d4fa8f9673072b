/*
 * Holds the list of outputs under an Outputs element and converts it to and from XML.
 * setConfiguration collects the Output children and has Configurator.createInstance build an
 * object from each element. That object then reads its own attributes and is added in document
 * order. getConfiguration writes each output's element in list order, and the list stays null
 * until a configuration is read or set.
 */
package zalmerio.eye.data.forwarders.extended.outputs;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class ExtendedDataForwarderOutputs implements XmlCofingFile
{
	public static final String OUTPUTS_TAG="Outputs";
	
	protected List<ExtendedDataForwarderOutput> outputs;

	@Override
	public void setConfiguration(Element outputsElem)
	{
		List listOfOutputElems=XMLUtil.getChildsElementsByTagName(outputsElem, ExtendedDataForwarderOutput.OUTPUT_TAG);
		// Returning before the new list is created leaves any earlier outputs in place.
		if(listOfOutputElems==null)
			return;
		
		outputs=new ArrayList<ExtendedDataForwarderOutput>();
		for(int i=0; i<listOfOutputElems.size(); i++)
		{
			Element outputElem=(Element) listOfOutputElems.get(i);
			ExtendedDataForwarderOutput output=(ExtendedDataForwarderOutput) Configurator.createInstance(outputElem);
			output.setConfiguration(outputElem);			
			outputs.add(output);
		}
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		Element outputsElem=doc.createElement(OUTPUTS_TAG);
		if(outputsElem==null || outputs==null)
			return outputsElem;
		
		for(ExtendedDataForwarderOutput output:outputs)
		{
			Element outputElem=output.getConfiguration(doc);
			outputsElem.appendChild(outputElem);
		}
		return outputsElem;
	}

	public List<ExtendedDataForwarderOutput> getOutputs()
	{
		return outputs;
	}
	public void setOutputs(List<ExtendedDataForwarderOutput> outputs)
	{
		this.outputs = outputs;
	}
}
