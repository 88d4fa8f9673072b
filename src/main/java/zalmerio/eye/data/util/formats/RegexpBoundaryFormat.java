/*
 * Reads text from the ParsePosition up to where a regular expression first matches, leaving the
 * matched boundary unconsumed. With no usable boundary it reads the whole rest of the source.
 * setPattern compiles the pattern and keeps its source text for getConfiguration.
 */
package zalmerio.eye.data.util.formats;

import java.text.ParsePosition;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.util.XMLUtil;

/**
 * The RegexpBoundaryFormat reads a string up to the point where
 * the regexp pattern matches
 */
public class RegexpBoundaryFormat extends ZalmerioFormat {
    
    private static final long serialVersionUID = -2675383162132827391L;
    
    public static final String PATTERN_ATT = "pattern";
    
    protected String pattern = null;
    protected Pattern p;
    
    /** Creates a new instance of RegexpBoundaryFormat */
    public RegexpBoundaryFormat() {
    }
    
    public RegexpBoundaryFormat(int index, String pattern){
        super(index);
        setPattern(pattern);
    }
    
    /**
     * Parse string according configuration
     */
    public Object parseObject(String source, ParsePosition pos){
        String str = source.substring(pos.getIndex());
        
        if(p != null){
            Matcher m = p.matcher(str);
            if (m.find()) {
                // The boundary is the start of the first capture group that took part, or else the
                // start of the match. With pattern \s(;) and source ab ;cd the boundary is 3,
                // giving ab plus a space, and pos moves to 3.
                int start = m.start();
                for(int i = 1; i <= m.groupCount(); i++){
                    if(m.start(i) >= 0){
                        start = m.start(i);
                        break;
                    }
                }
                // A boundary at 0, as with the empty pattern that setConfiguration uses by
                // default, falls through and returns the whole rest, with pos at the end of the
                // source.
                if(start > 0){
                    str = str.substring(0, start);
                    pos.setIndex(pos.getIndex() + start);
                    return str;
                }
            }            
        }
        pos.setIndex(pos.getIndex() + str.length());
        return str;
    }

    public void setConfiguration(Element elem, LbmRequest lbmRequest){
        super.setConfiguration(elem, lbmRequest);
        setPattern(XMLUtil.getAttribute(elem, PATTERN_ATT, ""));
    }
    
    public Element getConfiguration(Document doc){
        Element e = super.getConfiguration(doc);
        e.setAttribute(PATTERN_ATT, getPattern());
        return e;
    }
    
    public String getPattern() {
        return this.pattern;
    }
    
    public void setPattern(String pattern) {
        this.pattern = pattern;
        if(pattern != null){
            p = Pattern.compile(pattern);
        }
    }
    
}
