/*
 * Reads and writes fixed-width text fields. The width comes from numChars or, when numChars is -1
 * and a pattern is set, from the first capture group of that pattern that parses as an integer;
 * the matched text is then skipped before the field is read. parseObject cuts the field, strips
 * the configured trim chars from both ends and advances the ParsePosition by the full width.
 * format pads with spaces or truncates to numChars, and the settings are read from and written to
 * XML attributes.
 */
package zalmerio.eye.data.util.formats;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.util.XMLUtil;

/**
 * The FixCharsZalmerioFormat is used to read a fixed number of characters. The number of chars is predefined
 * or taken from the first numeric group of the configured pattern.
 */
public class FixCharsZalmerioFormat extends ZalmerioFormat {
    
    private static final long serialVersionUID = 5746005759718345917L;

    public static final String NUM_CHARS_ATT = "numChars";
    public static final String TRIM_CHARS_ATT = "trimChars";
    public static final String PATTERN_ATT = "pattern";
    
    /**
     * -1 means the width is not fixed and must come from the pattern at parse time.
     */
    protected int numChars = -1;
    /**
     * Null means no trimming; setConfiguration turns an empty attribute into null.
     */
    protected String trimChars = null;
    protected Pattern pat = null;
    protected String pattern = "";
    
    /** Creates a new instance of FixCharsZalmerioFormat */
    public FixCharsZalmerioFormat() {
    }
    
    public FixCharsZalmerioFormat(int index, int numChars){
        super(index);
        setNumChars(numChars);
    }
    
    public FixCharsZalmerioFormat(int index, String pattern){
        super(index);
        setPattern(pattern);
    }
    
    /**
     * Appends the value padded with spaces or cut to numChars characters
     */
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos){
        // With numChars 5, ab becomes ab followed by three spaces, abcdefg becomes abcde, and null
        // is written as five spaces.
        String str = (obj == null ? "" : obj.toString());
        StringBuffer buffer = new StringBuffer(numChars);
        int delta = numChars - str.length();
        if(delta >= 0){
            buffer.append(str);
            for(int i = 0; i < delta; i++){
                buffer.append(" ");
            }
        } else {
            buffer.append(str.subSequence(0, numChars));
        }
        toAppendTo.append(buffer.toString());
        return toAppendTo;
    }
    
    /**
     * Parse string according configuration
     */
    public Object parseObject(String source, ParsePosition pos){
        // The local copy shadows the field, so a width taken from the pattern applies to this call
        // only and the next call reads the pattern again.
        int numChars = getNumChars();
        if(numChars == -1 && pat != null){
            String str = source.substring(pos.getIndex());
            Matcher matcher = pat.matcher(str);
            int patLength = -1;
            if (matcher.find()) {
                // The match end counts from the pos index, so it also covers any text that find
                // skipped before the match. With pattern (\d+): and source 3:abcXYZ at pos 0, the
                // match ends at 2 and the width is 3; pos moves to 2, abc is read and pos ends at
                // 5.
                patLength = matcher.end();
                int groupCount = matcher.groupCount();
                for(int i = 0; i < groupCount; i++){
                    Object o = matcher.group(i + 1);
                    if(o != null){
                        // A group that took no part or does not parse as an integer is skipped,
                        // and the first group that parses decides the width.
                        try{                          
                            numChars = Integer.parseInt(o.toString().trim());
                            break;                             
                        }catch(Exception e){                            
                        }
                    }                    
                }
                if(numChars == -1){
                    return null;
                }
                // A field may end exactly at the end of the source.
                if(pos.getIndex() + numChars + patLength > source.length()){
                    return null;
                }
                pos.setIndex(pos.getIndex() + patLength);
            }
        }
        // Without a match the width stays -1, so this returns null with pos unchanged.
        if(numChars <= 0){
            return null;
        }
        // Fewer than numChars chars left returns null; with source "abcd", pos 0 and numChars 4
        // the four chars are read.
        if(pos.getIndex() + numChars > source.length()){
            return null;
        }
        String str = source.substring(pos.getIndex(), pos.getIndex() + numChars);

        if(trimChars != null && str.length() > 0){
            //trim left chars
            int i = 0;
            // With trimChars "0 " (a zero and a space), the field made of two spaces, 0120 and a
            // trailing space loses its leading spaces and zero and its trailing space and zero,
            // giving 12. Chars between kept chars stay, and a field made only of trim chars
            // becomes an empty string.
            for(i = 0; i < str.length() && trimChars.indexOf(str.charAt(i)) != -1; i++){
            }            
            if(i > 0){
                str = str.substring(i);
            }
            //trim right chars
            if(str.length() > 0){
                for(i = str.length() - 1; i >= 0 && trimChars.indexOf(str.charAt(i)) != -1; i--){
                } 
                i++;
                if(i < str.length()){
                    str = str.substring(0, i);
                }
            }
        }
        
        // pos advances by the full width, not by the length left after trimming.
        pos.setIndex(pos.getIndex() + numChars);
        return str;
    }

    public void setConfiguration(Element elem){
        setConfiguration(elem, new LbmRequest());
    }
    
    public void setConfiguration(Element elem, LbmRequest lbmRequest){
        super.setConfiguration(elem, lbmRequest);
        numChars = XMLUtil.getAttribute(elem, NUM_CHARS_ATT, -1);
        trimChars = XMLUtil.getAttribute(elem, TRIM_CHARS_ATT, (String)null, true);
        if(trimChars != null && trimChars.length() == 0){
            trimChars = null;
        }
        setPattern(XMLUtil.getAttribute(elem, PATTERN_ATT, ""));
    }
    
    public Element getConfiguration(Document doc){
        Element e = super.getConfiguration(doc);
        e.setAttribute(NUM_CHARS_ATT, String.valueOf(numChars));
        if(trimChars != null){
            e.setAttribute(TRIM_CHARS_ATT, trimChars);
        }
        e.setAttribute(PATTERN_ATT, getPattern());
        return e;
    }
    
    public int getNumChars() {
        return this.numChars;
    }
    
    public void setNumChars(int numChars) {
        this.numChars = numChars;
    }
    
    public String getTrimChars() {
        return this.trimChars;
    }
    
    public void setTrimChars(String trimChars) {
        this.trimChars = trimChars;
    }
    
    /**
     * Returns regex pattern which used for matching block
     */
    public String getPattern() {
        return this.pattern;
    }
    
    /**
     * Set regex pattern which used for matching block
     */
    public void setPattern(String pattern) {
        this.pattern = pattern;
        if(pattern != null && pattern.length() > 0){
            // DOTALL lets a dot match line terminators, and MULTILINE makes ^ and $ match at each
            // line. A null or empty pattern leaves pat as it was.
            pat = Pattern.compile(pattern,
                Pattern.DOTALL | Pattern.MULTILINE);

        }
    }
}
