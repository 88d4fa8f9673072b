/*
 * Holds the id, name and description shared by principal searcher factories and moves them between
 * XML element attributes and fields. setConfiguration reads the three attributes from an element,
 * and updateConfiguration writes them onto another element.
 */
package zalmerio.eye.jaas.base;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.jaas.search.PrincipalSearcherFactory;

public abstract class AbstractPrincipalSearcheFactory implements PrincipalSearcherFactory 
{
    protected static final String ID_ATT       = "id";
    protected static final String NAME_ATT     = "name";
    protected static final String DESC_ATT     = "desc";
    
    protected String id;
    protected String name;
    protected String desc="";
 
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

    public void setConfiguration(Element elem) 
    {
        id = elem.getAttribute(ID_ATT);    
        name = elem.getAttribute(NAME_ATT);
        // DOM getAttribute returns an empty string for a missing attribute, so a factory without a
        // name takes its id as its name.
        if(name==null || name.length()==0){ name=id; }
        desc = elem.getAttribute(DESC_ATT);
        if(desc==null){ desc=""; }      
    }

    public void updateConfiguration(Document doc, Element elem) 
    {
        // The id is written even when null, while name and desc are written only when set.
        elem.setAttribute(ID_ATT,id);
        if(name!=null)
        {
            elem.setAttribute(NAME_ATT, name);
        }
        if(desc!=null)
        {
            elem.setAttribute(DESC_ATT, desc);
        }
    }
}
