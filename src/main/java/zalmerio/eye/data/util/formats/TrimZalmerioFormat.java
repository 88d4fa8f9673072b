package zalmerio.eye.data.util.formats;

import java.text.ParsePosition;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.util.XMLUtil;

/**
 * The TrimZalmerioFormat reads and return string, trimed by any of the specified
 * characters from left and right bound. The trimmed string can't contains any of
 * the specified characters too.
 * FOR EXAMPLE
 *   delimeter characters:  
 *     'a', 'b'
 *   strings:  
 *     "abc def ghi" -> "c def ghi"  
 *     "abc  bcd   def ghi" -> "c  " 
 */
public class TrimZalmerioFormat extends ZalmerioFormat {
    
    private static final long serialVersionUID = 984584691188328109L;

    public static final String DELIM_CHARS_ATT = "delimiterChars";

    char[] delimiterChars = new char[]{' '};
    
    /** Creates a new instance of TrimZalmerioFormat */
    public TrimZalmerioFormat() {
    }
    
    public TrimZalmerioFormat(int index, char[] delimiterChars){
        super(index);
        setDelimiterChars(delimiterChars);
    }
    
    public TrimZalmerioFormat(int index, String chars){
        super(index);
        setDelimiterChars(chars);
    }
    
    /**
     * Parse string according configuration
     */
    public Object parseObject(String source, ParsePosition pos){
        if(delimiterChars == null){
            return null;
        }
        
        // States: 0 skips leading trim chars, 1 collects the value, 2 skips trailing trim chars
        // and stops at the next other char.
        int state = 0;
        int index = pos.getIndex();
        StringBuffer buffer = new StringBuffer();
        int len = source.length();
        boolean stop = false;
        
        while(index < len && !stop){
            char c = source.charAt(index);
            boolean isTrimChar = isTrimChar(c);
            switch(state){
                case 0: {
                    //находимся в начале строки удаляем все пробелы в начале строки                    
                    if(!isTrimChar){
                        buffer.append(c);
                        state = 1;
                    } 
                    index++;
                } break;
                case 1: {
                    //находимся в середине строки если еще встретился пробел, то переходим в конец строки
                    if(!isTrimChar){
                        //добавляем все символы до блока
                        buffer.append(c);
                    } else {
                        // The first trim char after the value ends it, so "abc  bcd" with 'a','b'
                        // yields "c  " as in the class comment.
                        state = 2;
                    }
                    index++;
                } break;
                case 2: {
                    //находимся в конце строки продолжаем проверять на удаления пробелов
                    if(!isTrimChar){
                        // The char that ended state 2 is not consumed, so pos points at the start
                        // of the next token.
                        stop = true;
                    } else {
                        index++;
                    }
                } break;
            }       
        }
        
        // Input made only of trim chars gives "" with pos at the end of the source.
        pos.setIndex(index);
        return buffer.toString();
    }
    
    protected boolean isTrimChar(char c){
        for(int i = 0; i < delimiterChars.length; i++){
            if(delimiterChars[i] == c){
                return true;
            }
        }        
        return false;
    }

    public void setConfiguration(Element elem){
        setConfiguration(elem, new LbmRequest());
    }

    public void setConfiguration(Element elem, LbmRequest lbmRequest){
        super.setConfiguration(elem, lbmRequest);
        String chars = XMLUtil.getAttribute(elem, DELIM_CHARS_ATT, " ");
        setDelimiterChars(chars);
    }
    
    public Element getConfiguration(Document doc){
        Element e = super.getConfiguration(doc);
        e.setAttribute(DELIM_CHARS_ATT, getDelimiterCharsAsString());
        return e;
    }

    public char[] getDelimiterChars() {
        return this.delimiterChars;
    }
    
    public String getDelimiterCharsAsString(){
        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i < delimiterChars.length; i++){
            buffer.append(delimiterChars[i]);
        }
        return buffer.toString();
    }
    
    public void setDelimiterChars(char[] delimiterChars) {
        this.delimiterChars = delimiterChars;
    }
    
    /**
     * Each char of the string becomes one delimiter; an empty string gives no delimiters, so the
     * whole rest is returned.
     */
    public void setDelimiterChars(String chars) {
        delimiterChars = new char[chars.length()];
        for(int i = 0; i < delimiterChars.length; i++){
            delimiterChars[i] = chars.charAt(i);
        }
    }
        
}
