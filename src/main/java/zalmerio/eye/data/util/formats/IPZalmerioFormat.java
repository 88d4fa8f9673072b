/*
 * Reads an IPv4 address from text written either in dotted form or as an integer. parseObject
 * tries the dotted form first and falls back to reading a signed integer and printing its low 32
 * bits in dotted form. Each parser returns null and leaves the ParsePosition alone when it cannot
 * read its form. main parses a sample string and prints the result.
 */
package zalmerio.eye.data.util.formats;

import java.text.ParsePosition;

/**
 *  IPZalmerioFormat is simple format which match string as IP (xxx.xxx.xxx.xxx) 
 *  or convert number to IP;
 */
public class IPZalmerioFormat extends ZalmerioFormat {
    private static final long serialVersionUID = -3528013264947869813L;

    /** Creates a new instance of IPZalmerioFormat */
    public IPZalmerioFormat() {
    }
    
    public IPZalmerioFormat(int index){
        super(index);
    }
    
    public Object parseObject(String source, ParsePosition pos){
        Object result = parseIPObject(source, pos);
        if(result == null){
            result = parseNumberToIP(source, pos); 
        }
        return result;
    }

    /**
     * Parse string as IP format (xxx.xxx.xxx.xxx) and returns it.
     */    
    public Object parseIPObject(String source, ParsePosition pos){
        // index starts one before pos because each step increments it before reading a char.
        int index = pos.getIndex() - 1;
        
        //digit by digit
        StringBuffer result = new StringBuffer(3);
        int len = source.length();
        for(int i = 0; i < 4; i++){
            StringBuffer buffer = new StringBuffer(3);
            boolean stark = false;
            for(int j = 0; j < 4; j++){
                if(index < len - 1){
                    index++;
                    char c = source.charAt(index);
                    if(j == 0 && c == '*'){
                        result.append(c);
                        stark = true;
                    } else if(!stark && j < 3 && Character.isDigit(c)){
                        buffer.append(c);
                        result.append(c);
                    } else if(j > 0 && ((i < 3 && c == '.') || i == 3)){
                        if(i < 3){
                            result.append(c);
                        }
                        break;
                    } else {
                        return null;
                    }                
                } else {
                    // Running out of input is accepted only inside the fourth octet after at least
                    // one char, so 10.0.0 is rejected here.
                    if(j == 0 || i < 3){
                        return null;
                    }
                    index = len;
                    break;
                }
            }
            if(!stark){
                if(buffer.length() == 0){
                    return null;
                }
                int number = Integer.parseInt(buffer.toString());
                // A '*' octet skips this range check; a digit octet above 255 rejects the whole
                // address.
                if(number > 255){
                    return null;
                }
            }
        }
        // index is the char that ended the fourth octet, or len when the input ran out.
        pos.setIndex(index);        
        return result.toString();
    }
    
    /**
     * Parse string as number and converted this number to IP.
     */  
    public Object parseNumberToIP(String source, ParsePosition pos){
        int index = pos.getIndex();
        
        StringBuffer result = new StringBuffer(3);
        // len counts the chars left after pos. The loop takes an optional leading minus and then
        // digits, stopping at the first other char.
        int len = source.length() - index;
        for(int i = 0; i < len; i++){
            char c = source.charAt(index);
            if(i == 0 && c == '-'){
                result.append(c);
            } else if(Character.isDigit(c)){
                result.append(c);
            } else {
                break;
            }
            index++;
        }
        
        if(result.length() == 0){
            return null;
        }
        
        long number = -1;
        try{
            number = Long.parseLong(result.toString());
            number &= 0xFFFFFFFFL; //to UINT
            result = new StringBuffer();
            result.append(number/0x01000000L % 256).append(".");
            result.append(number/0x00010000L % 256).append(".");
            result.append(number/0x00000100L % 256).append(".");
            result.append(number/0x00000001L % 256);
        }catch(Exception e){
            return null;
        }
        
        pos.setIndex(index);
        return result.toString();
    }

    public static void main(String[] args) throws Exception{
        IPZalmerioFormat format = new IPZalmerioFormat();
        String ip = "255.255.255.255 aaa";
        String result = (String)format.parseObject(ip, new ParsePosition(0));
        System.out.println("result = " + result);
    }
}
