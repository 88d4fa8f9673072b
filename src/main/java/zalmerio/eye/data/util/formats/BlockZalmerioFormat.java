/*
 * Reads one token from a string: either a block wrapped in start and end characters, returned
 * without them, or a run of characters up to a delimiter. The three characters default to a double
 * quote, a double quote and a space. They can be set through the constructors, setChars, the
 * setters, or an XML element that setConfiguration reads and getConfiguration writes back.
 * parseObject moves the ParsePosition past what it consumed, so a caller can go on reading from
 * there.
 */
package zalmerio.eye.data.util.formats;

import java.text.ParsePosition;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.util.XMLUtil;

/**
 * The BlockZalmerioFormat recognize block-formated string like "abc" and parse this string to abc without quotes.
 */
public class BlockZalmerioFormat extends ZalmerioFormat {
    
    private static final long serialVersionUID = 984584691188328109L;

    public static final String START_ATT = "start";
    public static final String END_ATT = "end";
    public static final String DELIMETER_ATT = "delimeter";

    protected char start = '"';
    protected char end = '"';
    protected char delimeter = ' ';
    
    /** Creates a new instance of BlockZalmerioFormat */
    public BlockZalmerioFormat() {
    }
    
    public BlockZalmerioFormat(int index, char start, char end, char delimeter){
        super(index);
        this.start = start;
        this.end = end;
        this.delimeter = delimeter;
    }
    
    public BlockZalmerioFormat(int index, String chars){
        super(index);
        setChars(chars);
    }
    
    /**
     * Parse string according configuration
     */
    public Object parseObject(String source, ParsePosition pos){
        // With source "ab" x (quotes included) and pos 0, the opening quote is skipped, ab is
        // read, the closing quote is consumed and pos ends at 4. With source ab cd the read stops
        // before the space, which is not consumed, and pos ends at 2.
        int index = pos.getIndex();
        int startIndex = index;
        int endIndex = index;
        int len = source.length();
        boolean stop = false;
        
        if(index < len){
            char c = source.charAt(index);
            boolean checkBlockEnd = false;
            // The start char is tested before the delimiter, so a block may contain delimiter
            // chars. Inside a block only the end char stops the read; if it never appears, the
            // rest of the source is returned and pos ends at its end.
            if(c == start){
                checkBlockEnd = true;
                index++;
                startIndex++;
                endIndex++;
            }
            while(index < len && !stop){
                c = source.charAt(index);
                if(!checkBlockEnd){
                    if(c != delimeter){
                        index++;
                        endIndex++;
                    } else {
                        break;
                    }
                } else {
                    index++;
                    if(c == end){
                        break;
                    } else {
                        endIndex++;
                    }
                }
            }
        }
        pos.setIndex(index);
        // An empty token, such as pos already at the end or a delimiter right at pos, gives an
        // empty string rather than null, and in those cases pos stays where it was.
        return endIndex > startIndex ? new String(source.substring(startIndex, endIndex)) : "";
    }

    public void setConfiguration(Element elem){
        setConfiguration(elem, new LbmRequest());
    }

    public void setConfiguration(Element elem, LbmRequest lbmRequest){
        super.setConfiguration(elem, lbmRequest);
        // Only the first char of each attribute is used. An empty attribute keeps the current
        // field value instead of calling charAt on an empty string.
        String startStr = XMLUtil.getAttribute(elem, START_ATT, "\"");
        start = startStr.length() == 0 ? start : startStr.charAt(0);
        String endStr = XMLUtil.getAttribute(elem, END_ATT, "\"");
        end = endStr.length() == 0 ? end : endStr.charAt(0);
        String delimetersStr = XMLUtil.getAttribute(elem, DELIMETER_ATT, " ");
        delimeter = delimetersStr.length() == 0 ? delimeter : delimetersStr.charAt(0);
    }
    
    public Element getConfiguration(Document doc){
        Element e = super.getConfiguration(doc);
        e.setAttribute(START_ATT, String.valueOf(start));
        e.setAttribute(END_ATT, String.valueOf(end));
        e.setAttribute(DELIMETER_ATT, String.valueOf(delimeter));
        return e;
    }
    
    public void setChars(String chars){
        // Chars are positional: the first is start, the second end, the third delimiter. A shorter
        // string leaves the remaining fields as they were.
        if(chars.length() > 0){
            start = chars.charAt(0);
        }
        if(chars.length() > 1){
            end = chars.charAt(1);
        }
        if(chars.length() > 2){
            delimeter = chars.charAt(2);
        }
    }
    
    public char getStart() {
        return this.start;
    }
    
    public void setStart(char start) {
        this.start = start;
    }
    
    public char getEnd() {
        return this.end;
    }
    
    public void setEnd(char end) {
        this.end = end;
    }
    
    public char getDelimeter() {
        return this.delimeter;
    }
    
    public void setDelimeter(char delimeter) {
        this.delimeter = delimeter;
    }
    
}
