/*
 * Groups the key units that share a repository reference and an optional message pattern within a
 * language collection. setConfiguration reads the unit's attributes and builds one
 * SyntaxLanguageKeyUnit per LanguageKey child. setUnitKeys stores these key units and rebuilds the
 * lookup of plain keys by text. getConfiguration writes the unit's own attributes and its message
 * pattern source back to a LanguageUnit element.
 */
package zalmerio.eye.knowledge.syntax.language;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class SyntaxLanguageUnit
{
    public static final String LANGUAGE_UNIT_KEY="LanguageUnit";
    public static final String KEY_ATT="key";
    public static final String REP_ID_ATT="repId";
    public static final String REP_KEY_ATT="repKey";
    public static final String MSG_PAT_ATT="msgPat";

    protected String key="";
    /**
     * Fallback repository reference, used for a key unit whose repKey is empty.
     */
    protected String repId="";
    protected String repKey="";
    protected SyntaxLanguageKeyUnit[] unitKeys;
    /**
     * Maps lower-cased key text to its plain key unit; rebuilt on every setUnitKeys.
     */
    protected HashMap unitKeysMap=new HashMap();
    /**
     * Searched over the request text to supply a result's message; null means the unit adds no
     * message.
     */
    protected Pattern messagePattern;

    public void setConfiguration(Element elem)
    {
        setKey(XMLUtil.getAttribute(elem,KEY_ATT,""));
        setRepId(XMLUtil.getAttribute(elem,REP_ID_ATT,""));
        setRepKey(XMLUtil.getAttribute(elem,REP_KEY_ATT,""));
        String pat=XMLUtil.getAttribute(elem,MSG_PAT_ATT,null);
        // An absent or empty msgPat leaves any existing message pattern in place.
        if(pat!=null && pat.length()>0)
        {
            Pattern msgPat=Pattern.compile(pat,Pattern.MULTILINE);
            setMessagePattern(msgPat);
        }
        List list=XMLUtil.getChildsElementsByTagName(elem,SyntaxLanguageKeyUnit.LANGUAGE_KEY_UNIT_KEY);
        ArrayList unitsList=new ArrayList();
        if(list!=null)
        {
            for(int i=0;i<list.size();i++)
            {
                Element e=(Element)list.get(i);
                SyntaxLanguageKeyUnit unit=new SyntaxLanguageKeyUnit();
                unit.setConfiguration(e);
                unitsList.add(unit);
            }
        }
        // With no LanguageKey children the array is empty rather than null, so callers can loop
        // over it directly.
        setUnitKeys((SyntaxLanguageKeyUnit[])unitsList.toArray(new SyntaxLanguageKeyUnit[unitsList.size()])); 
    }

    public Element getConfiguration(Document doc)
    {
        Element elem=doc.createElement(LANGUAGE_UNIT_KEY);
        elem.setAttribute(KEY_ATT,getKey());
        elem.setAttribute(REP_ID_ATT,getRepId());
        elem.setAttribute(REP_KEY_ATT,getRepKey());
        if(getMessagePattern()!=null)
            elem.setAttribute(MSG_PAT_ATT,getMessagePattern().pattern());
        return elem;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key=key;
    }

    public String getRepId()
    {
        return repId;
    }

    public void setRepId(String repId)
    {
        this.repId=repId;
    }

    public String getRepKey()
    {
        return repKey;
    }

    public void setRepKey(String repKey)
    {
        this.repKey=repKey;
    }

    public SyntaxLanguageKeyUnit[] getUnitKeys()
    {
        return unitKeys;
    }

    public void setUnitKeys(SyntaxLanguageKeyUnit[] unitKeys)
    {
        this.unitKeys=unitKeys;
        // Clearing first keeps the map in step with the new array; among plain keys that differ
        // only in case, the last one is kept.
        unitKeysMap.clear();
        // only plain (non-pattern) keys are indexed by their text
        if(unitKeys!=null)
            for(int i=0;i<unitKeys.length;i++)
            {
                if(unitKeys[i].getPat()==null)
                    unitKeysMap.put(unitKeys[i].getKey().toLowerCase(),unitKeys[i]);
            }
    }

    public HashMap getUnitKeysMap()
    {
        return unitKeysMap;
    }

    public void setUnitKeysMap(HashMap unitKeysMap)
    {
        this.unitKeysMap=unitKeysMap;
    }

    public Pattern getMessagePattern()
    {
        return messagePattern;
    }

    public void setMessagePattern(Pattern messagePattern)
    {
        this.messagePattern=messagePattern;
    }

    /**
     * Builds the message pattern from a template by putting this unit's key in place of [KEY]
     * through ZalmerioUtil.replaceAll; e.g. key timeout with template [KEY].* gives timeout.*. The
     * result is compiled MULTILINE and replaces any existing pattern. A null or empty template, or
     * a null key, changes nothing.
     */
    public void setExternalMessagePattern(String msgPattern)
    {
        if(msgPattern==null || msgPattern.length()==0 || key==null)
            return;
        msgPattern=ZalmerioUtil.replaceAll(msgPattern,"[KEY]",key);
        setMessagePattern(Pattern.compile(msgPattern,Pattern.MULTILINE));
    }
}
