/*
 * Reads a language unit collection from an XML element, builds one SyntaxLanguageUnit per
 * LanguageUnit child, and indexes those units by key. setConfiguration fills the attributes and
 * then passes the units to setUnits, which rebuilds unitMap; getLanguageUnits and getUnitKeys read
 * that map. getConfiguration writes the four attribute values into a new element.
 */
package zalmerio.eye.knowledge.syntax.language;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class SyntaxLanguageUnitCollection
{

  public static final String LANGUAGE_UNIT_COLLECTION_KEY = "LanguageUnitCollection";

  public static final String NAME_ATT = "name";
  
  public static final String REP_ID_ATT = "repId";
  
  public static final String REP_KEY_ATT = "repKey";
  
  public static final String UNIT_MSG_PAT_ATT = "unitMsgPat";
  
  protected String name = "";
  
  protected String repId = "";
  
  protected String repKey = "";
  
  protected File langColFile;
  
  protected SyntaxLanguageUnit[] units;
  
  /**
   * Maps each lower-case key to the array of units that declare it, in the order the units appear
   * in the units array.
   */
  protected HashMap unitMap = new HashMap();
  
  protected String unitMsgPat = "";
  
  public SyntaxLanguageUnitCollection()
  {
    
  }
  
  public void setConfiguration(Element elem)
  {
    setName(XMLUtil.getAttribute(elem , NAME_ATT , ""));
    setRepId(XMLUtil.getAttribute(elem , REP_ID_ATT , ""));
    setRepKey(XMLUtil.getAttribute(elem , REP_KEY_ATT , ""));
    setUnitMsgPat(XMLUtil.getAttribute(elem , UNIT_MSG_PAT_ATT , ""));
    
    List list = XMLUtil.getChildsElementsByTagName(elem , "LanguageUnit");

    ArrayList unitsList = new ArrayList();
    if(list != null)
    {
      for(int i = 0; i < list.size(); i++)
      {
        Element e = (Element)list.get(i);
          
        SyntaxLanguageUnit unit = new SyntaxLanguageUnit();
        unit.setConfiguration(e);
        // Units that have no message pattern of their own take the collection's pattern.
        if(getUnitMsgPat() != null && unit.getMessagePattern() == null)
        {
          unit.setExternalMessagePattern(getUnitMsgPat());
        }
        unitsList.add(unit);
      }
    }
      
    // Going through setUnits rather than assigning the field keeps unitMap in step with the new
    // units.
    setUnits((SyntaxLanguageUnit[])unitsList.toArray(new SyntaxLanguageUnit[unitsList.size()]));
  }
  
  public Element getConfiguration(Document doc)
  {
    Element elem = doc.createElement(LANGUAGE_UNIT_COLLECTION_KEY);
    elem.setAttribute(NAME_ATT , getName());
    elem.setAttribute(REP_ID_ATT , getRepId());
    elem.setAttribute(REP_KEY_ATT , getRepKey());
    elem.setAttribute(UNIT_MSG_PAT_ATT, getUnitMsgPat());
    return elem;
  }
  

  public String getRepId()
  {
    return repId;
  }

  public void setRepId(String repId)
  {
    this.repId = repId;
  }

  public String getRepKey()
  {
    return repKey;
  }

  public void setRepKey(String repKey)
  {
    this.repKey = repKey;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }
  
  public HashMap getUnitMap()
  {
    return unitMap;
  }

  public void setUnitMap(HashMap unitMap)
  {
    this.unitMap = unitMap;
  }

  public SyntaxLanguageUnit[] getUnits()
  {
    return units;
  }

  public void setUnits(SyntaxLanguageUnit[] units)
  {
    this.units = units;

    // Clearing first means keys from an earlier call do not survive the new units.
    unitMap.clear();
    
    if(units != null)
    {
      for(int i = 0; i < units.length; i++)
      {
        // a unit key may list several comma-separated keys; each is indexed in lower case
        String[] keys = units[i].getKey().split(",");
        for(int j = 0; j < keys.length; j++)
        {
          String key = keys[j].toLowerCase();
          // The array grows by one copy per match, so a key keeps every unit that lists it. For
          // example, a unit keyed "if,IF" yields "if" twice and is stored twice under that key.
          SyntaxLanguageUnit[] arr = (SyntaxLanguageUnit[])unitMap.get(key);
          if(arr != null)
          {
            SyntaxLanguageUnit[] tmpArr = new SyntaxLanguageUnit[arr.length+1];
            System.arraycopy(arr , 0 , tmpArr , 0 , arr.length);
            tmpArr[arr.length] = units[i];
            unitMap.put(key , tmpArr);
          }
          else
          {
            unitMap.put(key , new SyntaxLanguageUnit[]{units[i]});
          }
        }
      }
    }
  }
  
  
  /**
   * The returned set is the map's own key view, so it reflects later calls to setUnits.
   */
  public Set getUnitKeys()
  {
    return unitMap.keySet();
  }

  public File getLangColFile()
  {
    return langColFile;
  }

  public void setLangColFile(File langColFile)
  {
    this.langColFile = langColFile;
  }
   
  public SyntaxLanguageUnit[] getLanguageUnits(String key)
  {
    // setUnits stores keys in lower case, so only a lower-case key can match here.
    SyntaxLanguageUnit[] result = (SyntaxLanguageUnit[])unitMap.get(key);
    // An unknown key gives an empty array, never null, so callers can loop over the result without
    // a check.
    return result == null ? new SyntaxLanguageUnit[0] : result;
  }


  public String getUnitMsgPat()
  {
    return unitMsgPat;
  }

  public void setUnitMsgPat(String unitMsgPat)
  {
    this.unitMsgPat = unitMsgPat;
  }  
}
