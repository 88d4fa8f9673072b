package zalmerio.eye.data.util.transformers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.util.XMLUtil;

/**
 * The <code>ReplaceAllDataTransformer</code> replaces one of the
 * <code>DataSource</code> columns with the text of the column itself or of a
 * reference column (if it is provided), in which every regular expression
 * match is replaced with the replacement text.
 * <p>
 * The token "[XPLG_PARAM(expr)]" is substituted with the group "(expr)", a
 * plain "[XPLG_PARAM]" with "(.*)".
 * </p>
 */
public class ReplaceAllDataTransformer extends DataPatternTransformer {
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
    public static final String REPLACE_ALL_ATT = "replaceAll";

    /**
     * regular expression
     */
    protected String regexp = "";
    /**
     * replacement text for every match
     */
    protected String replaceAll = "";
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
     * regular expression pattern
     */
    protected Pattern p;
    /**
     * number of regular expression group to substitute
     */
    protected int groupNumber = 1;

    /**
     * constructor
     */
    public ReplaceAllDataTransformer() {
        // With a null regular expression and column index -1, the transformer stays inactive until
        // it is configured.
        this(null, null, -1, -1);
    }

    /**
     * constructor
     * 
     * @param regexp
     *            regular expression
     * @param replaceAll
     *            replacement text for every match
     * @param colIndex
     *            column index to transform
     * @param refIndex
     *            index of the column with reference data
     */
    public ReplaceAllDataTransformer(String regexp, String replaceAll, int colIndex, int refIndex) {
        super();
        this.colIndex = colIndex;
        this.refIndex = refIndex;
        // Null arguments become empty strings, so an unconfigured instance ends with no compiled
        // pattern.
        setRegexp(regexp == null ? "" : regexp);
        setReplaceAll(replaceAll == null ? "" : replaceAll);
    }

    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        setColIndex(XMLUtil.getAttribute(elem, COL_INDEX_ATT, -1));
        setRefIndex(XMLUtil.getAttribute(elem, REF_INDEX_ATT, -1));
        setRegexp(XMLUtil.getAttribute(elem, REG_EXP_ATT, ""));
        setReplaceAll(XMLUtil.getAttribute(elem, REPLACE_ALL_ATT, ""));
    }

    @Override
    public Element getConfiguration(Document doc) {
        Element e = super.getConfiguration(doc);
        e.setAttribute(COL_INDEX_ATT, String.valueOf(getColIndex()));
        e.setAttribute(REF_INDEX_ATT, String.valueOf(getRefIndex()));
        e.setAttribute(REG_EXP_ATT, getRegexp());
        e.setAttribute(REPLACE_ALL_ATT, getReplaceAll());
        return e;
    }

    @Override
    public Object[] transformDataPattern(Object[] data) {
        // With no pattern or no target column, the target column is set to "" when it exists,
        // instead of keeping its old text. Null data comes back as null.
        if (this.p == null || data == null || this.colIndex < 0) {
            if (data != null && this.colIndex >= 0 && data.length > this.colIndex) {
                data[this.colIndex] = "";
            }
            return data;
        }
        // A refIndex of -1 means the column's own text is matched.
        Object key = data[this.refIndex == -1 ? this.colIndex : this.refIndex];
        // A null source value leaves the target column unchanged.
        if (key == null) {
            return data;
        }
        Matcher m = this.p.matcher(key.toString());
        // Matcher.replaceAll treats "$n" in the replacement as group n and "\" as an escape, so a
        // literal "$" must be written as "\$".
        data[this.colIndex] = m.replaceAll(this.getReplaceAll());
        return data;
    }

    /**
     * Counts the closing parentheses in the regular expression, i.e. the
     * number of groups it contains
     * 
     * @param re
     *            regular expression to parse
     * @return number of found groups
     */
    protected int getNumberOfGroups(String re) {
        // Every ')' character counts, e.g. "(a)(b)" gives 2.
        Pattern pattern = Pattern.compile("\\)");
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
        // The greedy (.*) stops at the last ")]" in re, e.g. "[XPLG_PARAM(\d+)]" yields "\d+".
        Pattern pattern = Pattern.compile("\\[XPLG_PARAM\\((.*)\\)\\]");
        Matcher m = pattern.matcher(re);
        if (m.find()) {
            return m.group(1);
        } else {
            // A token without an expression matches any text.
            return ".*";
        }
    }

    @Override
    public int getExtraColumns() {
        // One extra column is needed only when a separate reference column supplies the text.
        return this.refIndex != -1 && this.refIndex != this.colIndex ? 1 : 0;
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
        // The raw expression is kept for getConfiguration. Only the derived form is compiled into
        // p.
        this.regexp = regexp;
        if (regexp != null && regexp.length() > 0) {
            // An expression without any "(...)" is wrapped in one group, e.g. "abc" becomes
            // "(abc)".
            if (this.groupNumber > 0 && !regexp.matches(".*\\(.*\\).*")) {
                regexp = "("
                        + regexp
                        + ")";
            }
            String re = regexp.replaceAll("(([\\\\\\+\\-\\!\\{\\}\\[\\]\\^\\\"\\~\\:])|(\\&\\&)|(\\|\\|))" + "]", "\\\\$0");
            String startRegExp = "";
            int index = re.indexOf("[XPLG_PARAM");
            // groupNumber is the index of the token's group: groups before it plus one, e.g.
            // "(a)x[XPLG_PARAM]" gives 2.
            if (index != -1) {
                startRegExp = re.substring(0, index);
                this.groupNumber = this.getNumberOfGroups(startRegExp) + 1;
            }
            // Backslashes are doubled because the text is used as a replacement string, so "\d+"
            // reaches the pattern as "(\d+)".
            String wildcardString = "(" + this.findWildcardString(re).replaceAll("\\\\", "\\\\$0") + ")";
            // Both token forms become the same group. Every token in re therefore receives the
            // expression that findWildcardString returned.
            re = re.replaceAll("\\[XPLG_PARAM(\\((.*)\\))?\\]", wildcardString);
            // DOTALL lets "." match line breaks inside multi-line values.
            this.p = Pattern.compile(re, Pattern.DOTALL);
        } else {
            // An empty expression clears the pattern, and transformDataPattern then blanks the
            // target column.
            this.p = null;
        }
    }

    /**
     * @return the replaceAll
     */
    public String getReplaceAll() {
        return this.replaceAll;
    }

    /**
     * @param replaceAll the replaceAll to set
     */
    public void setReplaceAll(String replaceAll) {
        this.replaceAll = replaceAll;
    }
}
