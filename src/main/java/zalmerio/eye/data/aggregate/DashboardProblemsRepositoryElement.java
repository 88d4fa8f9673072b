/*
 * Represents one severity override. Its identity is id, type, term, match type and reference; it
 * also has a uniqueId and current and default weights, all stored as attributes of one XML
 * element. equals compares only the identity fields, which lets the repository find and replace an
 * override whatever its uniqueId or weight.
 */
package zalmerio.eye.data.aggregate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class DashboardProblemsRepositoryElement
{
  /**
   * Match type codes; setConfiguration falls back to 0 when the attribute does not parse as an
   * int.
   */
  public static int MATCH_TYPE_EXACT = 0;
  public static int MATCH_TYPE_REGEXP = 1;
  
  public static final String DASHBOARD_PROBLEMS_REPOSIROTY_ELEMENT_TAG ="DashboardProblemsRepositoryElement";
  public static final String ATT_UNIQUE_ID = "uniqueId";
  public static final String ATT_ID = "id";
  public static final String ATT_TYPE = "type";
  public static final String ATT_TERM = "term";
  public static final String ATT_MATCH_TYPE = "matchType";
  public static final String ATT_WEIGHT = "weight";
  public static final String ATT_DEFAULT_WEIGHT = "defaultWeight";
  public static final String ATT_REFERENCE = "reference";

  protected String uniqueId;
  protected String id;
  protected String type;
  protected String term;
  protected int matchType;
  protected double weight;
  protected double defaultWeight;
  protected String reference;
  
  /**
   * Reads each attribute in turn. A number that fails to parse falls back to a default: 0 for the
   * match type, -1 for both weights. The reference is read through XMLUtil with null as its
   * default.
   */
  public void setConfiguration(Element element)
  {
    setUniqueId(element.getAttribute(ATT_UNIQUE_ID));
    setId(element.getAttribute(ATT_ID));
    setType(element.getAttribute(ATT_TYPE));
    setTerm(element.getAttribute(ATT_TERM));
    String matchTypeStr = element.getAttribute(ATT_MATCH_TYPE);
    int matchType = 0;
    try
    {
      matchType = Integer.parseInt(matchTypeStr);
    }
    catch(Exception e)
    {
      matchType = 0;
    }
    setMatchType(matchType);
    
    String weightStr = element.getAttribute(ATT_WEIGHT);
    // A weight that fails to parse, such as "abc", becomes -1, the value the repository treats as
    // hiding the filter or knowledge rule.
    double weight = -1;
    try
    {
      weight = Double.parseDouble(weightStr);
    }
    catch(Exception e)
    {
      weight = -1;
    }
    setWeight(weight);
    
    String defaultWeightStr = element.getAttribute(ATT_DEFAULT_WEIGHT);
    double defaultWeight = -1;
    try
    {
      defaultWeight = Double.parseDouble(defaultWeightStr);
    }
    catch(Exception e)
    {
      defaultWeight = -1;
    }
    setDefaultWeight(defaultWeight);
    
    setReference(XMLUtil.getAttribute(element,ATT_REFERENCE,null));
    
  }

  
  /**
   * Weights are written with String.valueOf, so 2.0 becomes "2.0" and parses back unchanged. The
   * reference attribute is left out when it is null, so reading it back yields null again.
   */
  public Element getConfiguration(Document doc)
  {
    Element e = doc.createElement(DASHBOARD_PROBLEMS_REPOSIROTY_ELEMENT_TAG);
    e.setAttribute(ATT_UNIQUE_ID,getUniqueId());
    e.setAttribute(ATT_ID,getId());
    e.setAttribute(ATT_TYPE,getType());
    e.setAttribute(ATT_TERM,getTerm());
    e.setAttribute(ATT_MATCH_TYPE,String.valueOf(getMatchType()));
    e.setAttribute(ATT_WEIGHT,String.valueOf(getWeight()));
    e.setAttribute(ATT_DEFAULT_WEIGHT,String.valueOf(getDefaultWeight()));
    if(getReference() != null) e.setAttribute(ATT_REFERENCE,getReference());
    return e;
  }

  public String getUniqueId()
  {
    return uniqueId;
  }

  
  public void setUniqueId(String uniqueId)
  {
    this.uniqueId = uniqueId;
  }

  
  public String getId()
  {
    return id;
  }

  
  public void setId(String id)
  {
    this.id = id;
  }

  
  public String getType()
  {
    return type;
  }

  
  public void setType(String type)
  {
    this.type = type;
  }

  public String getTerm()
  {
    return term;
  }

  
  public void setTerm(String term)
  {
    this.term = term;
  }

  
  public int getMatchType()
  {
    return matchType;
  }

  
  public void setMatchType(int matchType)
  {
    this.matchType = matchType;
  }

  
  public double getWeight()
  {
    return weight;
  }

  
  public void setWeight(double weight)
  {
    this.weight = weight;
  }
  
  
  public double getDefaultWeight()
  {
    return defaultWeight;
  }
  
  
  public void setDefaultWeight(double defaultWeight)
  {
    this.defaultWeight = defaultWeight;
  }
  
  
  public String getReference()
  {
    return reference;
  }

  
  public void setReference(String reference)
  {
    this.reference = reference;
  }

  
  /**
   * Ignores uniqueId, weight and default weight. id, type and term are compared with equals, so
   * they must be non-null on this object. References are equal when both are null or when both are
   * equal strings. An object of a different runtime class is never equal.
   */
  @Override
  public boolean equals(Object o) 
  {
    if(o == null) return false;
    if (!getClass().equals(o.getClass()))
    {
       return false;
    } 

    DashboardProblemsRepositoryElement other = (DashboardProblemsRepositoryElement) o;

    if(!getId().equals(other.getId()))
    {
      return false;
    }
    if(!getType().equals(other.getType()))
    {
      return false;
    }
    if(!getTerm().equals(other.getTerm()))
    {
      return false;
    }
    if(getMatchType() != other.getMatchType())
    {
      return false;
    }
    
    if(getReference() != null || other.getReference() != null)
    {
      if(getReference() == null && other.getReference() != null) return false;
      if(getReference() != null && other.getReference() == null) return false;
      if(!getReference().equals(other.getReference())) return false;
    }
    return true;
  }

}
