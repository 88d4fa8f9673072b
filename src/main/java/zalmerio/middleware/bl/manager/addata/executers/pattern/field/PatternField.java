/*
 * Base of the pattern fields, and the point where Jackson picks the subclass from the "type"
 * property of the JSON. Each field links one piece of a log pattern to a ZalmerioConverter.
 * updateFromConverter copies the converter's type and pattern into the field, and updateConverter
 * builds a data string through the updateConverterDataPattern hook and writes it to the converter.
 * Subclasses override these methods, and mergeNextField lets a field absorb the one after it. The
 * field also carries its position in the sample text, an error state and display flags.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern.field;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.middleware.bl.manager.addata.pojo.enums.PatternErrorType;

/**
 * parent class for different type of pattern fields.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true, defaultImpl = SimplePatternField.class)
@JsonSubTypes({
				// Several names share a class; for example, "choice" and "priority" both give
				// ChoicesPatternField. With visible = true the name is also set into the type
				// field, and a missing type id gives SimplePatternField.
				@JsonSubTypes.Type(value = TabPatternField.class, name = "tab"),
				@JsonSubTypes.Type(value = BlockPatternField.class, name = "block"),
				@JsonSubTypes.Type(value = OperationPatternField.class, name = "eoe"),
				@JsonSubTypes.Type(value = OperationPatternField.class, name = "eol"),
				@JsonSubTypes.Type(value = SimplePatternField.class, name = "text"),
				@JsonSubTypes.Type(value = SimplePatternField.class, name = "string"),
				@JsonSubTypes.Type(value = SimplePatternField.class, name = "number"),
				@JsonSubTypes.Type(value = LiteralPatternField.class, name = "literal"),
				@JsonSubTypes.Type(value = DatePatternField.class, name = "date"),
				@JsonSubTypes.Type(value = FreeTextPatternField.class, name = "freetext"),
				@JsonSubTypes.Type(value = ChoicesPatternField.class, name = "choice"),
				@JsonSubTypes.Type(value = ChoicesPatternField.class, name = "priority"),
				@JsonSubTypes.Type(value = RegExpPatternField.class, name = "regexp"),
				@JsonSubTypes.Type(value = SimplePatternField.class, name = "ip"),
				@JsonSubTypes.Type(value = GeoIpPatternField.class, name = "geoip"),
				@JsonSubTypes.Type(value = TimestampPatternField.class, name = "timestamp"),
				@JsonSubTypes.Type(value = TermPatternField.class, name = "term"),
				@JsonSubTypes.Type(value = JsonPatternField.class, name = "json"),
				@JsonSubTypes.Type(value = PropertiesPatternField.class, name = "properties"),
				@JsonSubTypes.Type(value = URLPatternField.class, name = "url"),
				@JsonSubTypes.Type(value = FunctionPatternField.class, name = "expression") })
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class PatternField {

	/**
	 * the type of the pattern field
	 */
	protected String type = null;

	// Null makes getDisplayName return the type instead.
	protected String displayName = null;

	/**
	 * the pattern that points on this pattern data
	 */
	protected String zalmerioPattern;

	/**
	 * the start index of the pattern that was set in the log text
	 */
	protected int startIndex = -1;

	/**
	 * the end index of the pattern that was set in the log text
	 */
	protected int endIndex = -1;

	/**
	 * indicate that this pattern field contains an error
	 */
	protected PatternErrorType errorType;
	protected String errorMessage;

	/**
	 * indicate that the field can be or cannot be empty in the data
	 */
	protected boolean optional;

	// Kept out of JSON in both directions by the @JsonIgnore on its getter and setter.
	protected int dataIndex = -1;

	/**
	 * index of table that is columns table
	 */
	protected int tableColumnIndex = -1;

	// True by default; BlockPatternField sets it to false in its constructor.
	protected boolean visible = true;


	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getZalmerioPattern() {
		return zalmerioPattern;
	}

	public void setZalmerioPattern(String zalmerioPattern) {
		this.zalmerioPattern = zalmerioPattern;
	}

	public String getDisplayName() {
		return displayName == null ? getType() : displayName;
	}

	/**
	 * a display name of a field pattern (if this is null get the name from
	 * getType method)
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * initializes default values of this field
	 */
	public void initDefaults() {

	}

	public void updateFromConverter(ZalmerioConverter converter) throws Exception {
		setType(converter.getType());
		setZalmerioPattern(converter.getZalmerioPattern());
	}

	public void updateConverter(ZalmerioConverter converter) throws Exception {
		// Template step: the hook appends to the builder, and whatever the builder holds, possibly
		// an empty string, is set as the converter's data.
		StringBuilder builder = new StringBuilder();
		updateConverterDataPattern(converter, builder);
		String dataPattern = builder.toString();
		converter.setData(dataPattern);
	}

	// Appends nothing here, so a base field writes an empty data string; LiteralPatternField
	// appends its literal.
	protected void updateConverterDataPattern(ZalmerioConverter converter, StringBuilder builder) {

	}

	// This getter-level NON_NULL replaces the class-level NON_EMPTY rule for this property, and an
	// int is never null.
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	@JsonInclude(JsonInclude.Include.NON_NULL)
	public int getEndIndex() {
		return endIndex;
	}

	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	public PatternErrorType getErrorType() {
		return errorType;
	}

	public void setErrorType(PatternErrorType errorType) {
		this.errorType = errorType;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@JsonIgnore
	public void setError(String errorMessage, PatternErrorType errorType) {
		this.errorMessage = errorMessage;
		this.errorType = errorType;
	}

	public void clearError() {
		setErrorMessage(null);
		setErrorType(null);
	}

	public boolean isOptional() {
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	@JsonIgnore
	public int getDataIndex() {
		return dataIndex;
	}

	@JsonIgnore
	public void setDataIndex(int dataIndex) {
		this.dataIndex = dataIndex;
	}

	@JsonInclude(JsonInclude.Include.NON_NULL)
	public int getTableColumnIndex() {
		return tableColumnIndex;
	}

	/**
	 * table column index that is the column index if this is table
	 */
	public void setTableColumnIndex(int tableColumnIndex) {
		this.tableColumnIndex = tableColumnIndex;
	}

	// The default merge absorbs nothing and returns the next field unchanged. An override that
	// absorbs the field returns null instead, as LiteralPatternField does.
	public PatternField mergeNextField(PatternField field) {
		return field;
	}

	// Extends this field so it ends where the absorbed field ends.
	protected void doMergeField(PatternField field) {
		setEndIndex(field.getEndIndex());
	}

	// Returns the converter's pattern as is, or null for a null converter; LiteralPatternField
	// rewrites the pattern before returning it.
	public String getZalmeRioPatternByConverter(ZalmerioConverter converter) {
		if (converter != null) {
			return converter.getZalmerioPattern();
		}
		return null;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
	}

}
