/*
 * Carries the pattern text, its fields and a pattern error's message, type and start and end
 * positions. setError sets message and type together and is hidden from Jackson, while clearError
 * resets all four error values.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import zalmerio.middleware.bl.manager.addata.executers.pattern.field.PatternField;
import zalmerio.middleware.bl.manager.addata.pojo.enums.PatternErrorType;

/**
 * Zalmerio pattern fields view object.<br>
 * <br>
 * Includes all the pattern fields for the builder format
 *
 */
public class PatternFieldsView {
	
	protected String zalmerioPattern;
	protected List<PatternField> fields;
	protected String patternError;
	/**
	 * The start and end default to -1, which clearError also restores, meaning there is no error
	 * span.
	 */
	protected int errorIndexStart = -1;
	protected int errorIndexEnd = -1;
	protected PatternErrorType errorType;
	
	public String getZalmerioPattern(){
		return zalmerioPattern;
	}
	
	public void setZalmerioPattern(String zalmerioPattern){
		this.zalmerioPattern = zalmerioPattern;
	}

	public List<PatternField> getFields() {
		return fields;
	}
	
	public void setFields(List<PatternField> fields){
		this.fields = fields;
	}

	public String getPatternError() {
		return patternError;
	}

	public void setPatternError(String patternError) {
		this.patternError = patternError;
	}
	
	/**
	 * Jackson ignores this setter. It sets the message and type but leaves the start and end
	 * positions as they were.
	 */
	@JsonIgnore
	public void setError(String patternError, PatternErrorType errorType){
		this.patternError = patternError;
		this.errorType = errorType;
	}

	public int getErrorIndexStart() {
		return errorIndexStart;
	}

	public void setErrorIndexStart(int errorIndexStart) {
		this.errorIndexStart = errorIndexStart;
	}

	public int getErrorIndexEnd() {
		return errorIndexEnd;
	}

	public void setErrorIndexEnd(int errorIndexEnd) {
		this.errorIndexEnd = errorIndexEnd;
	}
	
	public void clearError(){
		setPatternError(null);
		setErrorIndexStart(-1);
		setErrorIndexEnd(-1);
		setErrorType(null);
	}

	public PatternErrorType getErrorType() {
		return errorType;
	}

	public void setErrorType(PatternErrorType errorType) {
		this.errorType = errorType;
	}
	
	

}
