/*
 * Turns one piece of record text into a regular expression describing its shape, stored with the
 * text and its position in the record. The constructor scans the text character by character,
 * emitting a fixed expression per digit or bracket, one expression per run of word-like
 * characters, and escaped literals for other punctuation. It then simplifies the result so that
 * digit runs and mixed digit/word shapes collapse.
 */
package zalmerio.eye.smart.patternrec;

import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Token {
    /**
     * Each row pairs a regex, tested against the pending substring plus the next character, with
     * the expression to emit. The first matching row wins, so a digit always hits the first row.
     * Rows whose expression holds '+' keep collecting characters.
     */
    public static final String[][] patterns
        =
    {{"(\\d)+","\\d"},
     {"[\\w]+","\\w+"},
     {"[[a-zA-Z_\'][\\\\.:,\\d@!=$/-]\\p{Blank}]*[a-zA-Z_\'][[a-zA-Z_\'][\\\\.:,\\d@!=$/-]\\p{Blank}]*","\\w+"},
     {"\\[","\\["},
     {"\\]","\\]"},
     {"\\*","\\*"}};     
    private String token;
    private String regExp;
    private int tokenNumber;
    private String type = "";
    private Pattern p = Pattern.compile("(\\\\d)+");
    private static Logger log = Logger.getLogger(Token.class);
    
    public Token(String text, int number){
        token = text;
        regExp = "\\w+";
        // If the scan throws, the default word expression is kept and still goes through
        // reformatRegExp.
        try{
        regExp = computeRegExp(text);
        }
        catch(Exception e){
            log.error("Could not compute regular expression for string " + text, e);
        }
        reformatRegExp();
        tokenNumber = number;
    }
    
    public static String mergeRegExp(String regExp1, String regExp2){
        return new String();
    }
    
    
    String computeRegExp(String text) throws Exception{
        String regExp = "";
        String currentRegExp = "";
        String subString = "";
        char[] chars = text.toCharArray();
        boolean found = false;
        // For "12ab", each digit emits \d at once; 'a' and 'b' build a pending \w+ run that is
        // flushed at the last character, giving \d\d\w+.
        for(int i = 0; i < chars.length; i++){
            found = false;
            char c = chars[i];
            for(int j = 0; j < patterns.length && !found; j++)
                if(Pattern.matches(patterns[j][0],subString+c)){
                    found = true;
                    if(patterns[j][1].indexOf('+') > -1){// variable-length pattern, keep collecting characters
                        currentRegExp = patterns[j][1];
                        subString += c;
                    }
                    else{
                        regExp = regExp.concat(currentRegExp.concat(patterns[j][1]));
                        subString = "";
                        currentRegExp = "";
                    }
                    
                }
            // The pending run cannot take c, so it is flushed and c is emitted alone if a row
            // matches it: "a[" gives \w+\[.
            for(int j = 0; j < patterns.length && !found && subString.compareTo("") != 0; j++)
                if(Pattern.matches(patterns[j][0], String.valueOf(c))){
                    regExp = regExp.concat(currentRegExp.concat(patterns[j][1]));
                    found = true;
                    subString = "";
                    currentRegExp = "";
                }
            // No row matched, so c is appended literally, escaped unless it is a word or space
            // character: "-" becomes \-.
            if(!found){
                regExp = regExp.concat(currentRegExp.concat(String.valueOf(c).replaceAll("[^\\w\\s]", "\\\\$0")));
                found = false;
                subString = "";
                currentRegExp = "";
            }
            if(found && i == chars.length - 1){
                regExp = regExp.concat(currentRegExp);
                found = false;
                subString = "";
                currentRegExp = "";
            }
        }
        return regExp;
    }
    
    /**
     * Collapses repeated digit expressions and falls back to a word expression
     * for mixed digit/word or blank expressions.
     */
    void reformatRegExp(){
        // Continuing "12ab", \d\d collapses to \d, and \d\w+ then fits the mixed pattern, so the
        // result is \w+.
        regExp = regExp.replaceAll("(\\\\d){2,}","\\\\d");
        if(Pattern.matches(".*(\\\\d)(\\+)?.*(\\\\w)\\+",regExp) || regExp.equals(" "))
            regExp = "\\w+";
    }
    
    @Override
    public String toString() {
      return "token: " + token + ", regExp: " + regExp;
    }

    /**
     * Get the regular expression for this particular token to be validated
     * 
     */
    public String getRegExp() {    
      return regExp;
    }
    
    /**
     * get the actual token from the <b>original</b> text/record, i.e. a token that is 
     * before the merging
     */
    public String getToken() {
      return token;
    }
}
