/*
 * Holds one candidate log format: a zalmerioPattern or an XML log template, plus its name
 * expression, where it came from, and the scores and date details LogAdminResultComparator ranks
 * it by. Two results count as equal when they share a pattern string or an XML template string,
 * and hashCode is keyed on those same strings. Numeric scores start at -1 to mean not yet set.
 */
package zalmerio.eye.knowledge.log;

import zalmerio.eye.knowledge.common.BasicKnowledgeResult;

public class LogAdminResult extends BasicKnowledgeResult {

	static final long serialVersionUID = 182639039944004018L;

    /**
     * Source kinds: the comparator ranks a higher number before a lower one, and isLowPriority is
     * true for the first two.
     */
    public static final int NO_SOURCE_TYPE = 0;
    public static final int LOG_SOURCE_TYPE = 1;
    public static final int PATTERN_SUGGESTION_SOURCE_TYPE = 2;
    public static final int LOG_TEMPLATE_SOURCE_TYPE = 3;
    public static final int TEMPLATE_SOURCE_TYPE = 4;

	protected String zalmerioPattern;
	protected String xmlLogTemplate;
	protected String nameExpression;
	/**
	 * Starts empty rather than null, so the comparator's null branches apply only when null is set
	 * explicitly.
	 */
	protected String sourceName = "";
	protected int sourceType = NO_SOURCE_TYPE;
	/**
	 * -1 marks an unset score; the comparator places a result whose accuracyLevel is -1 after any
	 * scored one.
	 */
	protected double accuracyLevel = -1;
	protected double accuracyLinesLevel = -1;
	protected int numColumns = -1;
	protected boolean useDate = false;
	protected boolean useTimestamp = false;
	protected boolean isSimple = false;
	/**
	 * Also -1 until set; among date-using results with strong patterns, the comparator ranks a
	 * weight of exactly 0.1 after the other.
	 */
	protected double dateWeight = -1;
	/**
	 * The default -1 ranks ahead of any non-negative position when the comparator falls back to
	 * date position.
	 */
	protected int datePosition = -1;
	protected String lbmType = null;
    protected boolean allowNameExpressionUpdate = false;

	public String getXmlLogTemplate() {
		return xmlLogTemplate;
	}

	public void setXmlLogTemplate(String regExpression) {
		this.xmlLogTemplate = regExpression;
	}

	public String getZalmerioPattern() {
		return zalmerioPattern;
	}

	public void setZalmerioPattern(String zalmerioPattern) {
		this.zalmerioPattern = zalmerioPattern;
	}

	public String getNameExpression() {
		return nameExpression;
	}

	public void setNameExpression(String nameExpression) {
		this.nameExpression = nameExpression;
	}

	public double getAccuracyLevel() {
		return accuracyLevel;
	}

	public void setAccuracyLevel(double accuracyLevel) {
		this.accuracyLevel = accuracyLevel;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public double getAccuracyLinesLevel() {
		return accuracyLinesLevel;
	}

	public void setAccuracyLinesLevel(double accuracyLinesLevel) {
		this.accuracyLinesLevel = accuracyLinesLevel;
	}

	public int getNumColumns() {
		return numColumns;
	}

	public void setNumColumns(int numColumns) {
		this.numColumns = numColumns;
	}

	/**
	 * Equal when both have the same non-null pattern or the same non-null XML template; otherwise
	 * equal only when both fields are the same references, e.g. both null. So pattern p with
	 * template x equals pattern p with no template.
	 */
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof LogAdminResult)) return false;
		LogAdminResult result2 = (LogAdminResult)obj;
		if (this.zalmerioPattern != null && result2.zalmerioPattern != null &&
			this.zalmerioPattern.equals(result2.zalmerioPattern)) return true;
		if (this.xmlLogTemplate != null && result2.xmlLogTemplate != null &&
						  this.xmlLogTemplate.equals(result2.xmlLogTemplate)) return true;
		return (this.zalmerioPattern == result2.zalmerioPattern && this.xmlLogTemplate == result2.xmlLogTemplate);
	}
	
	/**
	 * Uses the pattern's hash when the pattern is non-empty, otherwise the template's hash,
	 * otherwise the superclass hash.
	 */
	public int hashCode() {
		if (this.zalmerioPattern != null && this.zalmerioPattern.length() > 0) return this.zalmerioPattern.hashCode();
		if (this.xmlLogTemplate != null && this.xmlLogTemplate.length() > 0) return this.xmlLogTemplate.hashCode();
		return super.hashCode();
	}

	public boolean isUseDate() {
		return this.useDate;
	}

	public void setUseDate(boolean useDate) {
		this.useDate = useDate;
	}

	public boolean isUseTimestamp() {
		return this.useTimestamp;
	}

	public void setUseTimestamp(boolean useTimestamp) {
		this.useTimestamp = useTimestamp;
	}

	public boolean isSimple() {
		return this.isSimple;
	}

	public void setSimple(boolean isSimple) {
		this.isSimple = isSimple;
	}

	public int getSourceType() {
		return this.sourceType;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	/**
	 * True for source types 0 and 1; the comparator lets accuracy decide only between results of
	 * the same priority.
	 */
	public boolean isLowPriority() {
		return (this.sourceType <= LOG_SOURCE_TYPE);
	}

	public double getDateWeight() {
		return this.dateWeight;
	}

	public void setDateWeight(double weight) {
		this.dateWeight = weight;
	}

	public int getDatePosition() {
		return this.datePosition;
	}

	public void setDatePosition(int position) {
		this.datePosition = position;
	}

	public String getLbmType() {
		return this.lbmType;
	}

	public void setLbmType(String lbmType) {
		this.lbmType = lbmType;
	}

    public boolean isAllowNameExpressionUpdate() {
        return allowNameExpressionUpdate;
    }

    public void setAllowNameExpressionUpdate(boolean allowNameExpressionUpdate) {
        this.allowNameExpressionUpdate = allowNameExpressionUpdate;
    }
}
