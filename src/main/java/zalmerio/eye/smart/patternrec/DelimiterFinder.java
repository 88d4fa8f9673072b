package zalmerio.eye.smart.patternrec;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
Determines the field delimiter.
*/
public class DelimiterFinder { 

	/*
	Given a PatternInput (a collection of records), 
  this method returns the field delimiter of the 
  records.
	*/
	String findDelimiter(PatternInput input){
		// Is it tab delimited?
		if(isTabDelimited(input))
			return String.valueOf((char) 9);
        
    // Is it double-delimited?
    if(isDoubleDelimited(input))
      return String.valueOf(',');
          		
		// Find the delimiter
        char del = ' ';                                        // future number one delimiter
        // Only a character seen more often than the current maximum replaces the leader, so on a
        // tie the character met first keeps the lead; if no candidate is counted the result stays
        // a single space.
        int maxOccurences = 0;                       // maximal number of delimiter occurences within a row
        HashMap chars = new HashMap();               // map with delimiter->delimiterCounter
        // Brackets, parentheses, dot, star, '=', '_', ':', double quote and '/' are never chosen
        // as delimiter; backslash is excluded separately below.
        Pattern noDel = Pattern.compile("[\\[\\]\\(\\)\\.\\*=_:\"/]");  // regular expression of non delimiter
        
        for (int i = 0; i < input.getRecordsCount(); i++) {
            String line = (String)input.getRecordAt(i);
            String sDate = "";
            for (int j = 0; j < line.length(); j++) {
                char d = line.charAt(j);
                Matcher m = noDel.matcher(String.valueOf(d));
                
                Character c = new Character(d);
                // not a delimiter, special character, extended character-set, etc.
                if (!Character.isLetter(d) && !Character.isDigit(d) && !m.matches() && (d != (char)92)) {
                    // The first sighting stores a new counter and uses k = 1; later sightings use
                    // the counter's value before the post-increment.
                    int k = 1;
                    if (chars.containsKey(c)) 
                        k = ((PatternDetector.Counter)chars.get(c)).count++;
                    else
                        chars.put(c, new PatternDetector.Counter());

                    if (k > maxOccurences) {
                        maxOccurences = k;
                        del = d;
                    }
                }
            }
        }
        // Characters that are regex metacharacters are returned escaped with a backslash so the
        // result can be used inside a regular expression.
        if("[]|.()*".indexOf(del) !=-1) // future delimiter is a special character
            return new String("\\").concat(String.valueOf(del));
        else
            return String.valueOf(del);
	}

	/*
	Returns true if more than 80% of the lines are tab-delimited.
	*/
	boolean isTabDelimited(PatternInput input){
		// This counts tab characters, not lines, so 5 records holding 4 tabs each give 20 > 4 and
		// the check passes even when only one line has tabs.
		int tabCounter = 0;
		for (int i = 0; i < input.getRecordsCount(); i++) {
            String line = (String)input.getRecordAt(i);
      	    for (int j = 0; j < line.length(); j++) {
				if(line.charAt(j)==(char) 9)
					tabCounter++;
			}
		}
		// With zero records the threshold is 0, so any tab at all cannot occur and the method
		// returns false.
		if(tabCounter > input.getRecordsCount()*0.80)
			return true;
		return false;	
	}
    
  /* Checkts if the input is double-delimited, i.e. "val1","val2","val2"
  */
  boolean isDoubleDelimited(PatternInput input){
    // Each line counts at most once, however many "," sequences it holds.
    int ddCounter = 0;
    Pattern p = Pattern.compile("\",\"");
    Matcher m;
    for(int i=0; i<input.getRecordsCount(); i++){
        String line = (String)input.getRecordAt(i);
        m = p.matcher(line);
        if(m.find()){
          ddCounter++;
        }
    }
    // For 10 records at least 9 must contain the sequence, since 8 is not greater than 8.0.
    if(ddCounter>(input.getRecordsCount()*0.80)){
      return true;
    }
    return false;
  }
    
}
