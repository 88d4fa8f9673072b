/*
 * Names a log from one column of the current record. getNameToken reads the field at columnIndex
 * and formats it with that column's mask. It then runs the text through the comma-separated
 * columnNameRules if any are set. The index comes from a constructor, the colIndex attribute, or a
 * later setRecordMask call that looks up columnName among the mask's columns. A missing record, an
 * unresolved index or an index beyond the record yields a null token.
 */
package zalmerio.eye.util.naming;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.util.XMLUtil;

/**
 * Message field naming pattern will produce log name
 * base on field value in a specific column
 */
public class ColumnNamePattern extends LogNamePattern {
    public final static String COLUMN_INDEX_ATT = "colIndex";
    public final static String COLUMN_NAME_ATT = "colName";
    public final static String COLUMN_NAME_RULES_ATT = "ColumnNameRules";

    /**
     * Returned when rules are configured but none matches the formatted value, so such records get
     * an empty token rather than the raw value.
     */
    public final static String DEFAULT_RULE_LOG_NAME = "";

    /**
     * -1 means unresolved: getNameToken then yields null, and setRecordMask only searches by
     * columnName while the index is still -1.
     */
    protected int columnIndex = -1;
    protected String columnName = null;
    protected String columnNameRules = null;
    /**
     * Parsed form of columnNameRules, rebuilt by every setColumnNameRules call; null means the
     * formatted text is used unchanged.
     */
    protected ColumnNameRule[] columnNameRulesArr = null;

    protected RecordMask recordMask;

    public ColumnNamePattern() {}

    public ColumnNamePattern(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    public ColumnNamePattern(String columnName) {
        this.columnName = columnName;
    }

    @Override
    protected String getNameToken(LogNamingQuery query) {
        zalmerio.eye.data.Record record = query != null ? query.getRecord() : null;
        if (record == null) return null;
        // Both bounds are checked; columnIndex stays -1 when neither a constructor, the
        // configuration nor setRecordMask resolved it.
        if (columnIndex >= 0 && columnIndex < record.getSize()) {
            Object value = record.getFieldAt(columnIndex);
            // The column's mask formats the raw field first, so rules are matched against the
            // formatted text and not the stored object.
            Object obj = recordMask.getMaskColumn(columnIndex).format(value);
            if (obj instanceof String) {
                if (columnNameRulesArr != null) {
                    String v = (String) obj;
                    // Rules are tried in order and the first non-null result wins; e.g.
                    // ERR*=errors,WARN gives errors for ERROR 5, WARN for WARNING and the empty
                    // default for INFO.
                    for (int i = 0; i < columnNameRulesArr.length; i++) {
                        String matchedLogName = columnNameRulesArr[i].getMatchedLogName(v);
                        if (matchedLogName != null) return matchedLogName;
                    }
                    return DEFAULT_RULE_LOG_NAME;
                }
                return (String)obj;
            }
            // Non-string formatted values skip the rules entirely and use their toString.
            return obj.toString();
        }
        return null;
    }

    @Override
    public Object clone(){
    	ColumnNamePattern result = null;
    	try{
    		result = (ColumnNamePattern) super.clone();
    		if (recordMask != null) {
    			// The copy gets its own clone of the mask; if cloning fails the error is logged
    			// and null is returned.
    			result.recordMask = (RecordMask)recordMask.clone();
    		}
    	}catch(CloneNotSupportedException e){
    		log.error("Failed to clone column name pattern", e);
    	}
    	return result;
    }

    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        // A missing colIndex gives -1 and a missing colName gives an empty string, so the index is
        // later resolved by setRecordMask only against a column named exactly that.
        setColumnIndex(XMLUtil.getAttribute(elem,
                COLUMN_INDEX_ATT, -1));

        setColumnName(XMLUtil.getAttribute(elem,
                COLUMN_NAME_ATT, ""));

        setColumnNameRules(XMLUtil.getAttribute(elem,
                COLUMN_NAME_RULES_ATT, null));
    }

    @Override
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        // Only values that differ from the defaults are written, and an empty rules string is
        // omitted.
        if (columnIndex != -1) elem.setAttribute(COLUMN_INDEX_ATT
                ,String.valueOf(columnIndex));
        if (columnName != null) elem.setAttribute(COLUMN_NAME_ATT
                 , columnName);
        if (columnNameRules != null && columnNameRules.length() > 0) elem.setAttribute(COLUMN_NAME_RULES_ATT
                , columnNameRules);
        return elem;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnNameRules() {
        return columnNameRules;
    }

    public void setColumnNameRules(String columnNameRules) {
        this.columnNameRules = columnNameRules;
        if (columnNameRules != null) {
            List<ColumnNameRule> rulesList = new ArrayList<ColumnNameRule>();
            // Entries are split at commas and then at the first '=', so a=b=c gives rule a with
            // log name b=c; entries with '=' become wildcard rules, and entries without one are
            // compiled as raw regular expressions whose match supplies the name.
            String[] rulesArr = columnNameRules.split(",");
            for (int i = 0; i < rulesArr.length; i++) {
                String ruleInfo = rulesArr[i];
                int index = ruleInfo.indexOf("=");
                if (index != -1) {
                    String rule = ruleInfo.substring(0, index);
                    String logName = ruleInfo.substring(index + 1);
                    ColumnNameRule columnNameRule = new ColumnNameRule(rule, logName);
                    rulesList.add(columnNameRule);
                } else {
                    ColumnNameRule columnNameRule = new ColumnNameRule(ruleInfo);
                    rulesList.add(columnNameRule);
                }
            }
            columnNameRulesArr = rulesList.toArray(new ColumnNameRule[rulesList.size()]);
        } else {
            columnNameRulesArr = null;
        }
    }

    public RecordMask getRecordMask() {
        return recordMask;
    }

    public void setRecordMask(RecordMask recordMask) {
        this.recordMask = recordMask;
        // The first column whose name equals columnName wins; if none matches, the index stays -1
        // and every token is null.
        if (recordMask != null && columnIndex == -1 && columnName != null){
        	int colsNumber = recordMask.getCulomnsNumber();
        	MaskColumn col ;
        	for (int i=0; i < colsNumber; i++){
        		col = recordMask.getMaskColumn(i);
        		if (col.getName() != null && col.getName().equals(columnName)){
        			columnIndex = i;
        			break;
        		}
        	}
        }
    }

    public ColumnNameRule[] getColumnNameRulesArr() {
        return columnNameRulesArr;
    }
}
