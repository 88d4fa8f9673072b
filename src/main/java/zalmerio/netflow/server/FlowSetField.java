/*
 * Describes one template field by its type name, analyze type, sign and byte length. A non-empty
 * analyze type sends the field's bytes to FlowSetFieldAnalyzer.getAnalyzeFieldValue. Otherwise
 * decodeData reads the field as a plain number of its length.
 */
package zalmerio.netflow.server;

public class FlowSetField {
	
	private String fieldTypeName;
	private String fieldAnalyzeType;
	private short fieldSign;
	private short fieldLength;
	private boolean isSpecialAnalyze;
	
	public FlowSetField(String fieldTypeName, String fieldAnalyzeType, short fieldSign, short fieldLength) {
		this.fieldTypeName = fieldTypeName;
		this.fieldSign = fieldSign;
		this.fieldLength = fieldLength;
		setFieldAnalyzeType(fieldAnalyzeType);
	}

	/**
	 * This constructor leaves fieldLength at 0, which suits field-map entries, because
	 * decodeFields takes only the name and analyze type from those entries and reads the length
	 * from the template record.
	 */
	public FlowSetField(String fieldTypeName, String fieldAnalyzeType, short fieldSign) {
		this.fieldTypeName = fieldTypeName;
		this.fieldSign = fieldSign;
		setFieldAnalyzeType(fieldAnalyzeType);
	}

	public String getFieldTypeName() {
		return fieldTypeName;
	}

	public void setFieldTypeName(String fieldTypeName) {
		this.fieldTypeName = fieldTypeName;
	}
	
	public String getFieldAnalyzeType() {
		return fieldAnalyzeType;
	}

	/**
	 * The flag is recomputed on every set, with null and "" both meaning no special analysis.
	 */
	public void setFieldAnalyzeType(String fieldAnalyzeType) {
		this.fieldAnalyzeType = fieldAnalyzeType;
		if (this.fieldAnalyzeType != null && this.fieldAnalyzeType.length() >0){
			isSpecialAnalyze = true;
		}
		else{
			isSpecialAnalyze = false;
		}
	}

	public short getFieldSign() {
		return fieldSign;
	}

	public void setFieldSign(short fieldSign) {
		this.fieldSign = fieldSign;
	}


	public short getFieldLength() {
		return fieldLength;
	}

	public void setFieldLength(short fieldLength) {
		this.fieldLength = fieldLength;
	}

	public boolean isSpecailAnalyze(){
		return isSpecialAnalyze;
	}
	
	@Override
	public String toString() {
		// FlowSetTemplate.toString prints this placeholder for each field, whereas getEvent builds
		// name=value pairs itself and never calls it.
		return fieldTypeName + "= Should not be here!!!!";
	}


}
