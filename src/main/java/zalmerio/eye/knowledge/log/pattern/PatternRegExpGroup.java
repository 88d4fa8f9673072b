/*
 * Holds how the capture groups of a log regular expression map to one result: a list of group
 * numbers, a second list in groupNameNumbers, a result type and name, a confidence level and two
 * flags. setConfiguration fills the object from the attributes of an XML element, and
 * getConfiguration writes the same attributes onto a new element, so the two round trip. The two
 * number lists travel as comma-separated strings. isContainsGroup lets callers ask whether a group
 * number belongs to this mapping.
 */
package zalmerio.eye.knowledge.log.pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.log.pattern.types.PatternTypes;
import zalmerio.eye.util.XMLUtil;

public class PatternRegExpGroup {
    public static final String PATTERN_REGEXP_GROUP_ELE = "PatternRegExpGroup";
    public static final String GROUP_NUMBERS_ATT = "groupNumbers";
    public static final String GROUP_NAME_NUMBERS_ATT = "groupNameNumbers";
    public static final String RESULT_TYPE_ATT = "resultType";
    public static final String RESULT_NAME_ATT = "resultName";
    public static final String CONFIDENCE_LEVEL_ATT = "confidenceLevel";
    public static final String IGNORE_EMPTY_ATT = "ignoreEmpty";
    public static final String IS_COMPLETE_ATT = "isComplete";

    /**
     * Null until configured or set; isContainsGroup treats null as holding no group, and
     * getConfiguration writes it as an empty attribute.
     */
    protected int[] groupNumbers;

    /**
     * Null until configured; serialized the same way as groupNumbers.
     */
    protected int[] groupNameNumbers;

    /**
     * The result type
     */
    protected String resultType = null;

    /**
     * The result name
     */
    protected String resultName = null;

    /**
     * -1 means unset: setConfiguration uses it as the default, and getConfiguration omits the
     * attribute for any negative value.
     */
    protected int confidenceLevel = -1;

    /**
     * Whether to ignore when a field value is empty
     */
    protected boolean ignoreEmpty = false;

    protected boolean isComplete = false;

    public PatternRegExpGroup() {
    }

    public void setConfiguration(Element elem) {
        // Only a non-blank attribute replaces the array, so a blank value keeps whatever was there
        // (null on a new object).
        String numbersStr = XMLUtil.getAttribute(elem, GROUP_NUMBERS_ATT, "");
        if(numbersStr.trim().length() > 0) {
            // Entries are split on commas and parsed as they stand, with no trimming, so "3,5"
            // yields {3,5} while "3, 5" fails on " 5"; a failing entry prints its stack trace,
            // leaves that slot at 0, and parsing goes on.
            String[] numbers = numbersStr.split(",");
            this.groupNumbers = new int[numbers.length];
            for(int i = 0; i < numbers.length; i++) {
                try {
                    this.groupNumbers[i] = Integer.parseInt(numbers[i]);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }

        numbersStr = XMLUtil.getAttribute(elem, GROUP_NAME_NUMBERS_ATT, "");
        if(numbersStr.trim().length() > 0) {
            // Same parsing rules as groupNumbers above.
            String[] numbers = numbersStr.split(",");
            this.groupNameNumbers = new int[numbers.length];
            for(int i = 0; i < numbers.length; i++) {
                try {
                    this.groupNameNumbers[i] = Integer.parseInt(numbers[i]);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }

        setConfidenceLevel(XMLUtil.getAttribute(elem, CONFIDENCE_LEVEL_ATT, -1));
        // setResultType runs the raw attribute through PatternTypes.getRealType before storing it.
        setResultType(XMLUtil.getAttribute(elem, RESULT_TYPE_ATT, null));
        setResultName(XMLUtil.getAttribute(elem, RESULT_NAME_ATT, null));
        setIgnoreEmpty(XMLUtil.getAttribute(elem, IGNORE_EMPTY_ATT, false));
        setComplete(XMLUtil.getAttribute(elem, IS_COMPLETE_ATT, false));
    }


    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(PATTERN_REGEXP_GROUP_ELE);

        // Rebuilds the comma list, so {3,5} becomes "3,5"; a null array gives "", which
        // setConfiguration reads back as no change.
        StringBuffer buffer = new StringBuffer();
        if(this.groupNumbers != null) {
            for(int i = 0; i < this.groupNumbers.length; i++) {
                if(i > 0)
                    buffer.append(",");
                buffer.append(this.groupNumbers[i]);
            }
        }

        elem.setAttribute(GROUP_NUMBERS_ATT, buffer.toString());

        buffer = new StringBuffer();
        if(this.groupNameNumbers != null) {
            for(int i = 0; i < this.groupNameNumbers.length; i++) {
                if(i > 0)
                    buffer.append(",");
                buffer.append(this.groupNameNumbers[i]);
            }
        }

        elem.setAttribute(GROUP_NAME_NUMBERS_ATT, buffer.toString());

        // Type and name are written only when set, so reading the element back leaves them at
        // their null default.
        if(this.resultType != null) {
            elem.setAttribute(RESULT_TYPE_ATT, this.resultType);
        }

        if(this.resultName != null) {
            elem.setAttribute(RESULT_NAME_ATT, this.resultName);
        }

        if(confidenceLevel >= 0) {
            elem.setAttribute(CONFIDENCE_LEVEL_ATT, String.valueOf(confidenceLevel));
        }

        // Both flags are always written, as "true" or "false".
        elem.setAttribute(IGNORE_EMPTY_ATT, String.valueOf(isIgnoreEmpty()));
        elem.setAttribute(IS_COMPLETE_ATT, String.valueOf(isComplete()));

        return elem;
    }

    public int getConfidenceLevel() {
        return confidenceLevel;
    }

    public void setConfidenceLevel(int confidenceLevel) {
        this.confidenceLevel = confidenceLevel;
    }

    public String getResultName() {
        return resultName;
    }

    public void setResultName(String name) {
        this.resultName = name;
    }

    public String getResultType() {
        return resultType;
    }

    public void setResultType(String type) {
        // Stores what PatternTypes.getRealType returns for the given string, not the string
        // itself.
        this.resultType = PatternTypes.getRealType(type);
    }

    public int[] getGroupNumbers() {
        return groupNumbers;
    }

    public void setGroupNumbers(int[] groupNumbers) {
        this.groupNumbers = groupNumbers;
    }

    /**
     * Linear scan of groupNumbers only, not groupNameNumbers; returns false when the array is
     * null.
     */
    public boolean isContainsGroup(int groupNumber) {
        if(this.groupNumbers != null) {
            for(int i = 0; i < this.groupNumbers.length; i++) {
                if(groupNumber == this.groupNumbers[i])
                    return true;
            }
        }

        return false;
    }

    public boolean isIgnoreEmpty() {
        return ignoreEmpty;
    }

    public void setIgnoreEmpty(boolean ignoreEmpty) {
        this.ignoreEmpty = ignoreEmpty;
    }

    public int[] getGroupNameNumbers() {
        return groupNameNumbers;
    }

    public void setGroupNameNumbers(int[] groupNameNumbers) {
        this.groupNameNumbers = groupNameNumbers;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public void setComplete(boolean isComplete) {
        this.isComplete = isComplete;
    }
}
