/*
 * Describes one recognisable host error: a key, an optional display name, a description and a
 * regular expression that is tested against whole messages. setConfiguration reads these from an
 * element's attributes and text. getConfiguration writes them back in the same shape, with the
 * description as CDATA. Setting the pattern string compiles it immediately, so match can reuse the
 * compiled form.
 */
package zalmerio.eye.util.hosts;

import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class HostErrorInfo {
    protected static final Logger log=Logger.getLogger(HostErrorInfo.class);
    
    public static final String HOST_ERROR_INFO_TAG="HostErrorInfo";
    public static final String KEY_ATT="key";
    public static final String DISPLAY_NAME_ATT="displayName";
    public static final String PATTERN_ATT="pattern";
    
    protected Pattern pat=null;
    protected String patternStr="";
    protected String key="";
    protected String displayName="";
    protected String desc="";
    
    public void setConfiguration(Element elem) {
        setKey(XMLUtil.getAttribute(elem, KEY_ATT, ""));
        setDisplayName(XMLUtil.getAttribute(elem, DISPLAY_NAME_ATT, ""));
        setPatternStr(XMLUtil.getAttribute(elem, PATTERN_ATT, ""));
        setDesc(XMLUtil.getElementData(elem));
    }
    
    public Element getConfiguration(Document doc) {
        Element elem=doc.createElement(HOST_ERROR_INFO_TAG);
        if (key!=null) elem.setAttribute(KEY_ATT, key);
        if (displayName!=null) elem.setAttribute(DISPLAY_NAME_ATT, displayName);
        if (patternStr!=null) elem.setAttribute(PATTERN_ATT, patternStr);
        // setDesc turns null into an empty string, so after setConfiguration this appends a CDATA
        // section even when no description was given.
        if (desc!=null) elem.appendChild(doc.createCDATASection(desc));
        return elem;
    }
    
    public String getPatternStr() {
        return patternStr;
    }
    
    public void setPatternStr(String patternStr) {
        this.patternStr=patternStr;
        if ((patternStr!=null) && (patternStr.length()>0)) {
            try {
                // DOTALL lets . cross line breaks, so one pattern can cover multi-line messages.
                pat=Pattern.compile(patternStr, Pattern.DOTALL);
            } catch (Exception e) {
                log.error("Failed to create HostErrorInfo pattern "+patternStr, e);
            }
        } else {
            pat=null;
        }
    }
    
    public String getKey() {
        return key;
    }
    
    public void setKey(String key) {
        this.key=key;
    }
    
    public String getDesc() {
        return desc;
    }
    
    public void setDesc(String desc) {
        this.desc=desc==null ? "" : desc;
    }
    
    public boolean match(String message) {
        if (pat!=null) {
            try {
                // matches requires the entire message to match, so the pattern Timeout does not
                // accept the message Connection Timeout while .*Timeout does; a null message
                // throws inside and lands in the catch, which returns false.
                return pat.matcher(message).matches();
            } catch (Exception e) {
                log.error("Failed to host error match with message "+message+" and patter "+patternStr, e);
                return false;
            }
        }
        return false;
    }
    
    public String getDisplayName() {
        // Falls back to the key when no display name is set.
        return ((displayName==null) || (displayName.length()==0)) ? key : displayName;
    }
    
    public void setDisplayName(String displayName) {
        this.displayName=displayName;
    }
}
