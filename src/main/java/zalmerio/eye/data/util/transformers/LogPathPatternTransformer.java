/*
 * Fills column index with a path derived from the row's source via
 * ModuleMembersUtil.getPathToRoot, optionally reshaped by a regular expression. Only the overload
 * with header and query does this work; the one-argument version returns the row unchanged. The
 * last source and its result are cached, so consecutive rows from the same source skip both the
 * lookup and the regular expression. Settings round-trip through XML attributes, and setRegexp
 * compiles the pattern whenever it is set.
 */
package zalmerio.eye.data.util.transformers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.log.LogDataSourceHeader;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.DataPatternTransformerQuery;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.XMLUtil;

public class LogPathPatternTransformer extends DataPatternTransformer {
    protected Logger log = Logger.getLogger(getClass());
    
    public static final String INDEX_ATT = "index";
    public static final String IS_PATH_ATT = "isPath";
    public static final String REGEXP_ATT = "regexp";
    public static final String REPLACE_ATT = "replace";
    
    protected int index = -1;
    protected boolean isPath = false;
    protected String regexp = "";
    protected String replace = "";
    protected Pattern pat = null;
    /**
     * A one-entry cache: only the most recent source is remembered.
     */
    protected String lastSource = null;
    protected String lastResult = null;

    public LogPathPatternTransformer() {
    }

    public LogPathPatternTransformer(int index) {
        this.index = index;
    }

    public Object[] transformDataPattern(Object[] data) {
        return data;
    }

    public int getExtraColumns() {
        return 1;
    }

    public Object[] transformDataPattern(Object[] data, LogDataSourceHeader header, DataPatternTransformerQuery query) {
        if (index >= 0) {
            String value = "";
            String source = query.getSource() == null ? null : query.getSource().toString();
            // A cell that already holds text, or a missing or empty source, skips the lookup; the
            // cell then receives the empty value assigned below.
            if(source != null && source.length() > 0 && (data[index] == null || data[index].toString().length() == 0)){
                // A cached empty result also counts as a hit, so a source whose lookup failed is
                // not retried while it remains the latest one.
                if(this.lastSource != null && this.lastResult != null && this.lastSource.equals(source)){
                    data[index] = this.lastResult;
                    return data;
                }
                String logPath = null;
                try{   
                    logPath = ModuleMembersUtil.getPathToRoot(source);
                }catch(Exception e){
                    log.error("Failed to getPathToRoot for source " + source, e);
                }
                if(logPath != null && logPath.length() > 0){
                    value = logPath;
                    //path - process valye
                    if(pat != null && value.length() > 0){
                        Matcher m = pat.matcher(value);
                        // Without a replacement, the whole path must match, and the non-empty
                        // groups are then joined by single spaces; for example, regexp
                        // "(\w+)/(\w+)" on "logs/app" gives "logs app". A path that does not match
                        // is kept whole.
                        if(replace == null || replace.length() == 0){
                            if(m.matches()){
                                StringBuffer buffer = new StringBuffer();
                                // Group 0 is the whole match, so the loop covers groups 1 through
                                // groupCount.
                                int groupCount = m.groupCount() + 1;
                                for(int i = 1; i < groupCount; i++){
                                    Object object = m.group(i);
                                    if(object != null){
                                        String str = object.toString();
                                        if(str.length() > 0){
                                            if(buffer.length() > 0){
                                               buffer.append(" "); 
                                            }
                                            buffer.append(str);
                                        }
                                    }
                                }
                                value = buffer.toString();
                            }
                        }else{
                           // With a replacement, every match is replaced, and $n in replace refers
                           // to group n, as in Matcher.replaceAll.
                           value = m.replaceAll(replace);
                        }
                    }
                }
                this.lastSource = source;
                this.lastResult = value;
            }
            data[index] = value;
        }
        return data;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Element getConfiguration(Document doc) {
        Element e = super.getConfiguration(doc);
        e.setAttribute(INDEX_ATT, String.valueOf(index));
        e.setAttribute(IS_PATH_ATT, String.valueOf(this.isPath()));
        if(this.regexp != null){
            e.setAttribute(REGEXP_ATT, this.regexp);
        }
        if(this.replace != null){
            e.setAttribute(REPLACE_ATT, this.replace);
        }
        return e;
    }

    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        this.index = XMLUtil.getAttribute(elem, INDEX_ATT, -1);
        this.setPath(XMLUtil.getAttribute(elem, IS_PATH_ATT, false));
        // An invalid pattern makes Pattern.compile throw; the error is logged and loading
        // continues with the remaining attributes.
        try{
            this.setRegexp(XMLUtil.getAttribute(elem, REGEXP_ATT, ""));
        }catch(Exception e){
            log.error("Failed to create regexp " + this.regexp, e);
        }
        this.setReplace(XMLUtil.getAttribute(elem, REPLACE_ATT, ""));
    }

    public boolean isPath() {
        return isPath;
    }

    public void setPath(boolean isPath) {
        this.isPath = isPath;
    }

    public String getRegexp() {
        return regexp;
    }

    public void setRegexp(String regexp) {
        // The text is stored before compiling, so the error logged by setConfiguration shows the
        // pattern that failed.
        this.regexp = regexp;
        // A null or empty regexp clears pat, which turns the reshaping off.
        if(regexp != null && regexp.length() > 0){
            this.pat = Pattern.compile(regexp);
        }else{
            this.pat = null;
        }
    }

    public String getReplace() {
        return replace;
    }

    public void setReplace(String replace) {
        this.replace = replace;
    }
}
