/*
 * Pattern field for literal text. It keeps the literal and the pattern string in step, and any
 * pattern passing through setZalmerioPattern or the converter is rewritten by updatePatternName.
 * When writing back, the literal itself becomes the converter's data.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern.field;

import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.util.ZalmerioUtil;

public class LiteralPatternField extends PatternField {

	/**
	 * literal text of the field
	 */
	protected String literal;

	@Override
	public void updateFromConverter(ZalmerioConverter converter) throws Exception {
		super.updateFromConverter(converter);
		
		// super.updateFromConverter already stored a rewritten pattern through the overridden
		// setZalmerioPattern. Calling super.setZalmerioPattern here avoids rewriting the name a
		// second time.
		String name = updatePatternName(converter.getZalmerioPattern());
		setLiteral(name);
		super.setZalmerioPattern(name);
	}

	@Override
	public void updateConverter(ZalmerioConverter converter) throws Exception {
		super.updateConverter(converter);
	}

	protected String updatePatternName(String name) {
		name = ZalmerioUtil.replaceAll(name, "'{'tab}", "{tab}");
		return name;
	}

	@Override
	protected void updateConverterDataPattern(ZalmerioConverter converter, StringBuilder builder) {
		if (getLiteral() != null) {
			String name = getLiteral();
			builder.append(name);
		}
	}

	public String getLiteral() {
		return literal;
	}

	public void setLiteral(String literal) {
		if (literal != null && literal.length() > 0) {
			this.literal = literal;
		}
	}

	@Override
	public void setZalmerioPattern(String zalmerioPattern) {
		zalmerioPattern = updatePatternName(zalmerioPattern);
		super.setZalmerioPattern(zalmerioPattern);
    }

	@Override
	public PatternField mergeNextField(PatternField field) {
		// Two adjacent literals become one: "ab" followed by "c" gives "abc". The end index is
		// taken from the absorbed field, and null is returned in its place; any other field is
		// returned unchanged.
		if (field instanceof LiteralPatternField) {
			LiteralPatternField lieteralField = (LiteralPatternField) field;
			setLiteral(getLiteral() + lieteralField.getLiteral());
			super.setZalmerioPattern(literal);
			doMergeField(field);
			return null;
		}

		return field;
	}
	
	@Override
	public String getZalmeRioPatternByConverter(ZalmerioConverter converter) {
		if (converter != null) {
			return updatePatternName(converter.getZalmerioPattern());
		}
		return null;
	}
}
