/*
 * Loads child searcher factories from nested PrincipalSearcherFactory elements and uses a
 * comma-separated selectedIds attribute to choose which of them take part, and in what order.
 * createPrincipalSearcher asks each selected factory for a searcher. It returns null, the single
 * searcher, or a MultiPrincipalSearcher wrapping all of them. updateConfiguration writes the
 * children, with their class names, and the selection back, so setConfiguration can rebuild the
 * same set.
 */
package zalmerio.eye.jaas.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.security.auth.callback.CallbackHandler;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.jaas.search.PrincipalSearcher;
import zalmerio.eye.jaas.search.PrincipalSearcherFactory;
import zalmerio.eye.util.XMLUtil;

/**
 *<p>
 *Implementation of {@link PrincipalSearcherFactory} that allows combination of several principal searchers.
 * Allows configuration of which factories, and the order they will attempt to create and return the search results.
 *</p> 
 *
 * @see PrincipalSearcherFactory
 * @see MultiPrincipalSearcher
 *
 */
public class MultiPrincipalSearcherFactory extends AbstractPrincipalSearcheFactory
{
	protected static Logger log = Logger.getLogger(MultiPrincipalSearcherFactory.class);
	
    public static final String SELECTED_IDS_ATT = "selectedIds";
    /**
     * Starts as an empty array, so before configuration no factory can be selected or found by id.
     */
    protected PrincipalSearcherFactory[] factories = new PrincipalSearcherFactory[0];
    /**
     * An empty or null value selects no factory at all, not every factory.
     */
    protected String selectedIds = "";
    
    public PrincipalSearcher createPrincipalSearcher(CallbackHandler callbackHandler) 
    {
        // The selection follows the order of the ids in selectedIds, not the order of the child
        // elements.
        PrincipalSearcherFactory[] selectedfactories = getSelectedFactories();
        ArrayList list = new ArrayList();
        PrincipalSearcher searcher;
        
        for(int i=0; i<selectedfactories.length;i++)
        {
        	searcher = selectedfactories[i].createPrincipalSearcher(callbackHandler);
        	// Factories that cannot supply a searcher for this handler are left out instead of
        	// failing the whole call.
        	if(searcher!=null)
        	{
        	    list.add(searcher);
        	}
        }
        
        if(list.size()==0)
        {
            return null;
        }
        
        // A single searcher is returned unwrapped, so a MultiPrincipalSearcher appears only when
        // two or more searchers exist.
        if(list.size()==1)
        {
            return (PrincipalSearcher)list.get(0);
        }
        
        MultiPrincipalSearcher result = new MultiPrincipalSearcher((PrincipalSearcher[])list.toArray(new PrincipalSearcher[list.size()]));
        
        return result;
    }

    /**
     * Maps each factory by its lowercased id, then resolves the trimmed, lowercased selected ids
     * in order. Example: factories with ids "ldap" and "Db" and selectedIds " db , LDAP,x" give
     * the keys "ldap" and "db". The lookups "db", "ldap" and "x" yield [Db, ldap], and "x" is
     * dropped because no factory has that id. A repeated id adds the same factory twice.
     */
    public PrincipalSearcherFactory[] getSelectedFactories() 
    {
        PrincipalSearcherFactory[] selectedfactories = factories;
        
    	if(selectedIds!=null && selectedIds.length()>0)
    	{
    	    ArrayList list = new ArrayList();
    	    HashMap map = new HashMap();
    	    for(int i=0; i<selectedfactories.length;i++)
    	    	map.put(selectedfactories[i].getId().toLowerCase(),selectedfactories[i]);
    	    
    	    
    	    String[] ids = selectedIds.split(",");
    	    PrincipalSearcherFactory factory;
    	    for(int i=0;i<ids.length;i++)
    	    {
    	        factory = (PrincipalSearcherFactory)map.get(ids[i].trim().toLowerCase());
    	        
    	        if(factory!=null)
    	        {
    	            list.add(factory);
    	        }
    	    }
    	    
    	    selectedfactories = (PrincipalSearcherFactory[])list.toArray(new PrincipalSearcherFactory[list.size()]);
    	}
    	else
    	{
    	    selectedfactories = new PrincipalSearcherFactory[0];
    	}
    	
    	return selectedfactories;
    }
    
 
    public void setConfiguration(Element elem) 
    {
        super.setConfiguration(elem);
        List l = XMLUtil.getChildsElementsByTagName(elem,"PrincipalSearcherFactory");
        
        ArrayList list = new ArrayList();
        Element e;
 
        PrincipalSearcherFactory factory;
        for(int i = 0; i < l.size(); i++)
        {
            e = (Element)l.get(i);
            
            if(e!=null)
            {
                try
                {
                    // The class attribute names the factory implementation. The child element
                    // itself is passed to the new factory's setConfiguration before the factory is
                    // kept.
                    factory=(PrincipalSearcherFactory)ClassResourceManager.createObject(e.getAttribute("class"));
                    
                    if(factory!=null)
                    {
                    	factory.setConfiguration(e);
                        list.add(factory);
                    }
                }
                catch(Exception exc)
                {
                    // Any exception from creating or configuring one child is logged and that
                    // child is skipped, so the other children still load.
                    log.error("Failed to load validator"+e.getAttribute("class"),exc);
                }
            }
        }
        
        // Replaces the whole array, so factories from an earlier configuration are dropped.
        factories = (PrincipalSearcherFactory[])list.toArray(new PrincipalSearcherFactory[list.size()]);
        
        selectedIds = XMLUtil.getAttribute(elem,SELECTED_IDS_ATT,"");
    }
 
    /**
     * Each factory is written as a new PrincipalSearcherFactory child carrying its runtime class
     * name, which setConfiguration needs to recreate it. The children are appended after any
     * already present on elem.
     */
    public void updateConfiguration(Document doc, Element elem) 
    {
        super.updateConfiguration(doc,elem);
        if(factories!=null)
        {
            Element e;
            
            for(int i=0; i<factories.length; i++)
            {
            	e = doc.createElement("PrincipalSearcherFactory");
            	
            	e.setAttribute("class", factories[i].getClass().getName());
                factories[i].updateConfiguration(doc,e);
                
            	elem.appendChild(e);
            }
        }
        
        if(selectedIds!=null)
        {
            elem.setAttribute(SELECTED_IDS_ATT, selectedIds);
        }
    }

    public PrincipalSearcherFactory[] getFactories() 
    {
        return factories;
    }

    public void setFactories(PrincipalSearcherFactory[] factories) 
    {
        this.factories = factories;
    }

    public String getSelectedIds() 
    {
        return selectedIds;
    }

    public void setSelectedIds(String selectedIds) 
    {
        this.selectedIds = selectedIds;
    }

    public String toString()
    {
        // Lists only the selected factories. Example: name "all" with ldap and db selected gives
        // "Multi Searcher all[ldap,db]".
        StringBuffer buffer = new StringBuffer("Multi Searcher "+getName());
        
        PrincipalSearcherFactory[] selectedfactories = getSelectedFactories();
        if(selectedfactories!=null)
        {
            buffer.append("[");
            
            for(int i=0;i<selectedfactories.length;i++)
            {
                if(i>0)
                {
                    buffer.append(",");
                }
                
                buffer.append(selectedfactories[i].getName());
            }
            buffer.append("]");
        }
        return buffer.toString();
    }
    
    /**
     * Searches all configured factories, selected or not, comparing ids without case. The first
     * match wins, and a null or empty id returns null.
     */
    public PrincipalSearcherFactory getSearcherFactoryById(String id)
    {
        if(id!=null && id.length()!=0)
        {
            if(factories!=null)
            {
                for(int i=0;i<factories.length;i++)
                {
                    if(id.equalsIgnoreCase(factories[i].getId()))
                    {
                        return factories[i];
                    }
                }
            }
        }
        else
        {
            return null;
        }
        
        return null;
    }
    
}
