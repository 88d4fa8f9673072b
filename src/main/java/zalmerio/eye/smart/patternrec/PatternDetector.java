package zalmerio.eye.smart.patternrec;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.smart.patternmap.PatternMapManager;
import zalmerio.eye.util.DateConstructor;

/**
 * A heuristic algorithm for splitting a log file into records and then finding the 
 * log patterns for these records. This class splits a list of strings into a list of tokens by using the 
 * most possible occurring delimiter.  
 * 
 * @see DelimiterFinder
 */
public class PatternDetector implements PatternDetectorModel{
    /** A map from single lines to pattern lines of the multiline pattern just found */
    private ArrayList multiLinePattern = new ArrayList();
    /** A flag denoting whether multiline part was found in the supplied text */
    private boolean isMultiLine = false;
    /** Maximal tokens per line for a record */
    private int maxTokens = 10;
    /** The best pattern string containing lines separated by '.' where each line 
     * contains line numbers of the pattern */
    private String bestPattern = "";
    /** The length of the longest multiline pattern */
    private int multiLineLength = 0;
    /** A delimiter to be found in the supplied text */
    private String delimiter = "";
    /** Number of lines in the processed input */
    private int numberOfLines;
    /** Regular expressions for different token types. */
    public static Pattern numberPattern = Pattern.compile("(\\D)*(\\d)+(\\D)*");
    public static Pattern sChar = Pattern.compile("[\\(\\)\\[\\]\\\\.\\|\\t:,<>@!=/-]+");
    /** Tries to recognize IP addresses */
    public static Pattern ipPattern = Pattern.compile(".*(\\d){1,3}\\.(\\d){1,3}\\.(\\d){1,3}\\.(\\d){1,3}.*");
    public static Pattern wordPattern = Pattern.compile(".*[a-zA-Z]+.*");
    public static Pattern datePattern = Pattern.compile(".*(\\d){1,4}(\\D)+(\\d){1,4}.*");
    public static Pattern fullDatePattern = Pattern.compile("(\\d){1,4}[/\\.-](\\d){1,4}[/\\.-](\\d){1,4}");
    /**
     * Significance priorities of common tokens.
     */
    static String[] priorities;
    /**
     * The priorities file sits in a "general" directory beside the logs configuration directory,
     * found by cutting LOGS_CONF_DIR at "logsconf"; if that name is absent, lastIndexOf gives -1
     * and substring throws while the class initializes.
     */
    static String file =  SiteManagment.LOGS_CONF_DIR.substring(0, SiteManagment.LOGS_CONF_DIR.lastIndexOf("logsconf")) + "general/priorities";
    static{
      // Any failure to read the priorities file is swallowed, so priorities stays null; only the
      // first line is read, split on single spaces.
      try{
          BufferedReader br = new BufferedReader(new FileReader(file));
          String line = br.readLine();
          priorities = line.split(" ");
      } catch (Exception e) {

      }
    }

    /**
     * Runs detection, then rescans and turns the log patterns into pattern strings; returns null
     * when no printable delimiter was found.
     */
    public PatternOutput process(PatternInput input){
        PatternOutput output = processWithoutPreparing(input);
        if(output != null){
          output.rescan(this);
          output.setResult(prepareResult(output));              
        }
        return output;
    }
    
    /**
     * Index 1 holds the raw output before rescanning and index 0 a rescanned, string-form copy;
     * both are null when detection fails.
     */
    public PatternOutput[] processAndGetBothFormats(PatternInput input){
      PatternOutput[] array = new PatternOutput[2];
        array[1] = processWithoutPreparing(input);
        // The clone copies only the result list, so both outputs share the same LogPattern objects
        // and rescan may change patterns seen through index 1 too.
        array[0] = array[1] == null ? null : (PatternOutput)array[1].clone();
          if(array[0] != null){
            array[0].rescan(this);
            array[0].setResult(prepareResult(array[0]));        
          }
          return array;
    }

    
    /**
     * Processes one chunk to be parsed to records and their patterns
     * @param input an input chunk containing the text to be processed
     */
    public PatternOutput processWithoutPreparing(PatternInput input){
        this.delimiter = new DelimiterFinder().findDelimiter(input);
        // A non-printable delimiter such as tab, or an escaped one like "\\|" of two characters,
        // fails this single-character test and ends processing with null.
        if(!Pattern.matches("\\p{Print}",delimiter))
            return null;
        // Must run before tokenizing: it sets isMultiLine and the per-line prefixes used to mark
        // prefix tokens.
        multiLine(input,3);
        ArrayList outputTokens = new ArrayList(maxTokens);
        PatternOutput output = new PatternOutput();
        int k = 1;     
        boolean emptyLine = true;
        numberOfLines = input.getRecordsCount();
        for(int i = 0; i < input.getRecordsCount(); i++){
            outputTokens = new ArrayList(maxTokens);
            String line = (String)input.getRecordAt(i);
            // The delimiter is used as a regex; findDelimiter escapes regex metacharacters for
            // this reason.
            final String[] tokens = line.split(delimiter);
            String pp = "";
            if(isMultiLine)
                pp = getPatternString(i);
            emptyLine =  line.compareTo("") == 0;
            boolean fullDatePatternFound = fullDatePattern.matcher(line).find();
            int delimiterOccurences = 0;
            int j = 0;
            int tokenCount = 0;
            String s = "";
            String dateString = "";
            boolean inDateString = false;
            DateConstructor dc = new DateConstructor();
            int indexFirstDateToken = 0;
            for(j = 0; j < tokens.length; j++){
                s = tokens[j];
                int tabs = 0;
                // Empty pieces come from runs of consecutive delimiters, so counting them records
                // how many delimiters preceded the next token.
                if(s.compareTo(delimiter) == 0 || s.compareTo("") == 0)
                    delimiterOccurences++;
                else{
                    String[] sArray = s.split("\t");
                    tabs = sArray.length;
                    // Tabs inside a token become tokens of their own, placed before each later
                    // piece, and reset the delimiter count.
                    for(int ts = 0; ts < tabs; ts++){
                        if(sArray[ts].trim().equals(""))
                            continue;
                            if(ts > 0){
                                Token t = new Token("\t", tokenCount);
                                OutputToken ot = new OutputToken(t.getToken(),t.getRegExp(),tokenCount,delimiter);
                                ot.setDelOccurences(0);
                                delimiterOccurences = 0;
                                outputTokens.add(tokenCount,ot);
                                tokenCount++;
                            }
                            String token = sArray[ts];
                            Token t = new Token(token, tokenCount);
                            OutputToken ot = new OutputToken(t.getToken(),t.getRegExp(),tokenCount,delimiter);
                            // The whole delimiter piece s is searched in the multiline prefix, not
                            // only the tab piece.
                            if(pp.indexOf(s) != -1)
                                ot.setPrefixToken(true);
                            if(delimiterOccurences != 1)
                                ot.setDelOccurences(delimiterOccurences);
                            // A token joins a date run when it is not an IP, looks like a word,
                            // date or number, and DateConstructor finds a format for it; bare
                            // numbers count only outside tab delimited lines without a full date.
                            if(!ipPattern.matcher(token).matches() && (wordPattern.matcher(token).matches()
                                    || datePattern.matcher(token).matches() || numberPattern.matcher(token).matches() && !delimiter.equals("\t") && !fullDatePatternFound)
                                    && !dc.getDateFormat(" " + token).equals("")){
                                String dSymbols = dc.getLastMatchedSymbols().trim();
                                ot.setDateString(dSymbols);
                                if(!inDateString)
                                    indexFirstDateToken = tokenCount;
                                inDateString = true;
                                dateString += dSymbols;
                            }
                            else{
                                inDateString = false;
                                if(tokenCount > 0 && !dateString.equals(""))
                                    checkDatePattern(outputTokens, indexFirstDateToken, dateString);
                                dateString = "";
                            }
                            outputTokens.add(tokenCount,ot);
                            tokenCount++;
                            // One delimiter is the normal gap, so a count of 1 is not stored on
                            // the next token.
                            delimiterOccurences = 1;
                    
                }
                }
            }
            // check the date string if there is any
            if(tokenCount > 0 && !dateString.equals("")){
                checkDatePattern(outputTokens, indexFirstDateToken, dateString);
            }
            // if the last character is a delimiter store delimiters
            int lineLength = line.length();
            // Uses the last occurrence of the last piece, so trailing delimiters are counted as
            // the characters after it; e.g. "a b  " with " " gives one padding token of two
            // delimiters.
            int lastTokenEnd = line.lastIndexOf(s) + s.length();
            int trailingLength = lineLength - lastTokenEnd;
            if(trailingLength > 0){
                StringBuffer sb = new StringBuffer();
                for(int r = 0; r < trailingLength; r++)
                    sb.append(delimiter);
                Token t = new Token(sb.toString(),tokenCount);
                OutputToken ot = new OutputToken(t.getToken(),t.getRegExp(),tokenCount,delimiter);
                ot.setDelimiterToken(true);
                outputTokens.add(tokenCount,ot);
                tokenCount++;
            }
           // Empty lines keep their place in numbering but add no pattern; each new pattern is
           // merged into earlier ones where possible.
           if(!emptyLine){
                LogPattern lp = new LogPattern(outputTokens,delimiter,i+1,tokenCount);
                output.addLogPattern(lp);
                if(i > 0)
                    output.updateResultList(output.getResult().size() - 1, false, this, isMultiLine);
            }
        }
        return output;
    }
    
    /**
     * Clears date symbols from begin to the list end unless they hold d, M and y together or H, m
     * and s together.
     */
    void checkDatePattern(ArrayList list, int begin, String s){
      if((s.indexOf('d') == -1 || s.indexOf('M') == -1 || s.indexOf('y') == -1) && (s.indexOf('H') == -1 || s.indexOf('m') == -1 || s.indexOf('s') == -1)){
        for(int i = begin; i < list.size(); i++){
          OutputToken ot = (OutputToken)list.get(i);
          ot.setDateString("");
        }
      }
    }
    /**
     * Splits the given string at tabs. If string is empty creates an array 
     * with one member where the member is the empty string 
     * @param text the string to tabsplit
     * @return an array containing substrings of the given string, split by tabs
     */
    String[] tabSplit(String text){
        return text.split("\\t");
    }
    /**
     * A class helper for counting delimiter charecters
     */
    public static class Counter{
        int count = 1;
    }
    
    /**
     * Finds the delimiter in the given input. This is done by examining all non-text charecters in the records
     * and taking the most frequent one 
     * @param input the input in which the delimiter has to be found
     * @return a string representing the delimiter for a given text
     */
    String findDelimiter(PatternInput input){
      if(isTabDelimited(input))
        return String.valueOf('\t');
        char del = ' ';
        int maxOccurences = 0;
        HashMap chars = new HashMap();
        Pattern noDel = Pattern.compile("[\\[\\]\\(\\)\\.\\*=_:\"/]");
        for(int i = 0; i < input.getRecordsCount(); i++){
            String line = (String)input.getRecordAt(i);
            String sDate = "";
            for(int j = 0; j < line.length(); j++){
                char d = line.charAt(j);
                Matcher m = noDel.matcher(String.valueOf(d));
                Character c = new Character(d);
                if(Character.isLetter(d) || Character.isDigit(d) || m.matches())
                    continue;
                else{
                    int k = 1;
                    if(chars.containsKey(c))
                        k = ((Counter)chars.get(c)).count++;
                    else
                        chars.put(c, new Counter());
                    if(k > maxOccurences){
                        maxOccurences = k;
                        del = d;
                    }
                }
            }
        }
        // Escapes regex metacharacters since the result is passed to String.split.
        if("[]|.()*".indexOf(del) != -1)
            return new String("\\").concat(String.valueOf(del));
        return String.valueOf(del);
    }
    
    /**
     * Checks whether is given text is tabulator delimited or not.  
     * @param input a input parameter object containing records to be paresed
     * @return true if input string is tabulator delimited else false.
     */
    boolean isTabDelimited(PatternInput input){
      int tabCounter = 0;
      for(int i = 0; i < input.getRecordsCount(); i++){
        String line = (String)input.getRecordAt(i);
        for(int j = 0; j < line.length(); j++){
          if(line.charAt(j) == '\t')
            tabCounter++;
        }
      }
      // Tab delimited means more than 0.8 tabs per record on average over the whole input; e.g. 10
      // records need at least 9 tabs.
      if(tabCounter > input.getRecordsCount() * 0.8)
        return true;
      return false;
    }
    
    /**
     * Returns an empty string; the given tokens are not used.
     * @param tokens lists of tokens extracted from the text
     * @return an empty string
     */
    
    String getTokenValues(LinkedList tokens){
        return new String();
    }
    
    void printOutput(ArrayList list){
        Iterator it = list.iterator();
        while(it.hasNext())
            System.out.println(LogPattern.toHtmlString("" + it.next()));
    }
    
    
    /**
     * Builds pattern strings: one combined string for multiline input, otherwise distinct patterns
     * matching more than 10% of lines, each preceded by a user mapped pattern for the first three.
     */
    public ArrayList prepareResult(PatternOutput po){
        // Tab is written as "{tab}" in translated patterns, so splitting uses that text instead.
        String del = delimiter.equals("\t") ? "\\{tab\\}" : delimiter;
        boolean onlyOneTokenPatterns = true;
        ArrayList result = new ArrayList();
        String s = "";
        Iterator it = po.getResult().iterator();
        if(isMultiLine){
            while(it.hasNext()){
                LogPattern lpi = (LogPattern)it.next();
                String tp = lpi.getTranslatedPattern();
                // Dots around both sides make the search match whole line ids, so 1 does not match
                // inside 12.
                if(("." + bestPattern + ".").indexOf("." + String.valueOf(lpi.getPatternNr()) + ".") != -1){
                    // Lines of the multiline pattern matched in under 75% of the best line's count
                    // become a generic string.
                    if(getMultiLineMatchingLines(lpi.getPatternNr()) < multiLineLength * 0.75)
                        s  = s.concat("{string}");
                    else{
                        s  = s.concat(lpi.toString());
                    }
                    if(bestPattern.indexOf(String.valueOf(lpi.getPatternNr()) + ".") != -1)
                        s = s.concat("{eol}");
                }
            }
            result.add(s.trim());
        }
        else{
            int i = 0;
            while(it.hasNext()){
                LogPattern lp = (LogPattern)it.next();
                String tp = lp.getTranslatedPattern().trim();
                if(result.contains(tp) || lp.getMatchingLines().size() <= 0.1 * numberOfLines)
                    continue;
                String selectedPattern = "";
                if(i < 3 && ((selectedPattern = getUserSelectedPattern(po, po.getResult().indexOf(lp))) != null) && !result.contains(selectedPattern)){
                    result.add(selectedPattern);
                }
                if(!result.contains(tp))
                    result.add(tp);
                if(tp.split(del).length > 1){
                    onlyOneTokenPatterns = false;
                }
                i++;
            }
        }
        // eliminate single-token patterns and too long patterns
        if(!onlyOneTokenPatterns){
          int i = 0;
          int n = result.size();
          for(i = 0; i < n;){
            String str = (String)result.get(i);   
            // Keeps multiline results with "eol" and drops patterns longer than 700 characters.
            if(((str.split(del)).length == 1 && str.indexOf("eol") == -1) || str.length() > 700){
              result.remove(i);
              n--;
            }
            else
              i++;
          }
        }
        return result;
    }
    
    
    
    /**
     * Looks up the translated pattern at index in the shared pattern map; null when there is no
     * mapping.
     */
    public String getUserSelectedPattern(PatternOutput po, int index){
      PatternMapManager pmman = PatternMapManager.getInstance();
      LogPattern lp = (LogPattern)po.getResult().get(index);
      String pat = lp.getTranslatedPattern();
      if(pmman.getMap().get(pat) != null)
          return (String)pmman.getMap().get(pat);
      else
          return null;
       
    }
    
    /**
     * Returns -1 when no multiline pattern has this line id.
     */
    int getMultiLineMatchingLines(int lineId){
        Iterator it = multiLinePattern.iterator();
        while(it.hasNext()){
            MultiLinePattern mlp = (MultiLinePattern)it.next();
            if(mlp.lineId == lineId)
                return mlp.matchingLines.size();
        }
        return -1;
    }
    /**
     * A group of lines that share a prefix with line lineId; lines are stored 1-based and
     * patternLength is the shortest common prefix found.
     */
    class MultiLinePattern{
        int lineId;
        String pattern;
        TreeSet matchingLines;
        int patternLength = -1;
        boolean ignore = false;
        MultiLinePattern(){
            matchingLines = new TreeSet();
        }
        MultiLinePattern(int id, String pattern, TreeSet matchingLines){
            lineId = id;
            this.pattern = pattern;
            this.matchingLines = matchingLines;
            patternLength = pattern.length();
        }
        public int hashCode(){
            return new Integer(lineId).hashCode();
        }
    }
    
    
    /**
     * Returns the common prefix of the first group holding record index (0-based, stored 1-based),
     * or an empty string.
     */
    String getPatternString(int index){
        String result = "";
        Iterator it = multiLinePattern.iterator();
        while(it.hasNext()){
            MultiLinePattern mlp = (MultiLinePattern)it.next();
            if(mlp.patternLength > -1 && mlp.matchingLines.contains(new Integer(index+1)))
                return mlp.pattern.substring(0,mlp.patternLength);            
        }
        return result;
        
    }
    
    /**
     * Counts one more repetition of a line order. The most repeated order so far becomes
     * bestPattern; its count is returned.
     */
    private int countLineOrder(HashMap orders, String lineOrder, int bestPatternMatches){
        if(orders.containsKey(lineOrder))
            ((Counter)orders.get(lineOrder)).count++;
        else
            orders.put(lineOrder, new Counter());
        if(((Counter)orders.get(lineOrder)).count > bestPatternMatches){
            bestPatternMatches = ((Counter)orders.get(lineOrder)).count;
            bestPattern = lineOrder;
        }
        return bestPatternMatches;
    }

    /**
     * Tries to identify a multiline text format
     * @param input the records to examine
     * @param minMatchLength minimal length of a common line prefix
     */
    void multiLine(PatternInput input, int minMatchLength){
        multiLinePattern = new ArrayList();
        isMultiLine = false;
        multiLineLength = 0;
        for(int i = 0; i < input.getRecordsCount(); i++){
            String line = (String)input.getRecordAt(i);
            int maxMatchLength = minMatchLength;
                
            if(line.compareTo("")  == 0)
                continue;
            if(multiLinePattern.isEmpty()){
                TreeSet ml = new TreeSet();
                ml.add(new Integer(i+1));
                multiLinePattern.add(new MultiLinePattern(i+1,line,ml));
            }
            else{
                
                MultiLinePattern id = null;
                Iterator it = multiLinePattern.iterator();
                while(it.hasNext()){
                    MultiLinePattern mlp = (MultiLinePattern)it.next();
                    String p = mlp.pattern;
                    boolean lineMatches = true;
                    int j = minMatchLength;
                    // Grows j while line's first j characters prefix p; a mismatch leaves j one
                    // past the last match, so the match length is j - 1.
                    for(j = minMatchLength; j < Math.min(p.length()+1,line.length()+1) && lineMatches; ){
                        lineMatches = (p.startsWith(line.substring(0,j)));
                        String so = line.substring(0,j);
                        if(lineMatches)
                            j++;
                    }
                    // Only a strictly longer match than the best so far wins, so the first group
                    // wins ties.
                    if(j > maxMatchLength + 1 ){
                        maxMatchLength = j - 1;
                        id = mlp;
                    }
                }
                if(id == null ){
                    TreeSet ml = new TreeSet();
                    ml.add(new Integer(i+1));
                    multiLinePattern.add(new MultiLinePattern(i+1,line,ml));
                }
                else{
                    id.matchingLines.add(new Integer(i+1));
                    if(maxMatchLength < id.patternLength || id.patternLength == -1){
                        id.patternLength = maxMatchLength;
                    }
                }
            }
        }// end of multiline pattern generation
              // search for the best pattern
        int n = -1;
        int numberOflineOrders = 0;
        HashMap orders = new HashMap();
        String lineOrder = "";
        bestPattern = "";
        int bestPatternMatches = 0;
        // i is a 1-based line number running over all records.
        for(int i = 1; i <= input.getRecordsCount(); i++){
            Iterator it = multiLinePattern.iterator();
            boolean found = false;
            while(it.hasNext() && !found){
                MultiLinePattern mlp = (MultiLinePattern)it.next();
                found = mlp.matchingLines.contains(new Integer(i));
                if(found){
                    // Returning to a group id not above the previous one ends a repetition of the
                    // order, which is then counted.
                    if(mlp.lineId <= n){
                        numberOflineOrders++;
                        bestPatternMatches = countLineOrder(orders, lineOrder, bestPatternMatches);
                        lineOrder = "";
                    }
                    n = mlp.lineId;
                    lineOrder = lineOrder.concat((lineOrder.compareTo("") == 0 ? "" : ".") + String.valueOf(n));
                }
            }
        }
        if(lineOrder.compareTo("") != 0){
            numberOflineOrders++;
            bestPatternMatches = countLineOrder(orders, lineOrder, bestPatternMatches);
        }
        int linesInPattern = 0;
        for(int i = 0; i < bestPattern.length(); i++){
            if(bestPattern.charAt(i) == '.')
                linesInPattern++;
        }
        linesInPattern++;
        // Multiline needs the best order to repeat more than half as many times as there are
        // groups, and to span at least two lines.
        if(bestPatternMatches > multiLinePattern.size() * 0.5 && linesInPattern >= 2)
            isMultiLine = true;
        // check whether each line in pattern matched
        Iterator it = multiLinePattern.iterator();
        while(it.hasNext()){
            MultiLinePattern mlp = (MultiLinePattern)it.next();
            TreeSet lines = new TreeSet(mlp.matchingLines);
            // Groups not in bestPattern are flagged ignore; otherwise the largest group size in it
            // becomes multiLineLength.
            if(("." + bestPattern + ".").indexOf("." + String.valueOf(mlp.lineId) + ".") == -1)
                mlp.ignore = true;
            else
                if(mlp.matchingLines.size() > multiLineLength)
                    multiLineLength = mlp.matchingLines.size();
        }
    }
    
    public boolean isMultiLine(){
        return isMultiLine;
    }
    
    ArrayList getMultiLinePattern(){
      return multiLinePattern;
    }
    
    public int getNumberOfLines(){
        return numberOfLines;
    }


}
