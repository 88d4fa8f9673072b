/*
 * Keeps the id, name, description and group of a validator factory and copies them between an XML
 * element and fields. setConfiguration reads all four attributes, and updateConfiguration writes
 * the non-null ones back onto a given element. Subclasses call both through super before handling
 * their own attributes.
 */
package zalmerio.eye.jaas.base;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.jaas.ValidatorFactory;

/**
 * 
 * Abstract implementation for {@link ValidatorFactory}.
 * Handle simple configuration of the factory.
 * @see ValidatorFactory
 *
 */
public abstract class AbstractValidatorFactory implements ValidatorFactory 
{
    protected static final String ID_ATT       = "id";
    protected static final String NAME_ATT     = "name";
    protected static final String DESC_ATT     = "desc";
    protected static final String GROUP_ATT     = "group";
    
    protected String id;
    protected String name;
    protected String desc="";
    protected String group = "";
    
    public void setConfiguration(Element elem) 
    {
        id = elem.getAttribute(ID_ATT);    
        name = elem.getAttribute(NAME_ATT);
        // DOM getAttribute gives an empty string for a missing attribute, so an element without a
        // name attribute uses its id as its name.
        if(name==null || name.length()==0){ name=id; }
        desc = elem.getAttribute(DESC_ATT);
        if(desc==null){ desc=""; }
        // MultiValdiatorsFactory compares this group with ExternalValidator.EXTERNAL_TYPE to
        // decide whether to skip the factory when building a multi validator.
        group = elem.getAttribute(GROUP_ATT);
        if(group==null){ group=""; }
    }

    public void updateConfiguration(Document doc, Element elem) 
    {
        elem.setAttribute(ID_ATT,id);
        if(name!=null)
        {
            elem.setAttribute(NAME_ATT, name);
        }
        if(desc!=null)
        {
            elem.setAttribute(DESC_ATT, desc);
        }
        if(group!=null)
        {
            elem.setAttribute(GROUP_ATT, group);
        }
    }

    public String getId() 
    {
        return id;
    }

    public String getName() 
    {
        return name;
    }

    public String getDesc() 
    {
        return desc;
    }

    public String getGroup() 
    {
        return group;
    }
    
    public void setGroup(String group)
    {
        // Setting null here makes updateConfiguration leave the group attribute unwritten.
        this.group = group;
    }
   
}
