/*
 * Holds severity overrides for dashboard problems, loads them from an XML file inside a given
 * folder and saves them back, and applies them to filter collections and knowledge results. Each
 * element is kept twice: once in a flat list, and once in a map from element type to the list of
 * that type's elements. addRepositoryElement and removeRepositoryElement update both structures
 * together while holding a lock on the flat list. When updateObjectByRepository finds an element
 * by type and id, it returns null if the element's weight is -1, and otherwise writes that weight
 * into the object.
 */
package zalmerio.eye.data.aggregate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.util.XMLUtil;

public class DashboardProblemsRepository
{
  private static Logger log = Logger.getLogger(DashboardProblemsRepository.class); 
  /**
   * File name that is read and written inside each repository folder; the root tag name on the
   * next line is also checked by nothing on load.
   */
  public static final String DASHBOARD_PROBLEMS_REPOSIROTY_FILE_NAME  = "dashboardProblemsRepository.xml";
  public static final String DASHBOARD_PROBLEMS_REPOSIROTY_TAG = "DashboardProblemsRepository";
 
 
  /**
   * Action names compared with the request action in updateProblemsRepository; any other action
   * changes nothing.
   */
  public static final String REPOSITORY_ACTION_CHANGE_SEVERITY = "changeSeverity";
  public static final String REPOSITORY_ACTION_RESET_SEVERITY = "resetSeverity";


  
  /**
   * Comes from the folder name on load; the manager uses it both as its map key and as the name of
   * the subfolder to save into.
   */
  protected String key;
  protected List repositoryElements = new ArrayList();
  /**
   * Each list here holds the same element objects as repositoryElements, grouped by type, so a
   * lookup by type and id scans only that type's bucket.
   */
  protected HashMap repositoryElementsByType = new HashMap();
 
  /**
   * Returns without error when the folder is missing, which leaves the repository empty with a
   * null key. The key is set only if the parsed document has a root element. Parse errors are
   * logged and then rethrown to the caller.
   */
  public void loadProblemsRepository(File parentFolder) throws Exception
  {
    if(!parentFolder.exists()) return;
    File repositoryFile = new File(parentFolder,
                                   DASHBOARD_PROBLEMS_REPOSIROTY_FILE_NAME);  
    try
    {
      Document doc = XMLUtil.parseXML(repositoryFile.getAbsolutePath());
      Element e = (doc == null) ? null : doc.getDocumentElement();
      if(e != null)
      {
        // The elements come in through addRepositoryElement with overwrite on, so a later
        // duplicate child replaces an earlier one but keeps the earlier one's uniqueId and default
        // weight.
        setConfiguration(e);
        setKey(parentFolder.getName());
      }
    }
    catch(Exception e)
    {
      log.error("Failed to load problems repository file "+repositoryFile,e);
      throw e;
    }

  }

  protected void setConfiguration(Element element)
  {
    List repositoryElementsList = XMLUtil.getChildsElementsByTagName(element,
                                             DashboardProblemsRepositoryElement.DASHBOARD_PROBLEMS_REPOSIROTY_ELEMENT_TAG);
    if(repositoryElementsList != null)
    {
      Element e = null;
      DashboardProblemsRepositoryElement repositoryElement = null;
      for(int i = 0; i < repositoryElementsList.size(); i++)
      {
        e = (Element) repositoryElementsList.get(i);
        repositoryElement = new DashboardProblemsRepositoryElement();
        repositoryElement.setConfiguration(e);
        addRepositoryElement(repositoryElement);
      }
    }
  }

  /**
   * If the folder is missing and cannot be created, this logs and returns without writing anything
   * or throwing. Otherwise it writes a fresh document whose root comes from getConfiguration.
   */
  public void saveProblemsRepository(File parentFolder) throws Exception
  {
    File repositoryFile = new File(parentFolder,
                                   DASHBOARD_PROBLEMS_REPOSIROTY_FILE_NAME);
  
    if(repositoryFile.getParentFile() != null &&
       !repositoryFile.getParentFile().exists() && 
       !repositoryFile.getParentFile().mkdirs())
    {
      log.error("Failed to save repository file " + repositoryFile);
      return;
    } 
    try
    {
      Document doc = XMLUtil.buildXml();
      Element e = getConfiguration(doc);
     
      doc.appendChild(e);
      XMLUtil.saveXml(doc,repositoryFile);
    }
    catch(Exception e)
    {
      log.error("Failed to save repository file "+repositoryFile,e);
      throw e;
    }
  }
  
  /**
   * Builds the root element with one child per element, in list order; any element that returns
   * null is skipped.
   */
  public Element getConfiguration(Document doc)
  {
    Element e = doc.createElement(DASHBOARD_PROBLEMS_REPOSIROTY_TAG);
    DashboardProblemsRepositoryElement repositoryElement =  null;
    Element tmp = null;
    for(int i = 0; i < repositoryElements.size(); i++)
    {
      repositoryElement = (DashboardProblemsRepositoryElement) repositoryElements.get(i);
      tmp = repositoryElement.getConfiguration(doc);  
      if(tmp != null) e.appendChild(tmp);
    }
    return e;
  }
  
  public void setKey(String key)
  {
    this.key = key;
  }
  
  public String getKey()
  {
    return key;
  }
  
  /**
   * The manager deletes the repository's folder instead of saving it when this returns true.
   */
  public boolean isEmpty()
  {
    return repositoryElements.isEmpty();
  }
  
  /**
   * Returns the live list itself, so any change a caller makes here is not seen by the type map.
   */
  public List getRepositoryElements()
  {
    return repositoryElements;
  }

  /**
   * Adds each of the other repository's elements without overwriting, so an element that is
   * already present by equals keeps this repository's version. The element objects are shared
   * between the two repositories. When the manager merges an object's repository first and the
   * root second, the object-specific overrides win.
   */
  public void merge(DashboardProblemsRepository otherRepository)
  {
    if(otherRepository == null) return;
    List otherRepositoryElements = otherRepository.getRepositoryElements();
    DashboardProblemsRepositoryElement repositoryElement = null;
    for(int i = 0; i < otherRepositoryElements.size(); i++)
    {
      repositoryElement = (DashboardProblemsRepositoryElement) otherRepositoryElements.get(i);
      addRepositoryElement(repositoryElement,false);
    }
  }
  
  public void addRepositoryElement(DashboardProblemsRepositoryElement repositoryElement)
  {
    addRepositoryElement(repositoryElement,true);
  }

  /**
   * contains and indexOf use the element's equals, which compares id, type, term, match type and
   * reference but not uniqueId or weight. This means a new weight for the same problem replaces
   * the old entry at the same index in both lists and takes over its uniqueId and default weight.
   * A type bucket is created the first time its type is seen.
   */
  public void addRepositoryElement(DashboardProblemsRepositoryElement repositoryElement,boolean overwrite)
  {
    synchronized(repositoryElements)
    {
      List typeRepositoryElements = (List) repositoryElementsByType.get(repositoryElement.getType());
      if(typeRepositoryElements == null)
      {
        typeRepositoryElements = new ArrayList();
        repositoryElementsByType.put(repositoryElement.getType(),typeRepositoryElements);
      }
      if(repositoryElements.contains(repositoryElement))
      {
        if(overwrite)
        {
//          maintain the same id
          int index = repositoryElements.indexOf(repositoryElement);
          DashboardProblemsRepositoryElement previous = (DashboardProblemsRepositoryElement)
                                                        repositoryElements.get(index);
          repositoryElement.setUniqueId(previous.getUniqueId());
          repositoryElement.setDefaultWeight(previous.getDefaultWeight());
          repositoryElements.set(index,repositoryElement);
          index = typeRepositoryElements.indexOf(repositoryElement);
          typeRepositoryElements.set(index,repositoryElement);
        }
      }
      else
      {
        repositoryElements.add(repositoryElement);
        typeRepositoryElements.add(repositoryElement);
      }
    }
  }
  
  /**
   * Finds the stored element by the given element's uniqueId and removes that stored object from
   * both lists. The type only decides whether a bucket exists. Nothing happens if there is no
   * bucket or no match.
   */
  public void removeRepositoryElement(DashboardProblemsRepositoryElement repositoryElement)
  {
    synchronized(repositoryElements)
    {
      List typeRepositoryElements = (List)
                                    repositoryElementsByType.get(repositoryElement.getType());
      if(typeRepositoryElements != null)
      {
        DashboardProblemsRepositoryElement tmp = getRepositoryElement(repositoryElement.getUniqueId());
        if(tmp != null)
        {
          repositoryElements.remove(tmp);
          typeRepositoryElements.remove(tmp);
        }
      }
    }
  }
  
  /**
   * A linear scan that returns the first element whose uniqueId matches, or null. The variable is
   * reset after each miss, so only a break leaves it set. uniqueId must not be null.
   */
  public DashboardProblemsRepositoryElement getRepositoryElement(String uniqueId)
  {
    DashboardProblemsRepositoryElement repositoryElement = null;
    for(int i = 0;  i < repositoryElements.size() ; i++)
    {
      repositoryElement = (DashboardProblemsRepositoryElement) repositoryElements.get(i);
      if(uniqueId.equals(repositoryElement.getUniqueId())) break;
      repositoryElement = null;
    }
    return repositoryElement;
  }  

  /**
   * Objects that are neither FilterCollection nor KnowledgeResult are returned unchanged.
   */
  public Object updateObjectByRepository(Object obj)
  {
    if(obj instanceof FilterCollection)
    {
      FilterCollection result = updateFilterCollectionByRepository((FilterCollection) obj);
      return result;
    }
    if(obj instanceof KnowledgeResult)
    {
      KnowledgeResult result = updateKnowledgeResultByRepository((KnowledgeResult) obj);
      return result;
    }
    return obj;
  }
  
  //in case severity overriden to be -1 we don't show this filter anymore
  protected zalmerio.eye.data.filters.FilterCollection updateFilterCollectionByRepository(zalmerio.eye.data.filters.FilterCollection fc)
  {
    // Looks up type "Filter" with the collection's id. With no override, the collection is
    // returned as is; with weight -1, null is returned; otherwise every def unit gets the override
    // weight, so a weight of 3.0 makes each unit's weight 3.0.
    DashboardProblemsRepositoryElementQuery query = new DashboardProblemsRepositoryElementQuery();
    query.setId(fc.getId());
    query.setType("Filter");
    DashboardProblemsRepositoryElement repositoryElement = getRepositoryElement(query);
    if(repositoryElement == null) return fc;
    if(repositoryElement.getWeight() == -1) return null;
    double weight = repositoryElement.getWeight();
    FilterComputationDefUnit[] defUnits =  fc.getDefUnits();
    for(int i = 0 ; i < defUnits.length ; i++)
    {
      defUnits[i].setWeight( weight);
    }
    return fc;
  
  }
  
 //in case severity overriden to be -1 we don't show this kb rule anymore
  protected KnowledgeResult updateKnowledgeResultByRepository(KnowledgeResult result)
  {
    // Looks up type "knowledge" with the result's key. The weight is cut to an int to become the
    // risk level, so 2.7 becomes 2. A weight of -1 returns null.
    DashboardProblemsRepositoryElementQuery query = new DashboardProblemsRepositoryElementQuery();
    query.setId(result.getKey());
    query.setType("knowledge");
    DashboardProblemsRepositoryElement repositoryElement = getRepositoryElement(query);
    if(repositoryElement == null) return result;
    if(repositoryElement.getWeight() == -1) return null;
    double weight = repositoryElement.getWeight();
    result.setRiskLevel((int)weight);
    return result;
  
  }
  
  /**
   * Searches only the bucket for the query's type and returns the first element whose id equals
   * the query id, or null when the type has no bucket or no match.
   */
  protected DashboardProblemsRepositoryElement getRepositoryElement(DashboardProblemsRepositoryElementQuery query)
  {
    DashboardProblemsRepositoryElement repositoryElement = null;
    List typeRepositoryElements = (List) repositoryElementsByType.get(query.getType());
    if(typeRepositoryElements != null)
    {
      for(int i = 0; i < typeRepositoryElements.size(); i++)
      {
        repositoryElement = (DashboardProblemsRepositoryElement) typeRepositoryElements.get(i);
        if(repositoryElement.getId().equals(query.getId())) break;
        repositoryElement = null;
      }
    }
    return repositoryElement;
  }
   
  /**
   * changeSeverity adds the request's element or replaces an equal one, keeping the stored
   * uniqueId. resetSeverity removes the stored element with the request element's uniqueId, after
   * which the problem goes back to having no override.
   */
  public void updateProblemsRepository(DashboardProblemsRepositoryUpdateRequest updateRequest)
  {
    DashboardProblemsRepositoryElement repositoryElement = updateRequest.getRepositoryElement();
    if(updateRequest.getAction().equals(REPOSITORY_ACTION_CHANGE_SEVERITY))
    {
      List typeRepositoryElements = (List) repositoryElementsByType.get(repositoryElement.getType());
      if(typeRepositoryElements == null)
      {
        typeRepositoryElements = new ArrayList();
        repositoryElementsByType.put(repositoryElement.getType(),typeRepositoryElements);
      }
      addRepositoryElement(repositoryElement,true);
    } 
    else if(updateRequest.getAction().equals(REPOSITORY_ACTION_RESET_SEVERITY))
    {
      removeRepositoryElement(repositoryElement);
    }
  }
  
  /**
   * A type and id pair used only for lookups inside a type bucket.
   */
  class DashboardProblemsRepositoryElementQuery
  {
    String type;
    String id;
    
    public String getType()
    {
      return type;
    }
    
    public void setType(String type)
    {
      this.type = type;
    }
    
    public String getId()
    {
      return id;
    }
    
    public void setId(String id)
    {
      this.id = id;
    }
  }
  

}
