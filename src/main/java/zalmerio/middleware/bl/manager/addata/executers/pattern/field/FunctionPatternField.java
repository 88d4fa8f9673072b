/*
 * Expression pattern field. It reads the expression from an ExpressionZalmerioConverter after the
 * base fields are filled, and passes it on as main data when updating a converter.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern.field;

import zalmerio.eye.admin.converters.ExpressionZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

public class FunctionPatternField extends SimplePatternField {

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
		super.updateFromConverter(converter);
		// Other converter types leave the expression as it was, for example a value set earlier
		// through setExpression.
		if (converter instanceof ExpressionZalmerioConverter) {
			ExpressionZalmerioConverter xplgCnvrtr = ((ExpressionZalmerioConverter) converter);
			expression = xplgCnvrtr.getExpression();
		}

	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

}
