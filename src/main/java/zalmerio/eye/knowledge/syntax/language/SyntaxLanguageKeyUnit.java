/*
 * Holds one key entry of a language unit. The entry is matched as plain text, or by a regex
 * pattern when one is configured, and it can carry a repository reference that takes precedence
 * over the unit's. The entry is read from and written to the attributes of a LanguageKey element,
 * and the pattern is compiled when its string is set.
 */
package zalmerio.eye.knowledge.syntax.language;

import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class SyntaxLanguageKeyUnit
{
    public static final String LANGUAGE_KEY_UNIT_KEY="LanguageKey";
    public static final String KEY_ATT="key";
    public static final String REP_ID_ATT="repId";
    public static final String REP_KEY_ATT="repKey";
    public static final String PATTERN_ATT="pattern";

    protected String key="";
    protected String repId="";
    protected String repKey="";
    protected String patternStr="";
    /**
     * Non-null only for pattern keys; whether it is set decides if the handler matches by regex or
     * by substring.
     */
    protected Pattern pat;

    public void setConfiguration(Element elem)
    {
        setKey(XMLUtil.getAttribute(elem,KEY_ATT,""));
        setRepId(XMLUtil.getAttribute(elem,REP_ID_ATT,""));
        setRepKey(XMLUtil.getAttribute(elem,REP_KEY_ATT,""));
        // An invalid pattern attribute throws from Pattern.compile here and stops configuration.
        setPatternStr(XMLUtil.getAttribute(elem,PATTERN_ATT,""));
    }

    public Element getConfiguration(Document doc)
    {
        Element elem=doc.createElement(LANGUAGE_KEY_UNIT_KEY);
        elem.setAttribute(KEY_ATT,getKey());
        elem.setAttribute(REP_ID_ATT,getRepId());
        elem.setAttribute(REP_KEY_ATT,getRepKey());
        elem.setAttribute(PATTERN_ATT,getPatternStr());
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

    public Pattern getPat()
    {
        return pat;
    }

    public void setPat(Pattern pat)
    {
        // Sets the compiled pattern alone; patternStr, which getConfiguration writes, keeps its
        // previous value.
        this.pat=pat;
    }

    public String getPatternStr()
    {
        return patternStr;
    }

    public void setPatternStr(String patternStr)
    {
        this.patternStr=patternStr;
        if(patternStr!=null && patternStr.length()>0)
        {
            // MULTILINE lets ^ and $ match at each line of the request text; an empty or null
            // string clears the pattern, which makes this a plain key.
            this.pat=Pattern.compile(patternStr,Pattern.MULTILINE);
        }
        else
            this.pat=null;
    }
}
