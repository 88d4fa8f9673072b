/*
 * Regular-expression pattern field that takes its expression from a RegExpZalmerioConverter and
 * passes it back as main data; refName and multiLine are kept in the inherited extra map.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern.field;

import zalmerio.eye.admin.converters.RegExpZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

public class RegExpPatternField extends SimplePatternField {

	/**
	 * expression
	 */
	private String expression;

	@Override
	public void updateConverter(ZalmerioConverter converter) throws Exception {
		setMainData(expression);
		super.updateConverter(converter);
	}

	@Override
	public void updateFromConverter(ZalmerioConverter converter) throws Exception {
		// The expression is read before the base update runs; other converter types keep the
		// current expression.
		if (converter instanceof RegExpZalmerioConverter) {
			RegExpZalmerioConverter xplgCnvrtr = ((RegExpZalmerioConverter) converter);
			this.expression = xplgCnvrtr.getRegexp();
		}
		super.updateFromConverter(converter);
	}

	public String getRefName() {
		return getExtra("refName", "", true);
	}

	public void setRefName(String refName) {
		if (refName != null && refName.length() > 0) {
			extra.put("refName", refName);
		}
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}
	
	public boolean isMultiLine() {
		return getExtra("multiLine", false);
	}

	public void setMultiLine(Boolean dynamic) {
		// Only true is stored; false or null leaves multiLine unset.
		if (dynamic != null && dynamic) {
			extra.put("multiLine", String.valueOf(dynamic));
		}
	}

}
