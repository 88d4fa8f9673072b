/*
 * Computes a derived value for a log record as the integer ratio of two other log fields instead
 * of reading its own column. updateFromAnalyzerField resolves the numerator and denominator fields
 * by id through the supplied mapping. getFieldValue then evaluates both on the same record and
 * divides. Both referenced fields must produce Long values, which AnalyzerLogField yields only
 * when their numerical flag is set.
 */
package zalmerio.eye.analytics.conf;

import java.util.HashMap;
import java.util.List;

import zalmerio.eye.analytics.analyzer.impl.columnstatistics.RatioAnalyzerField;
import zalmerio.eye.data.log.LogRecord;

public class RatioAnalyzerLogField extends AnalyzerLogField{
	/**
	 * Field whose value is divided; stays null until updateFromAnalyzerField resolves it.
	 */
	protected AnalyzerLogField nominatorField;
	protected AnalyzerLogField denominatorField;
	
	public RatioAnalyzerLogField() {		
	}

	public RatioAnalyzerLogField(int logColumnIndex) {
		super(logColumnIndex);
	}

	public RatioAnalyzerLogField(int logColumnIndex,
			String logColumnName) {
		super(logColumnIndex, logColumnName);
	}

	public RatioAnalyzerLogField(String key, int logColumnIndex,
			String logColumnName, String regExp, String sep,
			String computationLogicId, List dimensionLogFields,
			AnalyzerFieldStatistics[] fieldStatistics) {
		super(key, logColumnIndex, logColumnName, regExp, sep,
				computationLogicId, dimensionLogFields, fieldStatistics);
	}
	
	@Override
	public void updateFromAnalyzerField(AnalyzerField field, HashMap fieldsMapping) {
		super.updateFromAnalyzerField(field, fieldsMapping);
		if (field instanceof RatioAnalyzerField){
			RatioAnalyzerField ratioField=(RatioAnalyzerField) field;
			AnalyzerLogField nominatorLogField=null;
			AnalyzerLogField denominatorLogField=null;
			List fieldsList=null;
			String nominatorFieldId=ratioField.getNominatorFieldId();
			// fieldsMapping is expected to map a field id to a List of log fields, and only the
			// first entry is used. The pair is set together only when both resolve, so a missing
			// denominator leaves any earlier pair untouched.
			if (fieldsMapping != null && nominatorFieldId != null && nominatorFieldId.length() > 0){
				fieldsList=(List) fieldsMapping.get(nominatorFieldId);
				if(fieldsList != null && fieldsList.size()>0){
					nominatorLogField=(AnalyzerLogField) fieldsList.get(0);
					if (nominatorLogField != null){
						String denominatorFieldId=ratioField.getDenominatorFieldId();
						if (denominatorFieldId != null && denominatorFieldId.length() > 0){
							fieldsList=(List) fieldsMapping.get(denominatorFieldId);
							if(fieldsList != null && fieldsList.size()>0){
								denominatorLogField=(AnalyzerLogField) fieldsList.get(0);
								if (denominatorLogField != null){
									setNominatorField(nominatorLogField);
									setDenominatorField(denominatorLogField);
								}
							}
						}
					}					
				}				
			}
		}
	}

	/**
	 * Returns null unless both fields are resolved, both values are Longs and the denominator is
	 * non-zero.
	 */
	@Override
	public Object getFieldValue(LogRecord record) {		
		if (nominatorField != null && denominatorField != null){
			Object nominator=nominatorField.getFieldValue(record);
			if (nominator != null && nominator instanceof Long){				
				// The denominator is read only after the numerator proved to be a Long.
				Object denominator=denominatorField.getFieldValue(record);
				if (denominator != null && denominator instanceof Long){
					long nom=((Long)nominator).longValue();
					long denom=((Long)denominator).longValue();
					if (denom == 0){
						return null;
					}
					// The quotient is computed in floating point and then truncated toward zero,
					// so 7 and 2 give 3.5 and then Long 3.
					double v=((double)nom/(double)denom); 
					return new Long((long)v);					
				}				
			}			
		}
		return null;
	}

	public AnalyzerLogField getNominatorField() {
		return nominatorField;
	}
	public void setNominatorField(AnalyzerLogField nominatorField) {
		this.nominatorField = nominatorField;
	}
	public AnalyzerLogField getDenominatorField() {
		return denominatorField;
	}
	public void setDenominatorField(AnalyzerLogField denominatorField) {
		this.denominatorField = denominatorField;
	}	
}
