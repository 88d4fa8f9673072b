package zalmerio.eye.smart.patternrec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.util.StringUtil;

public class LogPattern {

	/*
		OutputTokens
	*/
	private ArrayList pattern;
	
	/*
		unique number of the pattern
	*/
	private int patternNr;

	/*
      indexes of the lines matching this pattern
	*/
	ArrayList matchingLines;

    /*
      delimiter within the pattern
    */
    private String delimiter;

    /*
      sub delimiter within the pattern
    */
    private String subDelimiter;
    
	/*
		number of tokens in the pattern
	*/
	private int numberOfTokens;

	/*
		minimum number of tokens matching all lines in this pattern
	*/
	private int minNumberOfTokens;

    /*
      human readable pattern
    */
    private String translatedPattern = "";
    
    private String prefixPattern = "";
    
    public static LogPatternComparator lpc = new LogPatternComparator();
    
    private static Logger log = Logger.getLogger(LogPattern.class);
    
	public LogPattern(){
	}
	
	/**
	 * The pattern number also seeds the matching-line list, so a new pattern always starts out
	 * matching one line.
	 */
	public LogPattern(ArrayList p, String del, int n, int m){
		pattern = p;
        delimiter = del;
		patternNr = n;
		numberOfTokens = m;
		matchingLines = new ArrayList();
		matchingLines.add(Integer.toString(n));
	}
	public String toString(){return translatedPattern;}
    
	public static String toHtmlString(String p){
		String s = p;
		s = s.replaceAll("<", "&lt;");
		s = s.replaceAll(">", "&gt;");
		s = s.replaceAll("\"", "&quot;");
		return s;
	}

	/*
		Updates the node with the new LogPattern lp
	*/
	void addMatchingLine(LogPattern lp){
		// Matching lines are appended without checking for duplicates.
		matchingLines.addAll(lp.matchingLines);
		
		if(lp.numberOfTokens > numberOfTokens){
			// A longer incoming pattern contributes only its extra tail tokens; the shared leading
			// tokens are kept from this pattern.
			pattern.addAll(lp.pattern.subList(this.numberOfTokens, lp.numberOfTokens));
			numberOfTokens = lp.numberOfTokens;
		}
		
        int min = Math.min(lp.numberOfTokens, this.numberOfTokens);
		// Patterns of three tokens or fewer never set the minimum, and 0 means no minimum has been
		// recorded yet.
		if(min > 3 && (min < minNumberOfTokens || minNumberOfTokens == 0))
		    minNumberOfTokens = min;  
	}
	
	
	
	/*
	Merges lp2 into lp1 token by token, returning TRUE if all compared tokens
	match. If eq is true, it does not merge patterns with different 
        number of tokens. If f is true, tokens up to the next tab are dropped
        from the pattern that has no tab at the current position.
	*/
	public static boolean  mergeLogPattern(LogPattern lp1, LogPattern lp2, boolean eq, boolean f){ 		
		boolean match = true;
		LogPattern result= new LogPattern(); 
		int n1 = lp1.numberOfTokens;
		int n2 = lp2.numberOfTokens;
		
		// The 50% check rejects, for example, 3 tokens against 7, because 3 < 3.5.
		if( (n1 != n2) && eq )          /*most important condition to prevent merging */
			  return false;
		if( n1 < n2*0.5 || n2 < n1*0.5) 
			  return false;
		
		// The result works on a copy of lp1's token list, so lp1's tokens change only when every
		// compared token merged.
		result = new LogPattern(new ArrayList(lp1.pattern), lp1.delimiter, lp1.patternNr, lp1.numberOfTokens);
		int index1 = 0;
		int index2 = 0;
		
		while(index1 < result.numberOfTokens && index2 < lp2.numberOfTokens && match){
			OutputToken ot1 = (OutputToken) result.pattern.get(index1);
			OutputToken ot2 = (OutputToken) lp2.pattern.get(index2);
			OutputToken otm = OutputToken.mergeOutputTokens(ot1, ot2);
			// When f is set and only one side has a tab here, tokens are removed from the other
			// side up to its next tab; the indexes stay put so the loop compares again at the same
			// position.
			if(f)
			{	
				if(ot1.getRegExp().equals("\t") && !ot2.getRegExp().equals("\t"))
				{
					while(index2 < lp2.numberOfTokens){
						OutputToken otTemp = (OutputToken) (lp2.pattern.get(index2));
						if(otTemp.getRegExp().equals("\t"))break;
						// This removal changes lp2 even when the merge later fails.
						lp2.pattern.remove(index2);
						lp2.numberOfTokens--;
					}
				}
				else if(!ot1.getRegExp().equals("\t") && ot2.getRegExp().equals("\t"))
				{
					while(index1 < result.numberOfTokens){
						OutputToken otTemp = (OutputToken) (result.pattern.get(index1));
						if(otTemp.getRegExp().equals("\t"))break;
						// The token is removed only from the copy, so lp1 keeps its tokens unless
						// the merge succeeds.
						result.pattern.remove(index1);
						result.numberOfTokens--;
					}
				}
				else 
					
					{

					if(otm.getRegExp().compareTo("!noMatch!") == 0){
						match = false;
						break;
					}
					result.pattern.set(index1,otm);
					index1++;
					index2++;
				}
			}
			else {
				if(otm.getRegExp().compareTo("!noMatch!") == 0){
					match = false;
					break;
				}
				result.pattern.set(index1,otm);
				index1++;
				index2++;
			}
		}
		if(match){
			lp1.pattern = result.pattern;
			lp1.numberOfTokens = result.numberOfTokens;
		}
		return match;
	}	
	
	/*
	Merges two LogPatterns: simply moves from the last to the first token in both patterns
	*/
	public static LogPattern forceMerge(LogPattern lp1, LogPattern lp2){ 
	
		LogPattern result;
		ArrayList p = (lp1.pattern.size() > lp1.pattern.size()) ? lp1.pattern : lp2.pattern;
		result = new LogPattern(new ArrayList(lp1.pattern), lp1.delimiter, lp1.patternNr, lp1.numberOfTokens);
		// Each index starts from its own pattern's last token and they move together toward the
		// first token.
		int index1 = lp1.numberOfTokens - 1;
		int index2 = lp2.numberOfTokens - 1;
		while(index1 >= 0  && index2 >= 0){
			OutputToken ot1 = (OutputToken) lp1.pattern.get(index1);
			OutputToken ot2 = (OutputToken) lp2.pattern.get(index2);
			OutputToken otm = OutputToken.mergeOutputTokens(ot1, ot2);
			if(otm.getRegExp().compareTo("!noMatch!") == 0){
				break;
			}
			result.pattern.set(index1,otm);
			index1--;
			index2--;
		}
		return result;
	}	
		
	/*
	If pr is subPattern of pr2, i.e. its closest common regular expression
	matches both patterns, it returns true.
	*/
	public boolean isSubPattern(LogPattern lp1){
		// The prefix stops at the first token that does not merge and adds a generic token there,
		// so the sizes must match and the last token must merge too.
		LogPattern lp = LogPattern.getCommonPrefix(this, lp1);
		if(lp.pattern.size()==lp1.pattern.size() && (lp.pattern.isEmpty() ||
				!OutputToken.mergeOutputTokens((OutputToken) this.pattern.get(lp.pattern.size()-1),
					(OutputToken) lp1.pattern.get(lp.pattern.size()-1)).getRegExp().equals("!noMatch!"))){
			return true;
		}
		return false;
	}
	
	/*
	Returns the common regular expression of two patterns.
	*/
	public static LogPattern getCommonPrefix(LogPattern lp1, LogPattern lp2){
		int min = Math.min(lp1.numberOfTokens, lp2.numberOfTokens);
		LogPattern result = new LogPattern();
		ArrayList pref = new ArrayList(min);
		result.pattern = pref;
        result.delimiter = lp1.delimiter;
		// The prefix takes lp2's matching lines, not lp1's.
		result.matchingLines = new ArrayList(lp2.matchingLines);
		result.prefixPattern = "[pref]";
		
		boolean match = true;
		
		for(int i=0; i<min && match; i++){
			OutputToken ot1 = (OutputToken) lp1.pattern.get(i);
			OutputToken ot2 = (OutputToken) lp2.pattern.get(i);
			OutputToken otm = OutputToken.mergeOutputTokens(ot1, ot2);
			if(otm.getRegExp().compareTo("!noMatch!") == 0){
				match = false;
				// On the first mismatch a generic word token is added at that position and the
				// loop ends, so the prefix is at most one token past the matching part.
				pref.add(new OutputToken("","\\w+", i, ot1.getDelimiter()));
				result.numberOfTokens = i+1;
				break;
			}else{
				pref.add(otm);
				result.numberOfTokens = i+1;
			}
		}
		return result;
	}	
	
	/*	
	Removes tokens that are "inflicted" by variable-sized randomness, i.e.
	tokens that are read rather seldom.
	*/
	void removeTokens(PatternDetector pd){
		Pattern alphaPatt = Pattern.compile("[a-zA-Z]+");
		Matcher m1 = null, m2 = null;
		int i = 0, n = numberOfTokens;
		StringUtil su = new StringUtil();
		
		// filter out all low frequented and low valued tokens
		while(i<n){
			OutputToken ot = (OutputToken) pattern.get(i);
			su.setS(ot.getRegExp());
			String reum = su.matchBrackets();
			// Only non-delimiter tokens with balanced brackets are removed, when they were read on
			// fewer than 75% of matching lines (and more than once) or on fewer than 25%.
			if( !ot.isDelimiterToken() && 
			    ( reum.equals("") ) &&
                (( ot.getNrOfValuesRead() < matchingLines.size()*0.75  && ot.getNrOfValuesRead() > 1 ) || ( ot.getNrOfValuesRead() < matchingLines.size()*0.25 ))
              ){
				// i is not advanced after a removal because the next token has shifted into
				// position i.
				pattern.remove(i);
				n--; numberOfTokens--;
			}
			else i++;
		}
        
        i = 0;
        // The bound is one less than the token count because each step looks at the token at i+1.
        n = numberOfTokens-1;
        // filter out all single (probably tokens) without variable-sized tokens
        while(i<n){
            OutputToken ot1 = (OutputToken) pattern.get(i);
            OutputToken ot2 = (OutputToken) pattern.get(i+1);
            OutputToken otm = OutputToken.mergeOutputTokens(ot1, ot2);
            su.setS(ot1.getRegExp());
            String reum1 = su.matchBrackets();
            su.setS(ot2.getRegExp());
            String reum2 = su.matchBrackets();
            if( !otm.getRegExp().equals("!noMatch!") &&
                ( reum1.equals("") && reum2.equals("") ) &&
                ( !ot1.hasCommonPrefix() && !ot2.hasCommonPrefix() ) &&
                (ot2.getDelimiter().equals(" ") ) &&
                ( (ot1.getValues().size() > 2 ) || ( ot1.getNrOfValuesRead() < matchingLines.size()*0.9 ) ) &&
                ( (ot2.getValues().size() > 2 ) || ( ot2.getNrOfValuesRead() < matchingLines.size()*0.9 ) )     
              ){
                // The second token of a mergeable pair is dropped and the first is kept, then the
                // same position is tested again against its new neighbour.
                pattern.remove(i+1);
                n--; numberOfTokens--;
            }    
            else i++;
        }
	}

	/*
	Translates patterns into human readable form.
	*/
	void translatePattern(){
        /* Convert the pattern to a human understandable form
        */
		this.translatedPattern = "";
		Iterator it = pattern.iterator();
        boolean inDate = false;
        String datePattern = "";
        String datePatternDelimiter = "";
        // A tab delimiter is written as {tab} so it stays visible in the readable pattern.
        String d = (delimiter.compareTo("\t")==0) ? "{tab}" : delimiter;
		while(it.hasNext()){
			OutputToken ot = (OutputToken) it.next();
			String td = "";
			for(int i=0; i<ot.getDelOccurences(); i++) 
				td += d;
			
            // Consecutive date tokens are collected into one date pattern; the delimiter in front
            // of the first is kept apart so it can be placed before the {date} field.
            if(!ot.getDateString().equals("")){ // inDate
                if(datePattern.equals(""))
                  datePatternDelimiter = td;              
                datePattern += (datePattern.equals("")) ? ot.getDateString() : td+ot.getDateString();
                inDate = true;
	        }
	        else{
                OutputToken.TranslatedPattern tp = ot.translatePattern(matchingLines.size());
                String tPattern = tp.getPattern(); 
                String type = tp.getType();

                if(!datePattern.equals("")){
                    translatedPattern += reformatDatePattern(datePattern, datePatternDelimiter);
                    datePattern = "";
                    datePatternDelimiter = "";
                    inDate = false;
                }
                translatedPattern += tPattern;
			}
		}
        // A date run at the very end of the pattern is flushed here because no non-date token
        // followed it.
        if(inDate)
          translatedPattern += reformatDatePattern(datePattern, datePatternDelimiter);

        // Backslash escapes from the regular expressions are removed from the readable text.
        translatedPattern = translatedPattern.replaceAll("\\\\","");
	    translatedPattern = translatedPattern.replaceAll("\t","{tab}");
        updateZalmerioString();
	}
	
	/*
	Ensures that all '{' and '}' are put into single quotes.
	Additionally, all single quotes (') are getting double quoted ('').
	Finally, all combinations of {string}{delimiter}{string} are merged 
    into a single {string}.
	*/
	void updateZalmerioString(){
		String[] zalmerioStrings = {"{string}", "{date}", "{choice}", "{priority}", "{eoe}", "{eol}","{tab}","{number}","{timestamp}"};
		
		String d = (delimiter.compareTo("\t")==0) ? "{tab}" : delimiter;
        
        /* Replace runs of {string} separated by whitespace with a single {string}.
           There are two cases:
          (1) a run preceded by any character other than '='
          (2) a run at the beginning of the pattern
        */
        String s = "[^=]\\{string\\}(\\s\\{string\\})+";
        Pattern p = Pattern.compile(s); 
        Matcher m = p.matcher(translatedPattern);
        // Each replacement rewrites the string, so the matcher is reset and searched again from
        // the start until no run is left; the first character is kept because it is part of the
        // match.
        while(m.find()){           
            String g = m.group();
            translatedPattern = m.replaceFirst(Matcher.quoteReplacement(g.substring(0,1)+"{string}"));
            m.reset(translatedPattern);
        }
        // The general rule needs one character before the run, so a run at the very start is
        // handled here.
        translatedPattern = translatedPattern.replaceAll("^\\{string\\}\\s\\{string\\}","{string}");
        translatedPattern = translatedPattern.replaceAll("\\'", "''");
    	reformatBrackets();
	}
	
    /*
      Puts all brackets that are !not! within keywords into single
      quotation marks. These keywords are: {string}, {number}, 
      {date(*)}, {choice(*)}, {timestamp(*)}, {priority(*)}, {eoe},
      {eol}, and {tab}.
    */
    private void reformatBrackets(){
        Pattern zalmerioKeyWords = Pattern.compile("(\\{string\\})|"+
                                                 "(\\{number\\})|"+
                                                 "(\\{date[^\\}]*\\})|"+
                                                 "(\\{choice[^\\}]*\\})|"+
                                                 "(\\{priority[^\\}]*\\})|"+
                                                 "(\\{eoe\\})|"+
                                                 "(\\{eol\\})|"+
                                                 "(\\{tab\\})|"+
                                                 "(\\{timestamp[^\\}]*\\})");
                                                 
        
        Pattern p = Pattern.compile("\\{.*?\\}");
        Matcher m = p.matcher(translatedPattern); 
        StringUtil su = new StringUtil();
        StringBuffer sb = new StringBuffer(translatedPattern);
        int offset = 0;
        // Offset grows by four for each quoted group because each inserts four quote characters,
        // keeping later indexes in the original string correct.
        while(m.find()){           
            su.setS(m.group());
            if(zalmerioKeyWords.matcher(m.group()).matches())
              continue;
            int start = m.start();
            int end = m.end()-1;    
            // When the non-greedy match stops at an inner '}', the end is moved to the brace that
            // balances the opening one.
            if(!su.matchBrackets().equals("")){
                end = findMatchingBracketIndex(translatedPattern, start);
            }
            // findMatchingBracketIndex returns -1 when no balance is found, so such groups are
            // left unquoted.
            if(end > start){
                sb.insert(start+offset++, '\'');
                sb.insert(start+1+offset++, '\'');
                sb.insert(end+offset++, '\'');
                sb.insert(end+1+offset++, '\'');
            }
        }
        translatedPattern = sb.toString();
    }
    
    /**
     * Grows a substring from begin one character at a time and returns the index where its
     * brackets first balance, or -1.
     */
    private int findMatchingBracketIndex(String str, int begin){
        StringUtil su = new StringUtil();
        StringBuffer sb = new StringBuffer(str.substring(begin, begin+1));
        for(int i=begin; i<str.length()-1; i++){
          su.setS(sb.toString());      
          if(su.matchBrackets().equals("")){
            return i;
          }
          sb.append(str.charAt(i+1));
        }
        return -1;
    }

    static class LogPatternComparator implements Comparator{ // compare two patterns by the number of matching lines (descending)
		public int compare(Object o1, Object o2){ 
			int n1 = ((LogPattern)o1).matchingLines.size();
			int n2 = ((LogPattern)o2).matchingLines.size();
			// Patterns with more matching lines sort first.
			return ((n1 > n2)?-1:((n1 == n2)?0:1));
		}
	}

	public int getNumberOfTokens(){
		return this.numberOfTokens;
	}

	public int getPatternNr(){
		return this.patternNr;
	}
	ArrayList getPattern(){
		return this.pattern;
	}
	
	public String getRegExpPattern(){
		Iterator it = pattern.iterator();
		StringBuffer regexppat = new StringBuffer();
		while(it.hasNext()){
		  	OutputToken ot = (OutputToken) it.next();
			regexppat.append(ot.getRegExp());
			if(it.hasNext())
			    regexppat.append(delimiter);
		}
		return regexppat.toString();
	}
	
  	/**
    @return The human readable pattern of this LogPattern.
	 */
	public String getTranslatedPattern(){
		return translatedPattern;
	}

	public ArrayList getMatchingLines(){
	    return matchingLines;
	}
    /*
      Reformat a date pattern (dp) by putting it into
      {date} brackets and prepending the delimiter. If the
      pattern delimiter is a tab, the date is split at
      every {tab} into separate {date} fields.
      @param dp date pattern
      @param del delimiter of the date pattern - it was
      removed and has to be prepended 
    */  
    String reformatDatePattern(String dp, String del){
        try{
            String result = "";
            Pattern p = Pattern.compile("[a-zA-Z]+|(\\d)+");
            int beginOfFirstMatchingToken = -1;
            int endOfLastMatchingToken = 0;
            String pref = "";
            String suffix = "";
            String group = "";
            Matcher m = p.matcher(dp);
            // The date body spans from the first letter or digit run to the end of the last one;
            // text before or after goes outside the {date} brackets.
            while(m.find()){
                if(beginOfFirstMatchingToken == -1){
                    beginOfFirstMatchingToken = m.start();
                }
                endOfLastMatchingToken = m.end();
            }
            
            if(beginOfFirstMatchingToken > 0){
              pref = dp.substring(0, beginOfFirstMatchingToken);
            }
            if(endOfLastMatchingToken < dp.length()){
              suffix = dp.substring(endOfLastMatchingToken, dp.length());
            }
            
            // For "[12/05" the prefix is "[" and the result is del + "[{date, 12/05}".
            result = del + pref + "{date, " + dp.substring(beginOfFirstMatchingToken, endOfLastMatchingToken).trim() + "}" + suffix;
            
            if(delimiter.equals("\t")){
                Pattern ptab = Pattern.compile("\\{tab\\}");
                Matcher mtab = ptab.matcher(result);
                int firstNonTabChar = -1;
                // Only the first {tab} is checked: if the result starts with a tab it stays in
                // front and is not turned into a field separator.
                if(mtab.find() && mtab.start() == 0){
                  firstNonTabChar = mtab.end();
                  String temp = result.substring(firstNonTabChar, result.length());
                  temp = temp.replaceAll("\\{tab\\}", "}{tab}{date, ");
                  result = result.substring(0,firstNonTabChar) + temp;
                }
                else{
                    result = result.replaceAll("\\{tab\\}", "}{tab}{date, ");
                }
            }
            return result;
        }
        catch(Exception e){
            log.error("Error reformating date pattern "+dp+"; del="+del,e);  
            // Any failure while rebuilding falls back to a plain {string} field.
            return del + "{string}";
        }
    } 
}
