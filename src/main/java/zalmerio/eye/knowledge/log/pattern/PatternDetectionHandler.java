/*
 * Suggests log line patterns for a batch of events, and separately works out date formats on
 * request. The XML configuration supplies block pairs and block-name regexes, and getConfiguration
 * writes them back. updateInventory registers the handler and caches the pattern inventory; inv
 * stays null until that call, and every SinglePatternDetection built here receives it.
 * processSyntax finds candidate delimiters, detects one or two nodes per line, merges them with
 * MultiPatternDetection and turns each merged node into a verified result. processDetectionRequest
 * may first narrow the events to a trailing field, then groups the first date node of each line by
 * its pattern and returns those patterns ordered by frequency.
 */
package zalmerio.eye.knowledge.log.pattern;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.StringSimpleBuilder;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.log.DetectionLogAdminRequest;
import zalmerio.eye.knowledge.log.DetectionLogAdminResponse;
import zalmerio.eye.knowledge.log.LogAdminHandler;
import zalmerio.eye.knowledge.log.LogAdminInventory;
import zalmerio.eye.knowledge.log.LogAdminRequest;
import zalmerio.eye.knowledge.log.LogAdminResult;
import zalmerio.eye.knowledge.log.ResultVerification;
import zalmerio.eye.knowledge.log.pattern.types.PatternDateValue;
import zalmerio.eye.util.XMLUtil;

/**
 * Detects the pattern of a log file and creates a description of it
 */
public class PatternDetectionHandler extends LogAdminHandler {
  /**
   * Read once when the class loads, with a default of 10000; a configured value of -1 turns off
   * the truncation in detectPattern.
   */
  public static final int MAX_CHARS_IN_LINE = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("knowledge.patternDetection.maxCharsInLine", 10000);

    //BlockPairs
    public static final String BLOCK_PAIRS_ELE = "BlockPairs";
    //BlockNamePatterns
    public static final String BLOCK_NAME_PATTERNS_ELE = "BlockNamePatterns";
    //Pattern
    public static final String PATTERN_ELE = "Pattern";
    //value
    public static final String VALUE_ATT = "value";

    /**
     * The only candidates findDelimiter counts; each is a single character, so the counting loop
     * there never overlaps matches.
     */
    protected final String[] delimiters = {"|", ",", ";"};

    /**
     * the minimum percentage of lines sharing the same number of occurrences of a delimiter,
     * for the delimiter to be considered a possible delimiter.
     */
    protected final double minPercentageMatchForDelimiter = 70;

    /**
     * The pattern inventory.
     */
    protected PatternInventory inv = null;

    /**
     * Hold possible pairs of blocks in the log file.
     * <p/>
     * E.g. {}
     */
    protected PatternPair[] blockPairs = new PatternPair[0];

    /**
     * Patterns for detection of names of blocks.
     */
    protected Pattern[] blockNamePattern = new Pattern[0];

    /**
     * Both arrays are replaced on every call, so a missing section leaves an empty array rather
     * than the previous value. An invalid regex makes Pattern.compile throw PatternSyntaxException
     * after the block pairs have already been replaced.
     */
    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        Element e = XMLUtil.getElementByTagName(elem, BLOCK_PAIRS_ELE);
        List pairsList = new ArrayList();
        if (e != null) {
            // Only direct "Pair" children become pairs; each pair parses its own element.
            List list = XMLUtil.getChildsElementsByTagName(e, "Pair");
            for (int i=0; i<list.size(); i++) {
                Element pairElem = (Element)list.get(i);
                PatternPair pair = new PatternPair();
                pair.setConfiguration(pairElem);
                pairsList.add(pair);
            }
        }
        setBlockPairs((PatternPair[])pairsList.toArray(new PatternPair[pairsList.size()]));
        e = XMLUtil.getElementByTagName(elem, BLOCK_NAME_PATTERNS_ELE);
        List patternsList = new ArrayList();
        if (e != null) {
            List list = XMLUtil.getChildsElementsByTagName(e, PATTERN_ELE);
            for (int i=0; i<list.size(); i++) {
                Element patElem = (Element)list.get(i);
                String val = patElem.getAttribute(VALUE_ATT);
                // DOM getAttribute returns an empty string for a missing attribute, so a Pattern
                // element without a value is skipped rather than compiled as an empty regex.
                if (val != null && val.length() > 0) {
                    Pattern pat = Pattern.compile(val);
                    patternsList.add(pat);
                }
            }
        }
        setBlockNamePattern((Pattern[])patternsList.toArray(new Pattern[patternsList.size()]));
    }

    /**
     * Each section is written only when it has entries, so an empty array round-trips through
     * setConfiguration as an empty array again.
     */
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        if (blockPairs != null && blockPairs.length > 0) {
            Element e = doc.createElement(BLOCK_PAIRS_ELE);
            for (int i=0; i<blockPairs.length; i++) {
                Element pairElem = blockPairs[i].getConfiguration(doc);
                e.appendChild(pairElem);
            }
            elem.appendChild(e);
        }
        if (blockNamePattern != null && blockNamePattern.length > 0) {
            Element e = doc.createElement(BLOCK_NAME_PATTERNS_ELE);
            for (int i=0; i<blockNamePattern.length; i++) {
                Element patElem = doc.createElement(PATTERN_ELE);
                patElem.setAttribute(VALUE_ATT, blockNamePattern[i].pattern());
                e.appendChild(patElem);
            }
            elem.appendChild(e);
        }
        return elem;
    }

    public void updateInventory(LogAdminInventory inventory) {
        super.updateInventory(inventory);
        inventory.addPatternHandler(this);
        // Cached so that detectPattern and processDetectionRequest can hand the inventory to each
        // SinglePatternDetection they create.
        inv = inventory.getPatternInventory();
    }

    /**
     * Process the lines of log.
     * Detects the patterns of the events and returns the matching results.
     */
    public LogAdminResult[] processSyntax(KnowledgeSharedData sharedData, LogAdminInventory inventory, LogAdminRequest request) {
        // An empty array, never null, is returned when automatic detection is off or there are no
        // events.
        if (!request.isDoAutomaticDetection()) return new LogAdminResult[0];
        ArrayList list = new ArrayList();

        String[] events = request.getEvents();
        if (events == null) return new LogAdminResult[0];

        PatternDetectionQuery query = new PatternDetectionQuery();
        query.setLines(events);
        File file = request.getFile();
        if (file != null) {
            // File.lastModified gives milliseconds, or 0 if the file cannot be read; without a
            // file the query keeps its default of -1.
            query.setReferenceTime(file.lastModified());
        }

        // May be null when no delimiter passes the threshold; the query then stores null.
        HashSet<String> possibleDelimiters = findDelimiter(events);
        query.setDelimiters(possibleDelimiters);

        ArrayList nodesList = new ArrayList();
        for (int i = 0; i < events.length; i++) {
            // The simple pass always runs first. The full pass runs only if the simple pass
            // produced a node and simple-only mode is off. Its node is kept only when its Zalmerio
            // pattern text differs, so identical suggestions are not merged twice.
            query.setSimpleDetect(true);
            PatternNode node = detectPattern(query, events[i]);
            if (node != null) {
                nodesList.add(node);
                String zalmerioPattern = node.getZalmerioPattern();
                if (!request.isDoAutomaticDetectionSimpleOnly()) {
                    query.setSimpleDetect(false);
                    node = detectPattern(query, events[i]);
                    if (node != null && !node.getZalmerioPattern().equals(zalmerioPattern)) {
                        nodesList.add(node);
                    }
                }
            }
        }

        // The flag the merge and the verification see is the request's simple-only setting, not
        // whatever the last per-line pass left behind.
        query.setSimpleDetect(request.isDoAutomaticDetectionSimpleOnly());
        detectMultiNodes(query, (PatternNode[]) nodesList.toArray(new PatternNode[nodesList.size()]), list);

        return (LogAdminResult[]) list.toArray(new LogAdminResult[list.size()]);
    }

    /**
     * Finds the possible delimiters according to the occurences in the lines:
     * a delimiter is kept if its most frequent number of occurrences per line
     * is shared by more than minPercentageMatchForDelimiter percent of the lines.
     * @param lines
     * @return the delimiters, or null if none was found.
     */
    protected HashSet<String> findDelimiter(String[] lines) {
        // Example with 10 lines: "|" appears 3 times in 8 lines and twice in 2. Its largest group
        // is 8 lines, which is 80% and above 70, so "|" is kept. Lines with no occurrences add
        // nothing to any group but still count in the denominator numLines.
        HashMap<String, DelimiterWrapper> delimiterWrappers = new HashMap<String, DelimiterWrapper>();
        // will hold the delimiter as the key and a wrapper as the value.
        // the wrapper holds an int as a key representing the occurences for each delimiter
        // and an int as a value representing the number of lines in which those occurences were founded.
        for (int i= 0; i<lines.length; i++) {
            // for each line
            String line = lines[i];
            int len = line.length();
            for (int j=0; j<delimiters.length; j++) {
                String delimiter = delimiters[j];
                int occurrences = 0;
                for (int position=0; position<len; position++) {
                    // indexOf searches from the current position, and the loop's position++ then
                    // moves past the match. For "a|b|c" it finds indexes 1 and 3, then gets -1 and
                    // stops with a count of 2.
                    if ((position = line.indexOf(delimiter, position)) != -1) {
                        occurrences++;
                    }
                    else {
                        break;
                    }
                }

                if (occurrences>0) {
                    DelimiterWrapper delimiterWrapper = delimiterWrappers.get(delimiter);
                    if (delimiterWrapper == null) {
                       delimiterWrapper = new DelimiterWrapper();
                       delimiterWrappers.put(delimiter, delimiterWrapper);
                    }
                    delimiterWrapper.addOccurrences(occurrences);
                }
            }
        }

        // The result stays null, not an empty set, when nothing qualifies; for empty input there
        // are no wrappers, so the division below never runs.
        HashSet<String> delimiters = null;
        Iterator<Map.Entry<String, DelimiterWrapper>> it = delimiterWrappers.entrySet().iterator();
        int numLines = lines.length;
        while (it.hasNext()) {
            Map.Entry<String, DelimiterWrapper> entry = it.next();
            DelimiterWrapper wrapper = entry.getValue();
            int numberOfLinesWithSameOccurrences = wrapper.maxNumberOfLinesWithSameOccurrences;

            // check the occurrences for this delimiter.
            double precentOfLinesWithSameOccurrences = (((double)numberOfLinesWithSameOccurrences)/numLines) * 100;
            // The comparison is strict, so a delimiter shared by exactly 70% of the lines is
            // rejected.
            if (precentOfLinesWithSameOccurrences > minPercentageMatchForDelimiter) {
                if (delimiters==null) {
                    delimiters = new HashSet();
                }
                delimiters.add(entry.getKey());
            }
        }
        return delimiters;
    }
    /**
     * Per delimiter, keeps a histogram that maps the number of occurrences in a line to the number
     * of lines with that count, plus the largest group seen so far.
     */
    static class DelimiterWrapper {
        int highestMatchedOccurrences = -1;
        HashMap<Integer, Integer> occurrences;
        int maxNumberOfLinesWithSameOccurrences = -1;

        DelimiterWrapper(){
            occurrences = new HashMap<Integer, Integer>();
        }

        void addOccurrences(int occurrencesInLine) {
           Integer linesWithSameOccurrences = occurrences.get(new Integer(occurrencesInLine));
           if (linesWithSameOccurrences==null) {
               linesWithSameOccurrences = new Integer(0);
           }
           // The pre-increment updates the local count too, so the comparison below uses the new
           // value. Ties keep the earlier occurrence count, because the test is strictly greater.
           occurrences.put(new Integer(occurrencesInLine), new Integer(++linesWithSameOccurrences));
           if (linesWithSameOccurrences > maxNumberOfLinesWithSameOccurrences) {
               highestMatchedOccurrences = occurrencesInLine;
               maxNumberOfLinesWithSameOccurrences = linesWithSameOccurrences;
           }
        }

        public String toString() {
            return "Highest matched occurrence: " + highestMatchedOccurrences + " (" + maxNumberOfLinesWithSameOccurrences + " lines), " + occurrences.toString();
        }
    }



    /**
     * Runs detection on every query line with the query's current simple flag and discards the
     * nodes.
     */
    public void testDetectPattern(PatternDetectionQuery query) {
        String[] lines = query.getLines();
        if (lines != null) {
            for (int i=0; i<lines.length; i++) {
                detectPattern(query, lines[i]);
            }
        }
    }

    /**
     * Merges the pattern nodes and adds the result for each merged node with a positive accuracy to the list.
     * If none qualifies, a plain string pattern is tried instead.
     */
    public void detectMultiNodes(PatternDetectionQuery query, PatternNode[] nodes, ArrayList list) {
        // A null merge result adds nothing. Only results with an accuracy level above zero are
        // appended to the caller's list.
        PatternNode[] mergeNodes = mergeMultiNodes(query, nodes);
        if (mergeNodes != null) {
            for (int i = 0; i < mergeNodes.length; i++) {
                LogAdminResult result = getResultForNode(mergeNodes[i], query);
                if (result != null && result.getAccuracyLevel() > 0) {
                    list.add(result);
                }
            }

            // The fallback is a "string" node with null text. It is tried only when merging
            // produced nodes but the list is still empty, so a caller passing a non-empty list
            // never gets it.
            if (mergeNodes.length > 0 && list.isEmpty()) {
                PatternNode n = PatternDetectionHelper.createPatternNode(null, "string", null);
                LogAdminResult result = getResultForNode(n, query);
                if (result != null && result.getAccuracyLevel() > 0) {
                    list.add(result);
                }
            }
        }
    }

    /**
     * Creates an automatic detection result for a node using a ResultVerification object.
     */
    protected LogAdminResult getResultForNode(PatternNode node, PatternDetectionQuery query) {
        String zalmerioPattern = node.getZalmerioPattern();
        // A new verification object is built for each node from the handler's verification info;
        // its label is "Automatic Suggestion".
        ResultVerification verification = new ResultVerification("Automatic Suggestion", 2, getVerificationInfo());
        PatternWrapper patternWrapper = new PatternWrapper(zalmerioPattern);
        patternWrapper.setNode(node);
        LogAdminResult result = verification.getResultForNode(query.getLines(), patternWrapper);
        // The simple flag is copied from the node, so callers can tell simple-pass suggestions
        // from full ones.
        result.setSimple(node.isSimple());
        return result;
    }

    /**
     * Merges a list of pattern nodes using a MultiPatternDetection and returns the resulting nodes.
     */
    public PatternNode[] mergeMultiNodes(PatternDetectionQuery query, PatternNode[] nodes) {
        // A fresh merger is created for each call, so no merge state survives between requests.
        MultiPatternDetection mergeDetect = new MultiPatternDetection();
        return mergeDetect.detectPattern(query, nodes);
    }

    /**
     * Detects the pattern of a line and returns its pattern node.
     */
    public PatternNode detectPattern(PatternDetectionQuery query, String line) {
        // A longer line is cut to MAX_CHARS_IN_LINE characters and the text "string" is appended.
        // With the default, a 12000-character line becomes 10006 characters.
        if (line!= null && MAX_CHARS_IN_LINE != -1 && line.length()> MAX_CHARS_IN_LINE) {
            line = line.substring(0, MAX_CHARS_IN_LINE)+"string";
        }

        // A new detector is built for each line with the current block pairs, block-name patterns
        // and inventory, so configuration changes take effect on the next call.
        SinglePatternDetection singlePatDetect = new SinglePatternDetection();
        singlePatDetect.setBlockNamePattern(blockNamePattern);
        singlePatDetect.setBlockPairs(blockPairs);
        singlePatDetect.setInv(inv);

        return singlePatDetect.detectPattern(query, line);
    }

    public PatternPair[] getBlockPairs() {
        return blockPairs;
    }

    /**
     * The array is stored as given; the getters return this same array.
     */
    public void setBlockPairs(PatternPair[] pairs) {
        this.blockPairs = pairs;
    }

    public Pattern[] getBlockNamePattern() {
        return blockNamePattern;
    }

    public void setBlockNamePattern(Pattern[] blockNamePattern) {
        this.blockNamePattern = blockNamePattern;
    }

    
    /**
     * Returns null when there are no events, or when the date branch below extracts none; returns
     * an empty array when checkForDate is off.
     */
    public DetectionLogAdminResponse[] processDetectionRequest(DetectionLogAdminRequest req) {
        String[] events = req.getEvents();
        if (events == null || events.length == 0) return null;

        String pat = req.getZalmerioPattern();
        if (pat != null && pat.length() > 0) {
            // The pattern is cut at its first "{date" and "{string}" is appended. "{number}
            // {date:x}" becomes "{number} {string}", and a pattern starting with "{date" becomes
            // just "{string}".
            int index = pat.indexOf("{date");
            if (index >= 0) {
                ArrayList eventsList = new ArrayList();
                pat = (index > 0 ? pat.substring(0, index) : "")+"{string}";
                try {
                    StringSimpleBuilder builder = new StringSimpleBuilder();
                    builder.setEvents(events);
                    builder.setRecordPattern(pat);
                    builder.updateBuilder();
                    LogBrowsingManager lbm = builder.getLogBrowserManager();
                    if (lbm != null) {
                        // At most the first 100 parsed records are read. From each record not of
                        // special type 2, the last column is taken when it holds a String.
                        RecordsMaskTableModel model = lbm.getFirstEntries(100);
                        if (model != null && model.getRowCount() > 0) {
                            List records = model.getRecords();
                            for (int i=0; i<records.size(); i++) {
                                 zalmerio.eye.data.Record rec = (zalmerio.eye.data.Record)records.get(i);
                                 if (!rec.isSpecialType(2)) {
                                     Object obj = rec.getFieldAt(model.getColumnCount()-1);
                                     if (obj != null && obj instanceof String) {
                                         eventsList.add((String)obj);
                                     }
                                 }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // Failures are logged with both the rewritten and the original pattern; the
                    // empty-list check below then makes the method return null.
                    log.error("Failed to processDetectionRequest for pat " + pat + " , " + req.getZalmerioPattern(), e);
                }
                if (eventsList.size() == 0) return null;
                events = (String[])eventsList.toArray(new String[eventsList.size()]);
            }
        }

        SinglePatternDetection singlePatDetect = new SinglePatternDetection();
        singlePatDetect.setBlockNamePattern(blockNamePattern);
        singlePatDetect.setBlockPairs(blockPairs);
        singlePatDetect.setInv(inv);
        ArrayList result = new ArrayList();
        PatternDetectionQuery query = new PatternDetectionQuery();
        query.setLines(events);

        if (req.isCheckForDate()) {
            HashMap nodes = new HashMap();
            for (int i=0; i<events.length; i++) {
                // Each whole line becomes the segment token of a fresh node, and convertDateTokens
                // fills in its options. Only the first date node found, in the order
                // getPatternNodesByType visits them, is counted.
                PatternNode node = new PatternNode();
                node.setSegmentToken(events[i]);
                singlePatDetect.convertDateTokens(query, node);
                PatternNode[] nodeArr = PatternDetectionHelper.getPatternNodesByType(node, "date");
                if (nodeArr != null && nodeArr.length > 0) {
                    PatternNode n = nodeArr[0];
                    String zalmerioPattern = n.getZalmerioPattern();
                    // Lines are grouped by the date node's pattern text. The first node seen is
                    // the group's representative, and later lines only raise its count.
                    DetectAdminInfo info = (DetectAdminInfo)nodes.get(zalmerioPattern);
                    if (info == null) {
                        info = new DetectAdminInfo();
                        info.node = n;
                        info.count = 1;
                        nodes.put(zalmerioPattern, info);
                    }
                    else {
                        info.count++;
                    }
                }
            }
            Collection col = nodes.values();
            DetectAdminInfo[] infoArr = (DetectAdminInfo[])col.toArray(new DetectAdminInfo[col.size()]);
            if (infoArr.length > 1) {
                // compareTo orders by descending count, so the most frequent date pattern comes
                // first in the response.
                Arrays.sort(infoArr);
            }
            for (int i=0; i<infoArr.length; i++) {
                DetectAdminInfo detectAdminInfo = infoArr[i];
                String zalmerioPattern = detectAdminInfo.node.getZalmerioPattern();
                // The value is cast because the node was selected by its "date" type; entries with
                // no pattern text or no value produce no response.
                PatternDateValue dateValue = (PatternDateValue)detectAdminInfo.node.getPatternValue();
                if (zalmerioPattern != null && dateValue != null) {
                    DetectionLogAdminResponse res = new DetectionLogAdminResponse();
                    res.setZalmerioPattern(zalmerioPattern);
                    res.setDateFormat(dateValue.getValue());
                    res.setLocale(dateValue.getLocaleId());
                    result.add(res);
                }
            }
        }

        return (DetectionLogAdminResponse[])result.toArray(new DetectionLogAdminResponse[result.size()]);
    }

    /**
     * Holds info for admin detection.
     */
    public static class DetectAdminInfo implements Comparable {
        /**
         * The first date node seen for one pattern text, with the number of lines that produced
         * that pattern.
         */
        public PatternNode node = null;
        public int count = 0;

        /**
         * Returns the sign of other.count minus count, so higher counts sort first. With counts 5
         * and 3, comparing the 5 against the 3 gives 3 - 5 = -2, so it returns -1 and the 5 comes
         * first.
         */
        public int compareTo(Object o) {
            DetectAdminInfo other = (DetectAdminInfo)o;
           int result = other.count - count;
           return result > 0 ? 1 : result < 0 ? -1 : 0;
        }

        /**
         * Equality depends only on the node, compared by identity and then by equals; count is
         * ignored.
         */
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (!(obj instanceof DetectAdminInfo)) return false;
            DetectAdminInfo other = (DetectAdminInfo)obj;
            if (other.node == this.node) return true;
            if (other.node == null || node == null) return false;
            return other.node.equals(node);
        }

        public int hashCode() {
            return toString().hashCode();
        }
    }
}
