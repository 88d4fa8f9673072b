/*
 * Loads child validator factories from nested ValidatorFactory elements. On each createValidator
 * call it builds a MultiValdiator from the validators those factories produce. validFromAll is
 * handed to the multi validator to choose between requiring every child to pass and accepting any
 * one. setConfiguration and updateConfiguration round-trip the children, the flag and the id,
 * which defaults to "multi" when the element gives none.
 */
package zalmerio.eye.jaas.base;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.jaas.SecurityInfo;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.ValidatorFactory;
import zalmerio.eye.util.XMLUtil;

/**
 *<p>
 * Implementation of {@link ValidatorFactory} that allows creation of {@link MultiValdiator} validator using a list of other validators.
 *</p> 
 *
 * @see ValidatorFactory
 * @see MultiValdiator
 *
 */
public class MultiValdiatorsFactory extends ZalmerioValidatorFactory
{
	protected static Logger log = Logger.getLogger(MultiValdiatorsFactory.class);
	
    protected static final String VALID_FROM_ALL_ATT = "validFromAll";
    /**
     * Used as the fallback id value, not as an attribute name.
     */
    protected static final String DEFAULT_MULTI_ID_ATT = "multi";
    protected ValidatorFactory[] validatorsFactory = new ValidatorFactory[0];
    protected boolean validFromAll = false;
    
    public Validator createValidator(SecurityInfo info) throws Exception
    {
        MultiValdiator multiValidator = new MultiValdiator();
        ArrayList validators = new ArrayList();
        
        for(int i=0;i<validatorsFactory.length;i++)
        {
        	// Only an exact, case-sensitive match with "external" skips a factory. A null group
        	// counts as non-external.
        	String group = validatorsFactory[i].getGroup();
        	if(group==null || !group.equals(ExternalValidator.EXTERNAL_TYPE))
        	{
        		// An exception from any child factory propagates and abandons the whole multi
        		// validator.
        		Validator validator = validatorsFactory[i].createValidator(info);
            
        		// Null validators are dropped. If every child is dropped, the multi validator has
        		// an empty array, and MultiValdiator.validate then returns the validFromAll value
        		// itself (true when all are required).
        		if(validator!=null)
        		{
        			validators.add(validator);
        		}
            
        	}
        }
        
        multiValidator.setValidators((Validator[])validators.toArray(new Validator[validators.size()]));
        // Copies the current flag, so changing it later does not affect validators already
        // created.
        multiValidator.setValidFromAll(isValidFromAll());
        
        return multiValidator;
    }

    public void setConfiguration(Element elem) 
    {
        super.setConfiguration(elem);
        List l = XMLUtil.getChildsElementsByTagName(elem,"ValidatorFactory");
        ArrayList list = new ArrayList();
        Element e;
 
        ValidatorFactory validatorFactory;
        for(int i = 0; i < l.size(); i++)
        {
            e = (Element)l.get(i);
            if(e!=null)
            {
                try
                {
                    // The class attribute names the factory type, and the same child element then
                    // configures it. Any exception is logged and only that child is skipped.
                    validatorFactory=(ValidatorFactory)ClassResourceManager.createObject(e.getAttribute("class"));
                    
                    if(validatorFactory!=null)
                    {
                    	validatorFactory.setConfiguration(e);
                        list.add(validatorFactory);
                    }
                }
                catch(Exception exc)
                {
                    log.error("Failed to load validator"+e.getAttribute("class"),exc);
                }
            }
        }
        
        validatorsFactory = (ValidatorFactory[])list.toArray(new ValidatorFactory[list.size()]);
        setValidFromAll(XMLUtil.getAttribute(elem,VALID_FROM_ALL_ATT, false));
        
        // Applied after super.setConfiguration has read the id attribute, so only a missing or
        // empty id is replaced.
        if(id==null || id.length()==0)
        {
        	id=DEFAULT_MULTI_ID_ATT;
        }
    }
 
    public void updateConfiguration(Document doc, Element elem) 
    {
        super.updateConfiguration(doc,elem);
        if(validatorsFactory!=null)
        {
            Element e;
            
            for(int i=0; i<validatorsFactory.length; i++)
            {
            	e = doc.createElement("ValidatorFactory");
            	e.setAttribute("class", validatorsFactory[i].getClass().getName());
                validatorsFactory[i].updateConfiguration(doc,e);
            	elem.appendChild(e);
            }
        }
        
        // The flag is always written, including false, unlike the optional attributes in the
        // parent.
        elem.setAttribute(VALID_FROM_ALL_ATT, String.valueOf(isValidFromAll()));
    }

    public ValidatorFactory[] getValidatorsFactory() 
    {
        return validatorsFactory;
    }

    public void setValidatorsFactory(ValidatorFactory[] validatorsFactory) 
    {
        this.validatorsFactory = validatorsFactory;
    }

    public boolean isValidFromAll() 
    {
        return validFromAll;
    }

    public void setValidFromAll(boolean validFromAll) 
    {
        this.validFromAll = validFromAll;
    }
   
}
