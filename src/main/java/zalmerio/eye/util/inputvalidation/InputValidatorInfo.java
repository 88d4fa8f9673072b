package zalmerio.eye.util.inputvalidation;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * Describes an input validator
 * 
 * <code>{@link InputValidatorInfo}</code> configuration in
 * the Zalmerio xml configuration file
 * <br/>
 * <br/>
 * 
 * <b>Attributes</b>:
 * <table border="1">
 * <tr><td>id</td>
 * <td>id of the defined input validator</td>
 * </tr>
 * <tr><td>function</td>
 * <td>the name of the function that validates the input parameter</td>
 * </tr>
 * <br/>
 * <br/>
 * 
 * <b>Children</b>:
 * NONE
 * <br/>
 * <br/>
 * 
 * <b>Example</b>:
 * <pre>
 *         &lt;InputValidatorInfo
 *         	id=&quot;text&quot;
 *         	function=&quot;isValidText&quot;
 *         /></pre>
 *
 */
public class InputValidatorInfo
{
	public static final String INPUT_VALIDATOR_INFO_TAG = "InputValidatorInfo";
	public static final String ID_ATT = "id";
	public static final String FUNCTION_ATT = "function";
	

	protected String id;
	protected String function;
	

	public String getId()
	{
		return id;
	}


	public void setId(String id)
	{
		this.id = id;
	}
	
	
	/**
	 * Both fields are overwritten on each call, with null passed as the fallback for an absent
	 * attribute. The id is the value that InputValidator entries of a URLInputValidator refer to.
	 */
	public void setConfiguration(Element elem)
	{
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setFunction(XMLUtil.getAttribute(elem, FUNCTION_ATT, null));
	}


	public String getFunction()
	{
		return function;
	}


	public void setFunction(String function)
	{
		this.function = function;
	}
}
