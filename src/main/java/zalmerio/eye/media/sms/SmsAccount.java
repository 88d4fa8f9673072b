/*
 * Adds a phone number to the base account and carries it through the XML configuration round trip
 * under the number attribute, reporting the sms type.
 */
package zalmerio.eye.media.sms;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;

public class SmsAccount extends Account
{
	public static String NUMBER_ATT = "number";
	public static final String TYPE_SMS = "sms";
	protected String number = null;
	
	public SmsAccount()
	{
	}
	
	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(NUMBER_ATT, number);
		// classKey holds this class's fully qualified name, written next to the attributes from
		// the base class.
		elem.setAttribute("classKey", "zalmerio.eye.media.sms.SmsAccount");
		return elem;
	}
	
	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		// Reads the same attribute name that getConfiguration writes, after the base class has
		// restored its own attributes.
		number = elem.getAttribute(NUMBER_ATT);
	}
	
	public String getNumber()
	{
		return number;
	}
	
	public void setNumber(String _number)
	{
		number = _number;
	}

	@Override
	public String getType()
	{
		return TYPE_SMS;
	}
	
	@Override
	public String getTypeForDisplay()
	{
		return "SMS";
	}
}
