/*
 * Keeps an ordered list of pattern builders, one per pattern line, plus a map from each builder's
 * id to its list position. update parses pattern strings into converter chains and hands them to
 * init, which rebuilds the builders and carries suggestion handlers and optional-field positions
 * over from the old builders by id. Methods that add, remove, duplicate or move builders must
 * shift the position map in step with the list, because lookups by id go through it. A second
 * group loads trial patterns into a log browser builder and reads the first 100 records to judge
 * which fields parse. It also decides whether a trailing {string:DUMMY} field can be dropped.
 */
package zalmerio.eye.admin.patterns;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.StringSimpleBuilder;
import zalmerio.eye.admin.builders.ZalmerioBuilderException;
import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.log.LogRecord;

public class PatternManager {
    static Logger log = Logger.getLogger(PatternManager.class);

    /**
     * Status codes returned by update, removePatternBuilder and duplicatePatternBuilder;
     * movePattern uses -1 and 0 instead.
     */
    final static int failed = 0;
    final static int suc = 1;

    /**
     * Null until a builder is first added or init runs, and init resets it to null before
     * rebuilding, so readers check for null rather than only for emptiness.
     */
    protected List patternBuilders = null;

    /**
     * Built by init from the parsed converter chains; later edits made through the builders leave
     * it as it was, unlike getPatternsAsString().
     */
    protected String mgrZalmerioPattern = "";

    /**
     * Positions are stored as decimal Strings, not Integers; every lookup and the increment and
     * decrement helpers parse them back.
     */
    protected HashMap patternIdToIndexs = new HashMap(); // mapping between id to indexes

    /**
     * Snapshotted from the current builders at the start of init, so a rebuilt builder with the
     * same id keeps its suggestion handler.
     */
    protected HashMap suggestedPatternIdToIndexs = new HashMap();  // mapping between id to handler

    /**
     * Each value is a HashSet of field positions as decimal Strings, e.g. "0" and "3", filled by
     * updateBlockPatternMap before init rebuilds the builders.
     */
    protected HashMap blockFieldsInPatternIdToIndexs = new HashMap(); // mapping between id to indexes of optional fields in pattern.




    public PatternManager() {

    }

    /**
     * Wraps the single pattern in a one-element array so both overloads share the same parse path.
     */
    public int update(String pattern) {
        String[] patternArray = new String[1];
        patternArray[0] = pattern;
        return update(patternArray);
    }

    /**
     * Parses each string with DefaultZalmerioParser into a converter chain and passes all chains
     * to init together. A parse exception or an empty head is caught and logged before init runs,
     * so the existing builders stay as they were.
     */
    public int update(String[] patterns) {
        if (patterns == null || patterns.length == 0) {
            return failed;
        }
        try {
            ZalmerioConverter[] heads = new ZalmerioConverter[patterns.length];
            for (int i = 0; i < heads.length; i++) {
                if (heads[i] == null) {
                    DefaultZalmerioParser parser = new DefaultZalmerioParser(patterns[i]);
                    parser.parse();
                    heads[i] = parser.getHead();
                    // A parser that yields no head produced no converters; throwing here abandons
                    // the whole batch rather than passing a partial set to init.
                    if (heads[i] == null) {
                        throw new ZalmerioBuilderException("Invalid pattern - " + patterns[i]);
                    }
                }
            }
            init(heads);
            return suc;
        } catch (Exception e) {
            log.error("Failed to parse pattern!.", e);
        }
        return suc;
    }


    /**
     * Rebuilds every builder from the given converter chains; null chains are skipped, and a null
     * or empty array leaves all state untouched.
     */
    public void init(ZalmerioConverter[] headsConverter) {
        if (headsConverter == null || headsConverter.length == 0) {
            return;
        }

        // Must run before patternBuilders is reset below, because both helpers read the old
        // builders to capture handlers and optional-field positions by id.
        updateSuggestedPatternMap();
        updateBlockPatternMap();

        patternBuilders = null;
        mgrZalmerioPattern = "";
        // Counts only non-null heads, so the stored positions stay dense even when the loop skips
        // an entry.
        int builderIdIndx = 0;
        for (int i = 0; i < headsConverter.length; i++) {
            if (headsConverter[i] == null) {
                continue;
            }

            String patternBuilderId = "";
            // Reuses the id currently mapped to position i so handler and optional-field data
            // carry over; otherwise a new id is made, e.g. "ID_1002" for a clock of 1000 ms and i
            // = 2, where adding i keeps ids in one call distinct.
            patternBuilderId = (getPatternIdByIndex(String.valueOf(i)) != null && getPatternIdByIndex(String.valueOf(i)).length() > 0) ? getPatternIdByIndex(String.valueOf(i)) : "ID_" + String.valueOf(System.currentTimeMillis() + i);

            // Ids with no snapshotted handler, such as freshly generated ones, get a new handler.
            PatternSuggestionHandler suggHandler = (suggestedPatternIdToIndexs != null && suggestedPatternIdToIndexs.containsKey(patternBuilderId)) ? (PatternSuggestionHandler) suggestedPatternIdToIndexs.get(patternBuilderId) : new PatternSuggestionHandler();

            HashSet blockFiledsIndexs = (blockFieldsInPatternIdToIndexs != null && blockFieldsInPatternIdToIndexs.containsKey(patternBuilderId)) ? (HashSet) blockFieldsInPatternIdToIndexs.get(patternBuilderId) : new HashSet();
            PatternBuilder patternBuilder = new PatternBuilder(patternBuilderId, suggHandler, blockFiledsIndexs);

            // A reused id has its old entry overwritten with the new position.
            patternIdToIndexs.put(patternBuilder.getId(), String.valueOf(builderIdIndx));
            builderIdIndx++;
            // The separator depends on i, not on how many builders were added. mgrZalmerioPattern
            // then holds one line per pattern, which getMgrZalmerioPattern(int) splits on "\n".
            if (i > 0) {
                mgrZalmerioPattern += "\n";
            }
            // Appends this chain's pattern text after any separator added above.
            initMgrZalmerioPattern(headsConverter[i]);

            patternBuilder.init(headsConverter[i]);
            if (patternBuilders == null) {
                patternBuilders = new LinkedList();
            }
            patternBuilders.add(patternBuilder);
        }
    }


    /**
     * Rebuilds the text from the current builders, so it reflects edits made since init.
     */
    public String getPatternsAsString() {
        if (patternBuilders == null) {
            return "";
        }
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < patternBuilders.size(); i++) {
            PatternBuilder patternBuilder = (PatternBuilder) patternBuilders.get(i);
            if (patternBuilder == null) {
                continue;
            }
            result.append(patternBuilder.getPatternAsString());
            if (i < patternBuilders.size() - 1) {
                result.append("\n");
            }

        }
        return result.toString();
    }

    /**
     * Returns null for an out-of-range index but "" for a null builder at a valid index, letting
     * callers tell the two cases apart.
     */
    public String getPatternsAsString(int indx) {
        if (patternBuilders == null || indx > patternBuilders.size() - 1 || indx < 0) {
            return null;
        }
        String result = "";
        PatternBuilder patternBuilder = (PatternBuilder) patternBuilders.get(indx);
        if (patternBuilder != null) {
            result = patternBuilder.getPatternAsString();
        }
        return result;
    }

    /**
     * Same newline joining as getPatternsAsString(), but over a caller-supplied list of builders.
     */
    public String getPatternsAsString(List patternBuildersList) {
        if (patternBuildersList == null || patternBuildersList.isEmpty()) {
            return "";
        }
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < patternBuildersList.size(); i++) {
            PatternBuilder patternBuilder = (PatternBuilder) patternBuildersList.get(i);
            if (patternBuilder == null) {
                continue;
            }
            result.append(patternBuilder.getPatternAsString());
            if (i < patternBuildersList.size() - 1) {
                result.append("\n");
            }
        }
        return result.toString();
    }

    /**
     * Concatenates field pattern text with no separator, since fields of one pattern form a single
     * line; isPatternParesd builds its trial patterns this way.
     */
    public String getPatternsAsStringFromFieldsList(List fieldsBuildersList) {
        if (fieldsBuildersList == null || fieldsBuildersList.isEmpty()) {
            return "";
        }
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < fieldsBuildersList.size(); i++) {
            FieldBuilder fieldBuilder = (FieldBuilder) fieldsBuildersList.get(i);
            if (fieldBuilder != null) {
                String temp = fieldBuilder.getZalmerioPattern();
                result.append(temp);
            }
        }
        return result.toString();
    }


    /**
     * Joined with <br> instead of a newline for HTML display.
     */
    public String getPatternsAsHTML() {
        if (patternBuilders == null) {
            return "";
        }
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < patternBuilders.size(); i++) {
            PatternBuilder patternBuilder = (PatternBuilder) patternBuilders.get(i);
            if (patternBuilder == null) {
                continue;
            }
            result.append(patternBuilder.getPatternAsString());
            if (i < patternBuilders.size() - 1) {
                result.append("<br>");
            }
        }
        return result.toString();
    }

    /**
     * Appends at the end without touching patternIdToIndexs, so the caller must register the id
     * for the builder to be found by id.
     */
    public void addPatternBuilder(PatternBuilder pattern) {
        if (patternBuilders == null) {
            patternBuilders = new LinkedList();
        }
        patternBuilders.add(pattern);
    }

    /**
     * Positions after the removed one are shifted down before removal, while the id still maps to
     * its old position, since decrementIndexsInMapFromId looks that position up by id. E.g. ids A,
     * B, C at 0, 1, 2: removing B leaves A at 0 and C at 1.
     */
    public int removePatternBuilder(String builderId) {
        if (patternBuilders == null) {
            return failed;
        }

        int indx = getPatternIndexById(builderId);

        if (indx < 0 || indx >= patternBuilders.size()) {
            return failed;
        }

        decrementIndexsInMapFromId(builderId);
        patternBuilders.remove(indx);
        patternIdToIndexs.remove(builderId);

        return suc;
    }

    /**
     * Passes the original's field builder list to a new builder and inserts it at the front; every
     * existing position is shifted up by one first so the new id can take position 0.
     */
    public int duplicatePatternBuilder(String builderId) {
        if (patternBuilders == null) {
            return failed;
        }

        int indx = getPatternIndexById(builderId);

        PatternBuilder patternToDup = (PatternBuilder) patternBuilders.get(indx);

        if (patternToDup == null) {
            return failed;
        }

        PatternBuilder newPattern = new PatternBuilder();
        newPattern.setFieldBuilders(patternToDup.getFieldBuilders());
        if (newPattern == null) {
            return failed;
        }
        incrementIndexsInMap();

        addNewPattern(newPattern);
        patternIdToIndexs.put(newPattern.getId(), "0");
        return suc;
    }

    /**
     * Swaps the builder with its left or right neighbour; any direction other than "MOVE_LEFT"
     * moves right. Returns -1 for an out-of-range move or any exception, and 0 on success.
     */
    public int movePattern(String builderId, String direction) {
        try {
            if (patternBuilders == null) {
                return -1;
            }
            boolean isMoveLeft = direction != null && direction.equals("MOVE_LEFT");
            PatternBuilder patternBuilder;
            int indx = getPatternIndexById(builderId);
            // E.g. moving right from 1 in a list of 3 gives 2, which is accepted; moving left from
            // 0 gives -1, which is rejected below.
            int newIndexForActive = isMoveLeft ? indx - 1 : indx + 1;
            if (newIndexForActive < 0 || newIndexForActive >= patternBuilders.size()) {
                return -1;
            }
            int newIndexForOld = indx;
            // The neighbour's id must be read now, because the lookup is by position and the map
            // is changed below.
            String builderIdToReplace = isMoveLeft ? getPatternIdByIndex(String.valueOf(indx - 1)) : getPatternIdByIndex(String.valueOf(indx + 1));


            patternBuilder = (PatternBuilder) patternBuilders.get(indx);
            // After removal the list is one shorter, so on a right move newIndexForActive can
            // equal the size, which the append branch handles.
            patternBuilders.remove(indx);
            if (isMoveLeft) {
                patternBuilders.add(newIndexForActive, patternBuilder);
            } else {
                if (newIndexForActive >= patternBuilders.size()) {
                    patternBuilders.add(patternBuilder);
                } else {
                    patternBuilders.add(newIndexForActive, patternBuilder);
                }

            }

            // Only the two adjacent builders trade places, so every other map entry stays correct.
            patternIdToIndexs.put(builderId, String.valueOf(newIndexForActive));
            patternIdToIndexs.put(builderIdToReplace, String.valueOf(newIndexForOld));


        } catch (Exception e) {
            return -1;
        }

        return 0;
    }

    /**
     * Asks each non-null builder to refresh its own pattern.
     */
    public void updatePattern() {
        if (patternBuilders == null || patternBuilders.size() == 0) {
            return;
        }
        for (int i = 0; i < patternBuilders.size(); i++) {
            PatternBuilder patternBuilder = (PatternBuilder) patternBuilders.get(i);
            if (patternBuilder != null) {
                patternBuilder.updatePattern();
            }
        }
    }

    /**
     * Returns the live list itself, so a caller's changes bypass patternIdToIndexs.
     */
    public List getPatternBuilders() {
        return patternBuilders;
    }

    public PatternBuilder getPatternBuilder(int indx) {
        if (patternBuilders == null || (patternBuilders != null && patternBuilders.size() <= indx) ||
                indx < 0) {
            return null;
        }
        return (PatternBuilder) patternBuilders.get(indx);
    }

    /**
     * Returns the builder's own field list as given by getFieldBuilders, or null for a bad index
     * or a null builder.
     */
    public List getFiledBuildersByPatternIndx(int indx) {
        if (patternBuilders == null || (patternBuilders != null && patternBuilders.size() <= indx) ||
                indx < 0) {
            return null;
        }
        PatternBuilder builder = (PatternBuilder) patternBuilders.get(indx);
        if (builder != null) {
            return builder.getFieldBuilders();
        }
        return null;
    }


    /**
     * Patterns act as rows and fields as columns, e.g. (1, 0) is the first field of the second
     * pattern; null when either index is out of range.
     */
    public FieldBuilder getFieldBuilder(int row, int col) {
        List list = getFiledBuildersByPatternIndx(row);
        if (list == null || (list != null && list.size() <= col) || col < 0 || row < 0) {
            return null;
        }
        return (FieldBuilder) list.get(col);

    }


    /**
     * Inserts at the front; callers that track ids call incrementIndexsInMap before this and map
     * the new id to "0" after it.
     */
    public void addNewPattern(PatternBuilder pattern) {
        if (patternBuilders == null) {
            patternBuilders = new LinkedList();
        }
        patternBuilders.add(0, pattern);
    }


    /**
     * Creates a pattern holding a single {string:DUMMY} string field and puts it first. Positions
     * must be incremented before the new id is mapped to "0", or the new id would be shifted to 1
     * as well.
     */
    public void addNewPattern() {
        FieldBuilder field = PatternAdminHelper.getFieldBuilderByType("string");
        field.setZalmerioPattern("{string:DUMMY}");
        PatternBuilder pattern = new PatternBuilder();
        pattern.addFieldBuilder(field);
        incrementIndexsInMap();


        addNewPattern(pattern);

        patternIdToIndexs.put(pattern.getId(), "0");
    }


    /**
     * Returns -1 when the map is empty, when the id is unknown (Integer.parseInt(null) throws), or
     * when the stored text is not a number.
     */
    public int getPatternIndexById(String id) {
        if (patternIdToIndexs == null || patternIdToIndexs.isEmpty()) {
            return -1;
        }
        String indexStr = (String) patternIdToIndexs.get(id);
        try {
            return Integer.parseInt(indexStr);
        } catch (Exception e) {
            return -1;
        }
    }


    /**
     * Linear search for the id whose stored position equals index; the first match in HashMap
     * iteration order wins, and "" rather than null means none was found.
     */
    public String getPatternIdByIndex(String index) {
        if (patternIdToIndexs == null || patternIdToIndexs.isEmpty()) {
            return "";
        }
        Set set = patternIdToIndexs.keySet();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            String id = (String) it.next();
            String _index = (String) patternIdToIndexs.get(id);
            if (_index != null && _index.equals(index)) {
                return id;
            }
        }
        return "";
    }


    /**
     * Adds one to every stored position to make room at 0; unparsable values count as 0 and become
     * 1. Calling put for keys already present is not a structural change, so the keySet iterator
     * stays valid.
     */
    protected void incrementIndexsInMap() {
        if (patternIdToIndexs == null || patternIdToIndexs.isEmpty()) {
            return;
        }

        Set set = patternIdToIndexs.keySet();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            int indx = 0;
            String id = (String) it.next();
            String indxStr = (String) patternIdToIndexs.get(id);
            try {
                indx = Integer.parseInt(indxStr);
            } catch (Exception e) {
                indx = 0;
            }
            ++indx;
            patternIdToIndexs.put(id, String.valueOf(indx));

        }
    }

    /**
     * Positions greater than _id's own drop by one and the rest keep their value, so _id itself
     * keeps its position until the caller removes it. An unknown _id gives -1 here, so every
     * non-negative position is decremented.
     */
    protected void decrementIndexsInMapFromId(String _id) {
        if (patternIdToIndexs == null || patternIdToIndexs.isEmpty()) {
            return;
        }
        int indexToRemove = getPatternIndexById(_id);
        Set set = patternIdToIndexs.keySet();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            int indx = 0;
            String id = (String) it.next();
            String indxStr = (String) patternIdToIndexs.get(id);
            try {
                indx = Integer.parseInt(indxStr);
            } catch (Exception e) {
                indx = 0;
            }
            if (indx > indexToRemove) {
                indx--;
            }
            patternIdToIndexs.put(id, String.valueOf(indx));

        }
    }


    // Test error field in pattern

    public int getErrorFieldIndex(SimpleLogBrowserBuilder builder, int patternIndex) {
        // Finds the longest run of leading fields that still parses some of the log: fields are
        // dropped from the end one at a time and each prefix is tried with isPatternParesd. The
        // result is that prefix length, or -1 if none parses; e.g. for fields F0 to F3 where only
        // F0 and F1 parse, lengths 4, 3 and 2 are tried and 2 is returned.
        List originalFiledBuildersList = getFiledBuildersByPatternIndx(patternIndex);
        int result = -1;

        if (originalFiledBuildersList == null || originalFiledBuildersList.isEmpty()) {
            return result;
        }
        // Saved so the builder can be restored after the trials, which overwrite its record
        // pattern.
        String originalPattern = getPatternsAsString(patternIndex);


        List patternToCheckList = new LinkedList();
        patternToCheckList = PatternAdminHelper.copyList(originalFiledBuildersList);

        boolean isParsed = false;
        while (patternToCheckList.size() > 0 && !isParsed) {
            isParsed = isPatternParesd(builder, patternToCheckList);
            if (isParsed) {
                result = patternToCheckList.size();
                // Ends the loop, because isParsed is now true.
                continue;
            }
            patternToCheckList = patternToCheckList.subList(0, patternToCheckList.size() - 1);
        }
        // Restores the original pattern whether or not any prefix parsed; a failure here is only
        // printed.
        builder.setRecordPattern(originalPattern);
        try {
            builder.updateBuilder();
        } catch (ZalmerioBuilderException e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Appends a {string:DUMMY} field so any text after the prefix is absorbed, reloads the
     * builder, and treats the prefix as parsing if at least one of the first 100 records is not of
     * a special type. Any exception, including one from a bad pattern, counts as not parsed.
     */
    private boolean isPatternParesd(SimpleLogBrowserBuilder builder, List patternToCheck) {
        String pattern = getPatternsAsStringFromFieldsList(patternToCheck);
        pattern += "{string:DUMMY}";

        LogBrowsingManager lbm = null;
        RecordsMaskTableModel model = null;
        LogRecord record = null;
        List recResults = null;
        try {
            builder.setRecordPattern(pattern);
            builder.updateBuilder();
            lbm = builder.getLogBrowserManager();
            model = lbm.getFirstEntries(100);
            recResults = model.getRecords();
            if (recResults == null || recResults.isEmpty()) {
                return false;
            }
            // records of special types 2 and 4 count as unparsed
            for (int i = 0; i < recResults.size(); i++) {
                record = (LogRecord) recResults.get(i);
                if (!record.isSpecialType(2) && !record.isSpecialType(Record.MESSAGE_SPECIAL_TYPE)) {
                    return true;
                }
            }


        } catch (Exception e) {
            log.error("Failed to update builder using xpoPattern - " + patternToCheck + ". ", e);
            return false;
        }

        return false;
    }


    /**
     * Inserts fieldBuilder at indx, then keeps a trailing DUMMY string field in step with it. The
     * last element is read before insertion, so fieldsList must not be empty; with op "INSER"
     * nothing else is done.
     */
    public void addFieldToPattern(List fieldsList, int indx, FieldBuilder fieldBuilder, String op) {
        FieldBuilder lastBuilder = (FieldBuilder) fieldsList.get(fieldsList.size() - 1);
        boolean lastIsDummy = (lastBuilder != null && lastBuilder.getName().equals("DUMMY"));
        fieldsList.add(indx, fieldBuilder);

        if (op.equals("INSER")) {
            return;
        }


        // A trailing DUMMY stays after these five field kinds and is removed after any other kind;
        // where there was none, one is appended only for these five kinds.
        if (lastIsDummy) {
            if ((fieldBuilder instanceof DateFieldBuilder) ||
                    (fieldBuilder instanceof EOLFieldBuilder) ||
                    (fieldBuilder instanceof LiteralFieldBuilder) ||
                    (fieldBuilder instanceof IPFieldBuilder) ||
                    (fieldBuilder instanceof TermFieldBuilder))      // do not remove dummy
            {
                return;
            } else // remove the dummy field builder
            {
                fieldsList.remove(fieldsList.size() - 1);
            }
        } else {

            if ((fieldBuilder instanceof DateFieldBuilder) ||
                    (fieldBuilder instanceof EOLFieldBuilder) ||
                    (fieldBuilder instanceof LiteralFieldBuilder) ||
                    (fieldBuilder instanceof IPFieldBuilder) ||
                    (fieldBuilder instanceof TermFieldBuilder))      // we add a dummy
            {
                FieldBuilder dummy = PatternAdminHelper.getFieldBuilderByType("string");
                dummy.setZalmerioPattern("{string:DUMMY}");
                fieldsList.add(dummy);
            }
        }
    }


    /**
     * For each pattern containing DUMMY, loads it into strBuilder and checks the first 100
     * records; if no parsed record has text in its last column, the DUMMY field is stripped from
     * that line. Patterns without DUMMY are copied unchanged, and at the end all lines are joined
     * by newlines and set on strBuilder.
     */
    public void updateDummyFieldInPattern(StringSimpleBuilder strBuilder) {
        if (strBuilder == null || patternBuilders == null) {
            return;
        }
        String updatedPattern = "";
        int patternsCntr = 0;
        for (Iterator iter = patternBuilders.iterator(); iter.hasNext();) {
            // The counter is 1 for the first pattern, so a newline goes before each later pattern
            // only.
            patternsCntr++;
            PatternBuilder patternBuilder = (PatternBuilder) iter.next();
            String pattern = patternBuilder.getPatternAsString();
            if (patternBuilder == null || (pattern.indexOf("DUMMY") < 0)) {
                if (patternsCntr > 1) {
                    updatedPattern += "\n";
                }
                updatedPattern += patternBuilder.getPatternAsString();
                continue;
            }
            if (patternsCntr > 1) {
                updatedPattern += "\n";
            }
            strBuilder.setRecordPattern(pattern);
            LogBrowsingManager lbm = null;

            try {
                strBuilder.updateBuilder();
                lbm = strBuilder.getLogBrowserManager();
                List recResults = null;
                boolean dummyHasValue = false;

                LogRecord record = null;
                RecordsMaskTableModel model = null;

                int unparsedRowCntr = 0;

                model = lbm.getFirstEntries(100);
                recResults = model.getRecords();
                if (recResults == null || recResults.isEmpty()) {
                    continue;
                }

                for (int i = 0; i < recResults.size(); i++) {
                    record = (LogRecord) recResults.get(i);

                    if (!record.isSpecialType(2) && !record.isSpecialType(Record.MESSAGE_SPECIAL_TYPE)) {

                        // The record's last column is read as the DUMMY field's value.
                        String dummyFieldValue = (String) model.getRealValueAt(i, record.getSize() - 1);
                        if (dummyFieldValue != null && dummyFieldValue.length() > 0) {
                            dummyHasValue = true;
                        }

                    } else {
                        ++unparsedRowCntr;
                    }
                }

                if (!dummyHasValue) {
                    // replaceAll takes a regular expression, so the braces are escaped.
                    String patternWithOutDummy = pattern.replaceAll("\\{string:DUMMY\\}", "");
                    updatedPattern += patternWithOutDummy;

                    strBuilder.setRecordPattern(patternWithOutDummy);
                    strBuilder.updateBuilder();

                    // Reloads without DUMMY and compares unparsed counts; equal counts mean
                    // removing DUMMY changed nothing about which records parse.
                    int numOfUnparsedRec = getNumOfUnparsedRec(strBuilder.getLogBrowserManager());

                    if (numOfUnparsedRec == unparsedRowCntr) {
                        List list = patternBuilder.getFieldBuilders();
                        // Keeps all but the last two field builders as a subList view, e.g. a list
                        // of 5 keeps its first 3.
                        List listWithOut = list.subList(0, list.size() - 2);
                        patternBuilder.setFieldBuilders(listWithOut);
                    }

                } else {
                    updatedPattern += pattern;
                }
            } catch (Exception e) {
                log.error("Could not update dummy field in pattern.", e);
            } finally {
                // The finally block disposes each pattern's manager, including when continue skips
                // the rest of the body.
                if (lbm != null) {
                    lbm.dispose();
                }
            }
        }


        try {
            // One final reload so strBuilder ends up holding the combined text of every pattern.
            strBuilder.setRecordPattern(updatedPattern);
            strBuilder.updateBuilder();
        } catch (Exception e) {
            log.error("Could not update pattern.", e);
        }

    }// end updateDummyFieldInPattern


    /**
     * Counts special-type records among the first 100 entries of lbm; -1 only when lbm is null, 0
     * when no records come back.
     */
    private int getNumOfUnparsedRec(LogBrowsingManager lbm) {
        int result = -1;
        if (lbm == null) {
            return result;
        }
        List recResults = null;

        LogRecord record = null;
        RecordsMaskTableModel model = null;

        int unparsedRowCntr = 0;

        model = lbm.getFirstEntries(100);
        recResults = model.getRecords();
        if (recResults == null || recResults.isEmpty()) {
            return unparsedRowCntr;
        }

        for (int i = 0; i < recResults.size(); i++) {
            record = (LogRecord) recResults.get(i);
            if (record.isSpecialType(2) || record.isSpecialType(Record.MESSAGE_SPECIAL_TYPE)) {
                ++unparsedRowCntr;
            }
        }
        return unparsedRowCntr;

    }

    /**
     * Snapshots each builder's suggestion handler by id; with no builders the previous map is
     * kept, so one set through the setter reaches init.
     */
    private void updateSuggestedPatternMap() {

        if (patternBuilders == null || patternBuilders.isEmpty()) {
            return;
        }
        suggestedPatternIdToIndexs = new HashMap();
        for (Iterator iter = patternBuilders.iterator(); iter.hasNext();) {
            PatternBuilder patternBuilder = (PatternBuilder) iter.next();
            if (patternBuilder == null) {
                continue;
            }
            suggestedPatternIdToIndexs.put(patternBuilder.getId(), patternBuilder.getPattSuggestionHandler());
        }

    }


    /**
     * Collects the positions of optional fields per builder as decimal Strings, e.g. optional
     * fields at 1 and 3 give {"1", "3"}; null fields are skipped but still occupy their position.
     */
    private void updateBlockPatternMap() {

        if (patternBuilders == null || patternBuilders.isEmpty()) {
            return;
        }
        blockFieldsInPatternIdToIndexs = new HashMap();
        for (Iterator iter = patternBuilders.iterator(); iter.hasNext();) {
            PatternBuilder patternBuilder = (PatternBuilder) iter.next();
            if (patternBuilder == null) {
                continue;
            }
            List fieldBuilderList = patternBuilder.getFieldBuilders();
            HashSet blockIndexs = new HashSet();
            for (int i = 0; fieldBuilderList != null && i < fieldBuilderList.size(); i++) {
                FieldBuilder fieldBuilder = (FieldBuilder) fieldBuilderList.get(i);
                if (fieldBuilder == null) {
                    continue;
                }
                if (fieldBuilder.isOptional()) {
                    blockIndexs.add(String.valueOf(i));
                }
            }
            blockFieldsInPatternIdToIndexs.put(patternBuilder.getId(), blockIndexs);
        }

    }


    // get , set methods

    public HashMap getSuggestedPatternIdToIndexs() {
        return suggestedPatternIdToIndexs;
    }

    /**
     * init reads this map only when no builders exist, since otherwise updateSuggestedPatternMap
     * rebuilds it from the builders first.
     */
    public void setSuggestedPatternIdToIndexs(HashMap suggestedPatternIdToIndexs) {
        this.suggestedPatternIdToIndexs = suggestedPatternIdToIndexs;
    }


    /**
     * Splits the text saved by init into lines; a negative or out-of-range index returns the whole
     * text rather than null. E.g. "a\nb" with index 1 gives "b", and with index 5 gives "a\nb".
     */
    public String getMgrZalmerioPattern(int index) {
        if (mgrZalmerioPattern == null) {
            return "";
        }
        String[] mgrZalmerioPatternArr = mgrZalmerioPattern.split("\n");
        if (mgrZalmerioPatternArr == null || mgrZalmerioPatternArr.length <= index || index <= -1) {
            return mgrZalmerioPattern;
        }
        return mgrZalmerioPatternArr[index];
    }

    public String getMgrZalmerioPattern() {
        return mgrZalmerioPattern;
    }

    public void setMgrZalmerioPattern(String mgrZalmerioPattern) {
        this.mgrZalmerioPattern = mgrZalmerioPattern;
    }

    /**
     * Walks the chain through getNext and appends each converter's pattern text in order, so the
     * current line becomes the chain's patterns concatenated.
     */
    private void initMgrZalmerioPattern(ZalmerioConverter head) {
        if (head == null) {
            return;
        }
        ZalmerioConverter converter = head;
        while (head != null) {
            converter = head;
            if (converter != null) {
                mgrZalmerioPattern += converter.getZalmerioPattern();
            }
            head = converter.getNext();
        }

    }

    public HashMap getBlockFieldsInPatternIdToIndexs() {
        return blockFieldsInPatternIdToIndexs;
    }

    /**
     * As with the suggestion map, init keeps this map only when no builders exist; otherwise
     * updateBlockPatternMap rebuilds it.
     */
    public void setBlockFieldsInPatternIdToIndexs(HashMap blockFieldsInPatternIdToIndexs) {
        this.blockFieldsInPatternIdToIndexs = blockFieldsInPatternIdToIndexs;
    }


}
