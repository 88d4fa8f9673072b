/*
 * Joins the string forms of the given values into one string, putting the configured separator
 * between neighbours. The separator is stored as an attribute on the function's XML element, next
 * to the key that the base class writes.
 */
package zalmerio.eye.data.util.transformers.virtual;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class StringVirtualFunction extends VirtualFunction
{
	
	public static final String STRING_NAME = "String";
	public static final String APPEND_SEPARATOR = "appendSeparator";
	
    protected String appendSeparator = "";
	
    public StringVirtualFunction() 
    {
	}

    public Element getConfiguration(Document doc)
    {
    	Element e = super.getConfiguration(doc);
    	e.setAttribute(APPEND_SEPARATOR, appendSeparator);
    	return e;
    }
    
    public void setConfiguration(Element elem)
    {
    	super.setConfiguration(elem);
    	// A missing attribute falls back to "", so a reloaded function then joins values with no
    	// separator.
    	appendSeparator = XMLUtil.getAttribute(elem,APPEND_SEPARATOR,"");
    }
    
    /**
     * Null slots still get separators around them, so with separator "-" the values {"a", null, 3}
     * give "a--3". A null array and an empty array both give "".
     */
    public Object doOperation(Object[] objects) 
    {
    	if (objects == null)
    	{
    		return "";
    	}    	
		StringBuffer buffer = new StringBuffer();
		for (int i=0; i<objects.length; i++)
		{
			if (i>0)
			{
				buffer.append(appendSeparator);
			}
			if (objects[i] != null)
			{
				buffer.append(objects[i].toString());
			}
		}
		return buffer.toString();
    }

	/***
	 * Get the name of the function.
	 * 
	 * @return the name that should be displayed by the interface of this function. 
	 */
    public String getName()
    {
    	return STRING_NAME;
    }
    
    //------------------Getter and Setter-----------------------------
    
	public String getAppendSeparator()
	{
		return appendSeparator;
	}
	public void setAppendSeparator(String appendSeparator)
	{
		this.appendSeparator = appendSeparator;
	}
}
