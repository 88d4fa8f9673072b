/*
 * Creates a new instance of the class named in the validatorClass attribute on each
 * createValidator call. The attribute round-trips through updateConfiguration, with no class
 * written as an empty value.
 */
package zalmerio.eye.jaas.base;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.jaas.SecurityInfo;
import zalmerio.eye.jaas.Validator;

/**
 * Simple implementation of {@link ValidatorFactory} that creates validators of the configured class.
 * 
 */
public class SimpleValidatorFactory extends ZalmerioValidatorFactory
{
    protected static final String VALIDATOR_CLASS_ATT = "validatorClass";
	protected String validatorClass;
	
	public void setConfiguration(Element elem) 
	{
	    super.setConfiguration(elem);
		validatorClass = elem.getAttribute(VALIDATOR_CLASS_ATT);
		// A blank or whitespace-only name is stored as null, so createValidator returns null for
		// it.
		if(validatorClass!=null && validatorClass.trim().length()==0)
		{
            validatorClass = null;
		}
	}
		
	public void updateConfiguration(Document doc, Element elem) 
	{	
	    super.updateConfiguration(doc, elem);
	    
	    if(validatorClass!=null)
	    {
	        elem.setAttribute(VALIDATOR_CLASS_ATT, validatorClass);
	    }
	    else
	    {
	        // Writing an empty string when unset lets setConfiguration read it back as null again.
	        elem.setAttribute(VALIDATOR_CLASS_ATT, "");
	    }
	}
	
	public Validator createValidator(SecurityInfo info) throws Exception
	{
	    if(validatorClass!=null)
	    {
	        // Any creation exception propagates to the caller. A class that is not a Validator
	        // fails here with ClassCastException.
	        return (Validator)ClassResourceManager.createObject(validatorClass);
	    }
	    
	    return null;
	}
}
