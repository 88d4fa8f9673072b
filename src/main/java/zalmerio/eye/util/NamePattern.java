/*
 * Turns a log file name into a generalized pattern where digit runs become \d+ and chains of such
 * tokens joined by single characters collapse to {string}. update stores the raw value with its
 * computed pattern; getLogName separately strips a name down to its base words.
 */
package zalmerio.eye.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NamePattern {
  /**
   * Each row pairs a character pattern with its token; a token containing '+' keeps growing while
   * matching characters follow.
   */
  public static final String[][] patterns = {{"\\d+","\\d+"}};
  private String value;
  private String regExp;
  private int tokenNumber;
  private String type ="" ;
  
  public NamePattern() {
  }
  public NamePattern(String s) {
    update(s);
  }
  
  public static String mergeRegExp(String regExp1, String regExp2) {
  	return new String();
  }
  
  public void update(String s) {
    value = s;
    regExp = computeRegExp(s);
    reformatRegExp();
  }
  
  String computeRegExp(String s) {
  	// A word.word name whose part before the dot is not only letters, such as "app12.log", is kept
  	// unchanged without tokenizing.
  	if (Pattern.matches("\\w+\\.\\w+",s) && !Pattern.matches("[a-zA-Z]+\\.\\w+",s))
  		{ this.regExp = s;
  		  return s;
  		}
    String regExp = "";
    String currentRegExp = "";
    String subString = "";
    char[] chars = s.toCharArray();
    boolean found = false;
    // Example: "log12-3" gives "log\d+-\d+": letters copy through, digits grow subString while \d+
    // waits in currentRegExp, the hyphen flushes it, and the last digit is flushed at the end.
    for (int i=0;i<chars.length;i++) {
      found=false;
      char c =chars[i];
      for (int j=0;j<patterns.length && found==false;j++) {
        if (Pattern.matches(patterns[j][0],subString+c)) {
          found = true;
          if (patterns[j][1].indexOf('+')>-1) { 
            currentRegExp= patterns[j][1];
            subString=subString+c;
          } 
          else {
            regExp=regExp.concat(currentRegExp.concat(patterns[j][1]));
            subString="";
            currentRegExp="";
          }
        }
      }
      for (int j=0;j<patterns.length && found==false && subString.compareTo("")!=0;j++) {
        if (Pattern.matches(patterns[j][0],String.valueOf(c))) {
          regExp = regExp.concat(currentRegExp.concat(patterns[j][1]));
          found = true;
          subString="";
          currentRegExp="";
        }
      }
      if (found==false) {
        regExp=regExp.concat(currentRegExp.concat(String.valueOf(c)));
        found=false;
        subString="";
        currentRegExp="";
      }
      if (found==true && i==chars.length-1) {
          regExp=regExp.concat(currentRegExp);
          found=false;
          subString="";
          currentRegExp="";      
      }
    }
    return regExp;
  }
  
  void reformatRegExp() {
    // Matches \d+ followed by any number of one-character-plus-\d+ groups, so "log\d+-\d+" becomes
    // "log{string}".
    Pattern p = Pattern.compile("(\\\\d\\+)(.(\\\\d\\+))*");
    Matcher m = p.matcher(regExp);
    regExp = m.replaceAll("{string}");
    
  }
  
  public String toString() {
    return "value: "+value+", regExp: "+regExp;
  }
  public  String getRegExp() {
  	return regExp;
  }
  public String getValue() {
  	return value;
  }
  
  public static String getLogName(String logName) {
  	// remove the extension
  	int lastDot = logName.lastIndexOf('.');
  	if (lastDot > 0) logName = logName.substring(0, lastDot);
  	
  	// check if there are at least 1 character in it.
  	Pattern pWordChars = Pattern.compile("[a-zA-Z]");
  	Matcher mWordChars = pWordChars.matcher(logName);
    //		 check if there are only numbers or specials chars in the logName
  	Pattern pOtherChars = Pattern.compile("[\\d\\[\\]\\{\\}\\(\\)\\s-]");
  	Matcher mOtherChars = pOtherChars.matcher(logName);

   // if there are any chars then: replace all none chars with empty string
    if (mWordChars.find())
      logName = mOtherChars.replaceAll("");
    else return logName;
	  // remove any chars from the beginning
  	Pattern pstart = Pattern.compile("^[_\\.\\p{Punct}]+");
   	Matcher mstart = pstart.matcher(logName);
   	logName = mstart.replaceAll("");

   // remove any chars from the end
    Pattern pend = Pattern.compile("[_\\.\\p{Punct}]+$");
   	Matcher mend = pend.matcher(logName);
   	logName = mend.replaceAll("");
  	
  	return logName;
  }
}
