package zalmerio.eye.data.util.transformers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.log.LogDataSourceHeader;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.DataPatternTransformerQuery;
import zalmerio.eye.util.XMLUtil;

/**
 * The <code>RegExpDataTransformer</code> replaces one of the
 * <code>DataSource</code> columns with the text matched by a group of the
 * regular expression in the column itself or in a reference column (if it is
 * provided by <code>refIndex</code>).
 * <p>
 * If the regular expression starts with ".*", the last non-empty match is
 * used; if it ends with ".*", the first match is used; otherwise all matches
 * are joined by newlines (or collected into a list in multi line mode). The
 * token "[XPLG_PARAM(expr)]" is substituted with the group "(expr)", a plain
 * "[XPLG_PARAM]" with "(.*)", and that group is the one extracted.
 * </p>
 */
public class RegExpDataTransformer extends DataPatternTransformer implements StoreDataTransformer {
    /**
     * constant
     */
    public static final String COL_INDEX_ATT = "colIndex";
    /**
     * constant
     */
    public static final String REF_INDEX_ATT = "refIndex";
    /**
     * constant
     */
    public static final String REG_EXP_ATT = "regexp";
    /**
     * constant
     */
    public static final String USE_MULTI_LINE_ATT = "useMultiLine";
    /**
     * constant
     */
    public static final String STORE_DATA_ATT = "storeData";
    /**
     * which of the matches is used: all, the first or the last
     */
    protected static enum GroupPlaceType {
        ALL, START, END
    }
    /**
     * regular expression
     */
    protected String regexp = "";
    /**
     * column index to transform, -1 if none
     */
    protected int colIndex;
    /**
     * index of the column with reference data (optional, i.e. if not defined
     * then column referenced by colIndex uses)
     */
    protected int refIndex = -1;
    /**
     * specifies if matched values should not be concatenated but placed in the
     * column as a list
     */
    protected boolean useMultiLine = false;
    /**
     * regular expression pattern
     */
    protected Pattern p;
    /**
     * number of regular expression group to substitute
     */
    protected int groupNumber = 1;
    /**
     * determines which of the matches is used
     */
    protected GroupPlaceType groupPlaceType = GroupPlaceType.ALL;
    /**
     * flag that enables storing the column value
     */
    protected boolean storeData = false;
    /**
     * value that stores flag from XML configuration
     */
    protected String storeDataStr = "";

    /**
     * constructor
     */
    public RegExpDataTransformer() {
        this(null, -1, -1);
    }

    /**
     * constructor
     * 
     * @param regexp
     *            regular expression
     * @param colIndex
     *            column index to transform
     * @param refIndex
     *            index of the column with reference data
     */
    public RegExpDataTransformer(String regexp, int colIndex, int refIndex) {
        super();
        this.colIndex = colIndex;
        this.refIndex = refIndex;
        setRegexp(regexp == null ? "" : regexp);
    }

    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        setColIndex(XMLUtil.getAttribute(elem, COL_INDEX_ATT, -1));
        setRefIndex(XMLUtil.getAttribute(elem, REF_INDEX_ATT, -1));
        setRegexp(XMLUtil.getAttribute(elem, REG_EXP_ATT, ""));
        setUseMultiLine(XMLUtil.getAttribute(elem, USE_MULTI_LINE_ATT, false));
        storeDataStr = XMLUtil.getAttribute(elem, STORE_DATA_ATT, (String) null);
        if (storeDataStr != null && storeDataStr.length() > 0) {
            storeData = storeDataStr.equals("true");
        }
    }

    @Override
    public Element getConfiguration(Document doc) {
        Element e = super.getConfiguration(doc);
        e.setAttribute(COL_INDEX_ATT, String.valueOf(getColIndex()));
        e.setAttribute(REF_INDEX_ATT, String.valueOf(getRefIndex()));
        e.setAttribute(REG_EXP_ATT, getRegexp());
        e.setAttribute(USE_MULTI_LINE_ATT, String.valueOf(isUseMultiLine()));
        if (storeDataStr != null) {
            e.setAttribute(STORE_DATA_ATT, storeDataStr);
        }
        return e;
    }

    public static final Map<String, Long> map = new HashMap<String, Long>();

    boolean shouldStoreData() {
        return storeData && !this.useMultiLine;
    }

    @Override public Object[] transformDataPattern(Object[] data) {
        return transformDataPattern(data, null, null);
    }

    @Override public Object[] transformDataPattern(Object[] data, LogDataSourceHeader header, DataPatternTransformerQuery query) {
        if (this.p == null || data == null || this.colIndex < 0) {
            if (data != null && this.colIndex >= 0 && data.length > this.colIndex) {
                data[this.colIndex] = "";
            }
            return data;
        }
        Object result = this.shouldStoreData() && query != null ? query.getDataTransformerValue(colIndex) : null;
        if (result != null) {
            data[colIndex] = result;
            return data;
        }
        Object key = data[this.refIndex == -1 ? this.colIndex : this.refIndex];
        if (key == null) {
            return data;
        }
        String value = ""; //$NON-NLS-1$
        List list = this.isUseMultiLine() ? new ArrayList() : null;
        Matcher m = this.p.matcher(key.toString());
        while (groupNumber > 0 && m.find()) {
            String val = m.group(this.groupNumber) == null ? "" : m.group(this.groupNumber);
            if (value.length() == 0) {
                value = val;
                if (this.isUseMultiLine()) {
                    list.add(val);
                }
            } else if (val.length() > 0) {
                if (this.groupPlaceType == GroupPlaceType.START) {
                    break;
                } else if (this.groupPlaceType == GroupPlaceType.END) {
                    value = val;
                    if (this.isUseMultiLine()) {
                        list.clear();
                        list.add(val);
                    }
                } else if (this.isUseMultiLine()) {
                    list.add(val);
                } else {
                    value += "\n" + val; //$NON-NLS-1$
                }
            }
        }
        if (value != null) {
            if (this.isUseMultiLine() && list.size() > 1) {
                data[this.colIndex] = list;
                return data;
            } else {
                data[this.colIndex] = value;
            }
        }
        return data;
    }

    /**
     * Counts the opening parentheses in the regular expression, i.e. the
     * number of groups it opens
     * 
     * @param re
     *            regular expression to parse
     * @return number of found groups
     */
    protected int getNumberOfGroups(String re) {
        Pattern pattern = Pattern.compile("\\(");
        Matcher m = pattern.matcher(re);
        int occurrences = 0, start = 0;
        while (m.find(start)) {
            occurrences++;
            start = m.end();
        }
        return occurrences;
    }

    /**
     * Extracts pattern for regexp and returns pattern language term which is
     * used as universal wildcard symbols sequence
     * 
     * @param re
     *            regular expression to parse
     * @return wildcard sequence
     */
    protected String findWildcardString(String re) {
        Pattern pattern = Pattern.compile("\\[XPLG_PARAM\\((.*)\\)\\]");
        Matcher m = pattern.matcher(re);
        if (m.find()) {
            return m.group(1);
        } else {
            return ".*";
        }
    }

    @Override public int getExtraColumns() {
        int result = this.refIndex != -1 && this.refIndex != this.colIndex ? 1 : 0;
        return result;
    }

    /**
     * 
     * @return What column index is transformed
     */
    public int getColIndex() {
        return this.colIndex;
    }

    /**
     * Sets column index to transform
     * 
     * @param colIndex
     *            What column index is transformed
     */
    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    /**
     * 
     * @return reference index of the column with source text to match
     */
    public int getRefIndex() {
        return this.refIndex;
    }

    /**
     * Sets reference column index from which message is parsed
     * 
     * @param refIndex
     *            reference index of the column with source text to match
     */
    public void setRefIndex(int refIndex) {
        this.refIndex = refIndex;
    }

    /**
     * 
     * @return regular expression to use for transform
     */
    public String getRegexp() {
        return this.regexp;
    }

    /**
     * Sets new regular expression
     * 
     * @param regexp
     *            regular expression to use for transform
     */
    public void setRegexp(String regexp) {
        this.regexp = regexp;
        if (regexp != null && regexp.length() > 0) {
            if (this.groupNumber > 0 && !regexp.matches(".*\\(.*\\).*")) {
                regexp = "("
                        + regexp
                        + ")";
            }
            String re = regexp.replaceAll("(([\\\\\\+\\-\\!\\{\\}\\[\\]\\^\\\"\\~\\:])|(\\&\\&)|(\\|\\|))" + "]", "\\\\$0");
            String startRegExp = "";
            int index = re.indexOf("[XPLG_PARAM");
            if (index != -1) {
                startRegExp = re.substring(0, index);
                this.groupNumber = this.getNumberOfGroups(startRegExp) + 1;
            }
            if (this.groupNumber > 0 && re.length() > 2) {
                this.groupPlaceType = GroupPlaceType.ALL;
                if (re.startsWith(".*")) {
                    this.groupPlaceType = GroupPlaceType.END;
                    re = re.substring(2);
                    if (re.length() > 2 && re.endsWith(".*")) {
                        re = re.substring(0, re.length() - 2);
                    }
                } else if (re.endsWith(".*")) {
                    this.groupPlaceType = GroupPlaceType.START;
                    re = re.substring(0, re.length() - 2);
                }
            }
            String wildcardString = "(" + Matcher.quoteReplacement(this.findWildcardString(re)) + ")";
            re = re.replaceAll("\\[XPLG_PARAM(\\((.*)\\))?\\]", wildcardString);
            this.p = Pattern.compile(re, Pattern.DOTALL);
        } else {
            this.p = null;
        }
    }

    /**
     * 
     * @return if multi line value to be placed in table data or not
     */
    public boolean isUseMultiLine() {
        return this.useMultiLine;
    }

    /**
     * Sets if multi line value should be placed in table data as a list
     * 
     * @param useMultiLine
     */
    public void setUseMultiLine(boolean useMultiLine) {
        this.useMultiLine = useMultiLine;
    }

    public void setStoreData(boolean storeData) {
        this.storeData = storeData;
        this.storeDataStr = String.valueOf(storeData);
    }

    @Override
    public int[] getStoreColumnsIndexes() {
        return this.shouldStoreData() ? new int[] { this.getColIndex() } : new int[] {};
    }
}
