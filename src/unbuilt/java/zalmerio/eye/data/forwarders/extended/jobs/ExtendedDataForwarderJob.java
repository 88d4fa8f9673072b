/*
 * Scheduled job that triggers forwarding for one extended data forwarder, identified by an id kept
 * in its configuration element. execute runs forwarding only when both the license check and the
 * assigned-job check pass.
 */
package zalmerio.eye.data.forwarders.extended.jobs;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.forwarders.DataForwardersHelper;
import zalmerio.eye.scheduler.XpoJob;
import zalmerio.eye.util.XMLUtil;

public class ExtendedDataForwarderJob extends XpoJob
{
	public static final String EXTENDED_DATA_FORWARDER_ID_ATT = "extendedDataForwarderId";

	protected String extendedDataForwarderId;
	
	protected static final Logger log = Logger.getLogger(ExtendedDataForwarderJob.class);

	@Override
	public void execute()
	{
		if(!shouldBeExecutedByLicense())
			return;
		
		if(!isAllowToExecuteAssignedJob())
			return;

		// With no configured id the job does nothing.
		if(extendedDataForwarderId != null)
			DataForwardersHelper.runForwardingForOneExtendedForwarder(extendedDataForwarderId);
	}

	@Override
	public void setConfiguration(Element elem)
	{
		// Reads only the forwarder id attribute; if it is absent the id becomes null.
		setExtendedDataForwarderId(XMLUtil.getAttribute(elem, EXTENDED_DATA_FORWARDER_ID_ATT, null));
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		// The attribute is written only when the id is set, so a null id round-trips as an absent
		// attribute and reads back as null.
		if(extendedDataForwarderId != null)
			elem.setAttribute(EXTENDED_DATA_FORWARDER_ID_ATT, extendedDataForwarderId);
		return elem;
	}

	//------------------ getters/setters ---------------------

	public String getExtendedDataForwarderId()
	{
		return extendedDataForwarderId;
	}

	public void setExtendedDataForwarderId(String extendedDataForwarderId)
	{
		this.extendedDataForwarderId = extendedDataForwarderId;
	}
}
