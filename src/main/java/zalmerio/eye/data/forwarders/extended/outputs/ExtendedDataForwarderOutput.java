/*
 * Base type for one forwarder output that converts to and from an XML Output element. Reading
 * takes only the id attribute. Writing emits id plus classKey, and subclasses extend both methods
 * after calling super.
 */
package zalmerio.eye.data.forwarders.extended.outputs;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public abstract class ExtendedDataForwarderOutput extends Configurator implements XmlCofingFile
{
	public static final String OUTPUT_TAG="Output";
	public static final String ID_ATT="id";
	
	protected String id;
	
	
	public ExtendedDataForwarderOutput()
	{	
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	@Override
	public String getTagName()
	{
		return OUTPUT_TAG;
	}
	
	@Override
	public void setConfiguration(Element elem)
	{
		id=XMLUtil.getAttribute(elem, ID_ATT, null);		
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		Element outputElem=doc.createElement(OUTPUT_TAG);
		outputElem.setAttribute(ID_ATT, id);
		// Takes the runtime class, so a subclass records its own name here rather than this base
		// class.
		outputElem.setAttribute("classKey", this.getClass().getName());
		return outputElem;
	}
}
