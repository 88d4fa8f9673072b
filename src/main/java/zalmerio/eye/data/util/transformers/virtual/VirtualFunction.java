package zalmerio.eye.data.util.transformers.virtual;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;

/**
 * Base for functions that a VirtualColumnDataTransformer runs; subclasses are recreated from XML
 * by the key stored in functionKey.
 */
public abstract class VirtualFunction
{
	public static final String VIRTUAL_FUNCTION_ELE = "VirtualFunction";
	public static final String FUNCTION_KEY_ATT = "functionKey";
	
	/***
	 * Create a function based on its XML configuration.
	 * @param e the element that contains the configuration for this object.
	 * @return the configured function, or null if it could not be created.
	 */
	public static VirtualFunction createFunction(Element e)
	{
		// The stored key is passed to ClassResourceManager, so a custom getFunctionKey must give a
		// key it can turn back into an instance.
		VirtualFunction func = (VirtualFunction) ClassResourceManager.createObject(e.getAttribute(FUNCTION_KEY_ATT));
		if (func != null)
		{
			func.setConfiguration(e);
		}
		return func;
	}
	
    /**
     * Receives one argument per configured data column; entries may be null, and the array itself
     * may be null.
     */
    public abstract Object doOperation(Object[] objects);

    public void setConfiguration(Element elem)
    {
    }
    
    public Element getConfiguration(Document doc)
    {
    	Element e = doc.createElement(VIRTUAL_FUNCTION_ELE);
    	// The key written here must be readable by createFunction so a saved configuration loads
    	// back the same function.
    	e.setAttribute(FUNCTION_KEY_ATT,getFunctionKey());
    	return e;
    }

	/***
	 * Returns the key of this function.
	 * The user can give his own implementation of the VirtualFunction, making this function to create its object 
	 * based in the key.
	 * This function returns the full class name by default.
	 * 
	 * @return the key of this function.
	 */
	public String getFunctionKey()
	{
		return getClass().getName();
	}

	/***
	 * Get the name of the function.
	 * 
	 * @return the name that should be displayed by the interface of this function. 
	 */
    public abstract String getName();
}
