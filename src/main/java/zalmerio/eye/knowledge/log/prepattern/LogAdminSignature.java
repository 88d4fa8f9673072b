/*
 * Decides whether a batch of log events, and optionally the file they came from, fits a signature.
 * The file's name must fully match filePattern, and then every configured regex must fully match
 * at least one event inside a window that starts at fromIndex and spans numOfEvents events, or
 * runs to the end when that is -1. getConfiguration and setConfiguration write and read the same
 * settings as a LogSignature element with attributes and Pattern children. isValidate always runs
 * isValidateFile first and scans events only when the file check passes.
 */
package zalmerio.eye.knowledge.log.prepattern;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * Provides option to define logs signature patterns
 */
public class LogAdminSignature {
    protected Logger log = Logger.getLogger(LogAdminSignature.class);
    public static final String LOG_SIGNATURE_ELE = "LogSignature";
    public static final String PATTERN_ELE = "Pattern";
    public static final String VALUE_ATT = "value";
    public static final String FROM_INDEX_ATT = "fromIndex";
    public static final String NUM_OF_EVT_ATT = "numOfEvents";
    public static final String FILE_PATTERN_ATT = "filePattern";


    /**
     * Slots may be null: setConfiguration leaves a slot empty when its value is missing or fails
     * to compile, and both serialization and matching skip null slots.
     */
    protected Pattern[] patterns;
    protected int fromIndex = 0;
    /**
     * -1 means the window has no length limit and runs to the last event.
     */
    protected int numOfEvents = -1;
    protected Pattern filePattern;

    public Element getConfiguration(Document doc){
        Element elem = doc.createElement(LOG_SIGNATURE_ELE);
        elem.setAttribute(FROM_INDEX_ATT, String.valueOf(getFromIndex()));
        elem.setAttribute(NUM_OF_EVT_ATT, String.valueOf(getNumOfEvents()));
        // The attribute is omitted when no file pattern is set, so reading it back leaves
        // filePattern untouched.
        if(filePattern != null){
            elem.setAttribute(FILE_PATTERN_ATT, filePattern.pattern());
        }
        if(patterns != null){
            for(int i = 0; i < patterns.length; i++){
                if(patterns[i] != null){
                    Element e = doc.createElement(PATTERN_ELE);
                    e.setAttribute(VALUE_ATT, patterns[i].pattern());
                    elem.appendChild(e);
                }
            }
        }
        return  elem;
    }

    public void setConfiguration(Element elem){
        setFromIndex(XMLUtil.getAttribute(elem, FROM_INDEX_ATT, 0));
        // The defaults 0 and -1 give the unrestricted window when the attributes are absent.
        setNumOfEvents(XMLUtil.getAttribute(elem, NUM_OF_EVT_ATT, -1));
        String val = XMLUtil.getAttribute(elem, FILE_PATTERN_ATT, null);
        if(val != null){
            try{
                filePattern = Pattern.compile(val);
            }catch(Exception ex){
                log.error("Failed to compile file pattern " +val, ex);
            }
        }
        List list = XMLUtil.getChildsElementsByTagName(elem, PATTERN_ELE);
        // A null list leaves the current patterns in place; otherwise the whole array is replaced,
        // sized to the number of Pattern children.
        if(list != null){
             Pattern[] newPatterns = new Pattern[list.size()];
             for(int i = 0; i < list.size(); i++){
                 Element e = (Element)list.get(i);
                 val = XMLUtil.getAttribute(e, VALUE_ATT, null);
                 if(val != null){
                     try{
                        newPatterns[i] = Pattern.compile(val);
                     }catch(Exception ex){
                        log.error("Failed to compile pattern " +val, ex);
                     }
                 }
             }
            patterns = newPatterns;
        }
    }

    public boolean isValidate(String[] events){
        return isValidate(events, null);
    }

    public boolean isValidate(String[] events, File f){
        boolean result = isValidateFile(f);
        // A file mismatch returns false at once; with no patterns, the file check alone decides.
        if(!result || patterns == null || patterns.length == 0) return result;
        result = false;
        // A start index past the last event means no pattern can be found, so the result is false.
        if(events == null || fromIndex >= events.length) return result;
        for(int i = 0; i < patterns.length; i++){
            if(patterns[i] != null){
                boolean find = false;
                for(int j = fromIndex; j < events.length; j++){
                    // Example: fromIndex 2 and numOfEvents 3 scan indices 2, 3 and 4 only.
                    if(numOfEvents != -1 && j >= fromIndex+numOfEvents){
                        break;
                    }
                    // matches() needs the whole event to fit the regex, not just a substring of
                    // it.
                    if(patterns[i].matcher(events[j]).matches()){
                        find = true;
                        break;
                    }
                }
                if(!find){
                    result = false;
                    break;
                }
                // The result turns true only once at least one non-null pattern has been found, so
                // an array that holds only null slots yields false.
                result = true;
            }
        }

        return result;
    }

    public boolean isValidateFile(File f){
        if(filePattern == null) return true;

        String name = (f == null) ? null : f.getName();
        // With a file pattern set, a null file fails, so the one-argument isValidate rejects every
        // batch.
        if(name == null) return false;

        return filePattern.matcher(name).matches();
    }

    public int getFromIndex() {
        return fromIndex;
    }

    public void setFromIndex(int fromIndex) {
        this.fromIndex = fromIndex;
    }

    public int getNumOfEvents() {
        return numOfEvents;
    }

    public void setNumOfEvents(int numOfEvents) {
        this.numOfEvents = numOfEvents;
    }

    public Pattern[] getPatterns() {
        return patterns;
    }

    public void setPatterns(Pattern[] patterns) {
        this.patterns = patterns;
    }

    public Pattern getFilePattern() {
        return filePattern;
    }

    public void setFilePattern(Pattern filePattern) {
        this.filePattern = filePattern;
    }
}
