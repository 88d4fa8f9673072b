/*
 * Output that holds one nested DataForwarderWrapper as a DataForwarder child of its Output
 * element. Reading builds a new wrapper only when that child is present, and otherwise keeps
 * whatever wrapper was there before. Writing appends the child only when the field is non-null.
 */
package zalmerio.eye.data.forwarders.extended.outputs;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.forwarders.DataForwarderWrapper;
import zalmerio.eye.util.XMLUtil;

public class ExtendedDataForwarderOutputDataForwarderWrapper extends ExtendedDataForwarderOutput
{
	protected DataForwarderWrapper dataForwarderWrapper;
	
	@Override
	public void setConfiguration(Element outputElem)
	{
		// Calls super first so the id attribute is still read when this override adds the nested
		// forwarder.
		super.setConfiguration(outputElem);
		
		Element dataForwarderElem=XMLUtil.getFirstElementByTagName(outputElem, "DataForwarder");
		if(dataForwarderElem!=null)
		{
			dataForwarderWrapper=new DataForwarderWrapper();
			dataForwarderWrapper.setConfiguration(dataForwarderElem);
		}		
	}

	@Override
	public Element getConfiguration(Document doc)
	{		
		Element outputElem=super.getConfiguration(doc);
		
		if(dataForwarderWrapper!=null)
		{
			Element dataForwarderWrapperElem=dataForwarderWrapper.getConfiguration(doc);
			outputElem.appendChild(dataForwarderWrapperElem);
		}
		return outputElem;
	}

	public DataForwarderWrapper getDataForwarderWrapper()
	{
		return dataForwarderWrapper;
	}

	public void setDataForwarderWrapper(DataForwarderWrapper dataForwarderWrapper)
	{
		this.dataForwarderWrapper = dataForwarderWrapper;
	}
}
