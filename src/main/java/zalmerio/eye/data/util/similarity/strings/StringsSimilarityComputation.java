/*
 * Compares two strings token by token. After trimming, truncating and filtering both strings with
 * include and exclude regexes, it splits them on a delimiter and runs a token-level edit distance.
 * It then walks the distance table back to group tokens into alternating matched and unmatched
 * blocks, and a weighting logic turns those blocks into one score. compareStrings drives these
 * steps and keeps the current strings, token arrays and delimiter arrays in instance fields that
 * getStringsBlocks and createStringBlocks read, so d1 and d2 must be set before those run and an
 * instance handles one comparison at a time. compareAllStrings sends every pair of strings from a
 * query through the same path.
 */
package zalmerio.eye.data.util.similarity.strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.similarity.admin.SimilarityComputation;
import zalmerio.eye.data.util.similarity.admin.SimilarityQuery;
import zalmerio.eye.data.util.similarity.admin.SimilarityQueryInfo;
import zalmerio.eye.data.util.similarity.result.SimilarityResult;
import zalmerio.eye.data.util.similarity.result.SimilarityResults;
import zalmerio.eye.data.util.similarity.result.SimilarityResultsBucket;

public class StringsSimilarityComputation extends SimilarityComputation {
   
    public static final String STRING_PLACE_HOLDER = "<TEXT>";
    public static final String NUMBER_PLACE_HOLDER = "<NUMBER>";
    public static final String DEFAULT_DELIMITER = "\\s+";
    public static final String DEFAULT_DELIMITER_STR = " ";
    public static final String STRING_PLACE_HOLDERS_PATTERN = "\\<TEXT\\>(\\s*\\<TEXT\\>)*";
    public static final String NUMBER_PLACE_HOLDERS_PATTERN = "\\<NUMBER\\>(\\s\\<NUMBER\\>)*";
    
      
    /**
     * Result of the most recent single comparison; each compareStrings call replaces it.
     */
    protected StringsSimilarityResult stringsSimResult;
    protected SimilarityResults stringsSimResults;
    
    // similarity threshold
    protected double threshold = 0.3d;
    
    // dictionary
    protected LanguageDictionary dictionary;
    
    // temp variables
    String s;
    /**
     * Working state for the comparison in progress: the trimmed strings, their tokens, and for
     * each token the delimiter text that followed it.
     */
    String t;
    String[] s1;
    String[] s2;
    String[] d1;
    String[] d2;
    
    /**
     * Read once per instance from the configuration, with a default of 1000 characters; longer
     * inputs are cut to this length before any other step.
     */
    protected int MAX_COMPARABLE_STRING_LENGTH = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("similarity.maxStringLength", 1000);
    
    
    public StringsSimilarityComputation(LanguageDictionary dictionary){
        this.dictionary = dictionary;
    }
    
    /**
     * Leaves the dictionary null until setDictionary is called; the factory creates instances this
     * way.
     */
    public StringsSimilarityComputation(){
        
    }
    
    
    public SimilarityResult computeSimilarity(SimilarityQuery query){
        return compareStrings(query);
    }
    
    public SimilarityResults computeSimilarities(SimilarityQuery query){
        return compareAllStrings(query);
    }
    
    
    /**
     * Returns null when either string is rejected by the patterns. Otherwise it returns a result
     * whose similarity is set by the weighting logic, except when the token-overlap pre-check
     * falls below the threshold; that result carries objects and token counts but no blocks.
     */
    protected SimilarityResult compareStrings(SimilarityQuery query) {
        
        stringsSimResult = new StringsSimilarityResult();
        double tokensMatch;
        StringsSimilarityQuery q = (StringsSimilarityQuery) query;
        
        // Truncation happens before the pattern checks, so include and exclude patterns are
        // matched against at most MAX_COMPARABLE_STRING_LENGTH characters.
        s = q.getString1().trim();
        
        // limit the runtime length of long strings
        if (s.length() > MAX_COMPARABLE_STRING_LENGTH)
            s = s.substring(0, MAX_COMPARABLE_STRING_LENGTH);
        
        t = q.getString2().trim();
        if (t.length() > MAX_COMPARABLE_STRING_LENGTH)
            t = t.substring(0, MAX_COMPARABLE_STRING_LENGTH);
        
        List excludePatterns = q.getExcludePatterns();
        List includePatterns = q.getIncludePatterns();
        if(!checkString(s, excludePatterns, includePatterns)|| !checkString(t, excludePatterns, includePatterns))
            return null;
        
        
        if(s==null||t==null) return null;
        
        String delimiter = q.getDelimiter();
        // A null or empty delimiter falls back to any run of whitespace.
        String del = (delimiter!=null&&delimiter.length()>0)? delimiter : DEFAULT_DELIMITER; 
        
        ArrayList stringsBlocks=null;
        // A new logic object is made on each call and receives this instance's dictionary.
        StringsSimilarityComputationLogic logic = new UnmatchedBlocksComputationLogic(dictionary);
        
        // Identical trimmed strings skip the edit distance and get one block with similarity 1
        // that covers every token.
        if(s.equals(t)){
            s1 = s.split(del);
            s2 = t.split(del);
            stringsSimResult.setObj1(new StringsSimilarityResultObject(q.getString1()));
            stringsSimResult.setObj2(new StringsSimilarityResultObject(q.getString2()));
            stringsSimResult.setString1TokenSize(s1.length);
            stringsSimResult.setString2TokenSize(s2.length);
            stringsBlocks = createStringsBlocksForIdenticalStrings(s, s1.length);
            stringsSimResult.setStringsBlocks(stringsBlocks);
            logic.updateSimilarityWeight(stringsSimResult);
            return stringsSimResult;
        }
        
        // check if numbers should be ignored
        if(q.isIgnoreNumbers()){
            // Each run of digits becomes one placeholder, so strings that differ only in numbers
            // produce equal tokens; the result objects still hold the original query strings.
            s = replaceDigitsInString(s);
            t = replaceDigitsInString(t);
        } 
        
        s1 = s.split(del);
        s2 = t.split(del);
        stringsSimResult.setObj1(new StringsSimilarityResultObject(q.getString1()));
        stringsSimResult.setObj2(new StringsSimilarityResultObject(q.getString2()));
        stringsSimResult.setString1TokenSize(s1.length);
        stringsSimResult.setString2TokenSize(s2.length);
                
        // Cheap overlap pre-check. For example, with threshold 0.3, tokens [a,b,c,d] against
        // [e,f,g] share none, score 0, and the edit distance is skipped.
        if(q.isCheckTokensMatch()){ 
            tokensMatch = checkStringsTokens(s1,s2);
            if(tokensMatch<threshold)  return stringsSimResult;
        }
        
        
        
        // The delimiter arrays come from the same delimiter that was used to split. They must be
        // computed after s and t have been rewritten.
        d1 = getDelmitersArrayFromString(s,s1,del);
        d2 = getDelmitersArrayFromString(t,s2,del);
        
        stringsBlocks = getStringsBlocks();        
        stringsSimResult.setStringsBlocks(stringsBlocks);
        
        logic.updateSimilarityWeight(stringsSimResult);
        
        return stringsSimResult;
    }
    
    /**
     * Replaces every maximal run of digits with one NUMBER_PLACE_HOLDER, so "v12.3" becomes
     * "v<NUMBER>.<NUMBER>"; Character.isDigit also accepts non-ASCII digits.
     */
    public static String replaceDigitsInString(String s){
        
        StringBuffer sb = new StringBuffer();
        boolean inNumberToken = false;
        for(int j=0;j<s.length();j++){
            char c = s.charAt(j);
            if(Character.isDigit(c)){
                if(!inNumberToken){
                    inNumberToken = true;
                    sb.append(NUMBER_PLACE_HOLDER);
                }
                // skip
            }else{
                // Leaving a run only clears the flag, so the next digit starts a new placeholder.
                if(inNumberToken)
                    inNumberToken = false;
                sb.append(c);
            }
        }
        
        return sb.toString();
    }
    
       
    protected ArrayList createStringsBlocksForIdenticalStrings(String s, int size) {
        
        ArrayList blocks = new ArrayList();
        StringsBlocks stringsBlock = new StringsBlocks(1,s,size,s,size);
        blocks.add(stringsBlock);
        return blocks;
        
        
    }

    /**
     * Fills a Levenshtein table over tokens rather than characters: d[i][j] is the fewest token
     * insertions, deletions and substitutions that turn the first i tokens of s1 into the first j
     * of s2. Row 0 and column 0 hold the cost of building from nothing or deleting to nothing. The
     * table is read from the s1 and s2 fields, and the block builder also needs d1 and d2.
     */
    public ArrayList getStringsBlocks(){
    
    
        // Compute edit distance for the tokenized strings         
          int l1 = s1.length; 
          int l2 = s2.length; 
          int[][] d = new int[l1+1][l2+1];
           
          for (int i = 0; i <= l1; i++){
              d[i][0] = i;
          }
          for (int j = 0; j <= l2; j++){
              d[0][j] = j;
          }
          for (int i = 1; i <= l1; i++){
              for (int j = 1; j <= l2; j++){
                  int cost = s1[i - 1].equals(s2[j - 1]) ? 0 : 1;
                  int delCost = d[i - 1][j] + 1; // deletion
                  int insCost = d[i][j - 1] + 1; // insertion 
                  int substCost = d[i - 1][j - 1] + cost; // substution
                  d[i][j] = Math.min(Math.min(delCost, insCost), substCost);
              }
          }
          
          return createStringBlocks(d);          
    }
    
    /**
     * Walks back from d[l1][l2] to d[0][0], at each step moving to the neighbour the cheapest edit
     * came from, and collects tokens with their trailing delimiters into the current block. A
     * block is flushed whenever the walk switches between matching and non-matching steps. Because
     * the walk runs backwards, tokens and blocks are inserted at index 0 to keep forward order.
     * Example: [a,b,c] against [a,x,c] gives "a " matched, "b "/"x " unmatched, then "c" matched.
     */
    protected ArrayList createStringBlocks(int[][] d){
        
        int l1 = s1.length; 
        int l2 = s2.length; 
        int i = l1;
        int j = l2;
        
        ArrayList block1 = new ArrayList();
        ArrayList block2 = new ArrayList();
        ArrayList blocks = new ArrayList();
        int op = -1;
        int last_op = -1;
        
        
        while( i > 0 || j > 0 ){
            int c = d[i][j];
            int c_min;
            int c1=-1,c2=-1,c3=-1;
                    
            if ( i > 0 && j > 0){
                c1 = d[i-1][j];
                c2 = d[i][j-1];
                c3 = d[i-1][j-1];
            }else if( i > 0 ){
                c1 = d[i-1][j];
                // On the table edge only one neighbour exists; MAX_VALUE keeps the missing ones
                // out of the minimum.
                c2 = Integer.MAX_VALUE;
                c3 = Integer.MAX_VALUE;                
            }else if( j > 0){
                c2 = d[i][j-1];
                c1 = Integer.MAX_VALUE;
                c3 = Integer.MAX_VALUE;
            }
            
            c_min = Math.min(c1,Math.min(c2, c3));
            
            // we are at walking on matching block 
            if(c==c_min){
                op = 0;
                // Flush only on a switch from a non-matching step; -1 marks the first step, when
                // nothing has been collected yet.
                if(last_op!=0&&last_op!=-1){
                     addBlocks(block1, block2, blocks, true);                    
                     block1 = new ArrayList();
                     block2 = new ArrayList();
                }
                block1.add(0,s1[i-1]+d1[i-1]);
                block2.add(0,s2[j-1]+d2[j-1]);
                i--; j--;
            // we are at substitution block    
            }else if(c_min==c3){                
                // Ties among non-matching steps prefer substitution, then the left neighbour, then
                // the upper one.
                op = 3;
                if(last_op==0){   
                    addBlocks(block1, block2, blocks, true);                    
                    block1 = new ArrayList();
                    block2 = new ArrayList();
                }
                block1.add(0,s1[i-1]+d1[i-1]);
                block2.add(0,s2[j-1]+d2[j-1]);
                i--; j--;
            // we are at deletion block (string 1)
            }else if(c_min==c2){
                // Moving left consumes only a token of string 2.
                op = 2;
                if(last_op==0){   
                    addBlocks(block1, block2, blocks, true);                    
                    block1 = new ArrayList();
                    block2 = new ArrayList();
                }
                block2.add(0,s2[j-1]+d2[j-1]);                
                j--;
            // we are at insertion block (string 2)
            }else if(c_min==c1){
                // Moving up consumes only a token of string 1.
                op = 1;
                if(last_op==0){   
                    addBlocks(block1, block2, blocks, true);                    
                    block1 = new ArrayList();
                    block2 = new ArrayList();
                }
                block1.add(0,s1[i-1]+d1[i-1]);                
                i--; 
            } 
            last_op = op;
        }
        // The last block, which starts at the beginning of both strings, is still open here.
        addBlocks(block1, block2, blocks, true);          
        return blocks;            
    }
    
    
    /**
     * Joins blocks with spaces, using string 1's text for a matched block (trailing delimiter
     * included) and ".*" for each unmatched block.
     */
    protected String createPatternFromBlocks(ArrayList stringsBlocks) {
        StringBuffer sb = new StringBuffer();
        for(int i=0;i<stringsBlocks.size();i++){
            StringsBlocks b = (StringsBlocks) stringsBlocks.get(i);
            if(sb.length()>0)
                sb.append(" ");
            if(b.stringsMatch())
                sb.append(b.getString1Block());
            else
                sb.append(".*");
        }
        String s = sb.toString();
        s = s.replaceAll("(<XPLG>)(\\s+<XPLG>)+","$1");
        
        
        return sb.toString();
    }
    

    /**
     * Token-overlap ratio from 0 to 1; it is 0 when either array is null or exactly one of them is
     * empty.
     */
    public static double checkStringsTokens(String[] s1, String[] s2){
            
        if( s1==null && s2==null){
            return 0d;
        } else if( s1==null || s2==null ){
            return 0d;
        } else{
            if( s1.length==0 && s2.length!=0 || s1.length!=0 && s2.length==0) {
                return 0d;
            } else {
                return _checkStringsTokens(s1, s2);
            }
        }
    }
    
       
    /**
     * Counts each token's occurrences in both arrays, sums the smaller of the two counts over
     * tokens present in both, and divides by the shorter array's length. Example: [a,a,b] against
     * [a,c] shares a once, giving 1/min(3,2) = 0.5.
     */
    public static double _checkStringsTokens(String[] s1, String[] s2){
                
        String t;
        HashMap s1TokensMap = new HashMap();    
        int s1TokenSize = 0, s2TokenSize = 0;

        for (int i=0; i<s1.length; i++){
            t = s1[i];
            s1TokenSize++;
            ArrayList list = (ArrayList)s1TokensMap.get(t);
            if (list==null){
                list = new ArrayList();
                 s1TokensMap.put(t, list);
            }
            // Only the list sizes are read later; the stored index is not.
            list.add( new Token( i ) );
        }
        
        HashMap s2TokensMap = new HashMap();    
        for (int i=0; i<s2.length; i++){
            t = s2[i];
            s2TokenSize++;
            ArrayList list = (ArrayList)s2TokensMap.get(t);
            if (list==null){
                list = new ArrayList();
                 s2TokensMap.put(t, list);
            }
            list.add( new Token( i ) );
        }
        
        Set set1= s1TokensMap.keySet();
        Set set2= s2TokensMap.keySet();
        // retainAll on the key-set view removes the non-shared keys from s1TokensMap itself; only
        // shared keys are looked up afterwards.
        set1.retainAll(set2);
        Iterator it = set1.iterator();
        
        double result = 0d;
        
        while( it.hasNext() ){
            t = (String)it.next();
            ArrayList l1 = (ArrayList)s1TokensMap.get(t);
            ArrayList l2 = (ArrayList)s2TokensMap.get(t);
            result += Math.min(l1.size(),l2.size());
        }
        return result/Math.min(s1TokenSize,s2TokenSize);
    }
    
    /**
     * Reads strings until the query returns null and compares each new one with every earlier one,
     * so n strings give n(n-1)/2 comparisons. Each pair runs on a clone of the query so its
     * settings carry over, and pairs rejected by the patterns return null and are not added.
     */
    protected SimilarityResults compareAllStrings(SimilarityQuery query) {
        
        
        stringsSimResults = new SimilarityResults();
        SimilarityResult result;
        StringsSimilarityQuery q = (StringsSimilarityQuery) query;
        String s1;
        ArrayList strings = new ArrayList();
        while( (s1 = q.getNextString())!=null){
            strings.add(s1);
            if(strings.size()>1){
                for(int i=0;i<strings.size()-1;i++){
                    String s2 = (String) strings.get(i);
                    StringsSimilarityQuery q1 = (StringsSimilarityQuery) q.clone();
                    q1.setObj1(s1);
                    q1.setObj2(s2);
                    result = compareStrings(q1);
                    if(result!=null){
                        stringsSimResults.addResult(result,true,true);
                    }
                }
            }
                
        }
        return stringsSimResults;
    }
    
    
    /**
     * Concatenates each side's tokens, delimiters included, into one string. The block scores 1
     * when both sides are equal after trimming and 0 otherwise, and its token counts are the list
     * sizes; two empty lists add nothing.
     */
    protected void addBlocks(ArrayList block1, ArrayList block2, ArrayList blocks, boolean addAtBeginning) {
        
         if(block1.size()==0&&block2.size()==0) return;
         
         StringBuffer sb = new StringBuffer();
         for(int i=0;i<block1.size();i++){
             sb.append((String)block1.get(i));
         }
         
         String b1 = sb.toString();
                  
         sb = new StringBuffer();
         for(int i=0;i<block2.size();i++){
             sb.append((String)block2.get(i));
         }
                 
         String b2= sb.toString();
         boolean matching = b1.trim().equals(b2.trim());
         
         StringsBlocks stringsBlock = new StringsBlocks((matching?1:0),b1,block1.size(),b2,block2.size());
         if(addAtBeginning)
             blocks.add(0,stringsBlock);
         else
             blocks.add(stringsBlock);
         
    }
    
    /**
     * _checkStringsTokens creates these only through the index constructor.
     */
    static class Token{
        String text;
        int index;
        int position;
        String delimiter;
        public Token(int position, String delimiter){
            this.position = position;
            this.delimiter = delimiter;
        }
        public Token(int index){
            this.index = index;
        }
        public Token(String text, int index){
            this.text = text;
            this.index = index;
        }
        
    }
    
    /**
     * A string passes when it matches no exclude pattern and, if include patterns exist, at least
     * one of them; Pattern.matches requires the whole string to match.
     */
    protected boolean checkString(String s, List excludePatterns, List includePatterns){
        boolean result = true;
        if(excludePatterns!=null&&excludePatterns.size()>0){
            result = checkExcludePattern(s, excludePatterns);
        }
        if(result){
            if(includePatterns!=null&&includePatterns.size()>0){
                result = checkIncludePattern(s, includePatterns);
            }
        }
        return result;
    }
    
    protected boolean checkExcludePattern(String s, List excludePatterns) {
        
        if(excludePatterns==null||excludePatterns.size()==0) return true;
        for(int i=0;i<excludePatterns.size();i++){
            if(Pattern.matches((String)excludePatterns.get(i), s))
                return false;
        }
        return true;
    }
    
    protected boolean checkIncludePattern(String s, List includePatterns) {
        
        if(includePatterns==null||includePatterns.size()==0) return true;
        for(int i=0;i<includePatterns.size();i++){
            if(Pattern.matches((String)includePatterns.get(i), s))
                return true;
        }
        return false;
    }    
    
    /**
     * For each token, takes the whitespace match that starts right after it in s, or "" if there
     * is none, moving pos forward by the token length. This assumes s starts with a token and that
     * tokens are separated only by whitespace. The last token always gets "".
     */
    public String[] getDelmitersArrayFromString(String s, String[] s1){
        return getDelmitersArrayFromString(s, s1, DEFAULT_DELIMITER);
    }

    /**
     * Same walk using the given regex. pos advances by the token length and then by the delimiter
     * found, so it stays aligned only if s begins with the first token and each gap is one
     * delimiter match. Example: "a  b c" with \s+ gives ["  ", " ", ""].
     */
    private String[] getDelmitersArrayFromString(String s, String[] s1, String delimiter){
        int pos = 0;
        String[] result = new String[s1.length];
        Pattern p = Pattern.compile(delimiter);
        Matcher m = p.matcher(s);
        
        for(int i=0;i<s1.length-1;i++){
            String del = "";
            String t = s1[i];
            pos += t.length();            
            if(m.find(pos) && m.start()==pos){
                del = m.group();
            }
            result[i] = del;
            pos += del.length();
        }
        result[s1.length-1] = "";
        return result;
    }

    /**
     * Clears the working fields; the next compareStrings call sets them again.
     */
    public void reset() {
            s = null;
            t = null;
            s1 = null;
            s2 = null;
            d1 = null;
            d2 = null;
        
    }

    public String getType() {        
        return StringsSimilarityFactory.STRINGS_SIMILARITY_TYPE;
    }

    public SimilarityResultsBucket[] addToSimilarityResults(Object obj,
            SimilarityResults results, SimilarityQueryInfo queryInfo) {
        // do nothing
        return null;
    }

    
    public LanguageDictionary getDictionary() {
        return dictionary;
    }

    
    public void setDictionary(LanguageDictionary dictionary) {
        this.dictionary = dictionary;
    }

}
