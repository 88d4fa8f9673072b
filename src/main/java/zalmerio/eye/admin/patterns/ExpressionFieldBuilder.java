/*
 * Holds a free-form expression for a field and builds the pattern "{expression:name,expr}" from
 * it, with generalAttributes placed after the name when present. The expression comes from the XML
 * attribute "Expression", the data pattern of an ExpressionZalmerioConverter, or the form key
 * "expression". validateFormat runs the expression through a fresh converter's testExpression
 * before the superclass checks.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.ExpressionZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

public class ExpressionFieldBuilder extends FieldBuilder {
	public static final String TYPE = "expression";
	public static final String ATT_EXPRESSION = "Expression";
	
	protected String expression; 

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setType(TYPE);
		
		String _expression = elem.getAttribute(ATT_EXPRESSION);
		if (_expression != null)
			expression = _expression;
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		
		elem.setAttribute("type", getType());
		
		elem.setAttribute("classKey", "zalmerio.eye.admin.patterns.ExpressionFieldBuilder");
		elem.setAttribute("converterKey", "zalmerio.eye.admin.converters.ExpressionZalmerioConverter");
	
		// attributes
		
		elem.setAttribute(ATT_EXPRESSION, getExpression());

		return elem;
	}

	@Override
	public void update(ZalmerioConverter converter) {
		super.update(converter);
		
		// The converter's own pattern is taken first and kept for other converter types; for an
		// ExpressionZalmerioConverter, updatePattern below replaces it.
		zalmerioPattern = converter.getZalmerioPattern();
		if (converter != null && converter instanceof ExpressionZalmerioConverter) {
			ExpressionZalmerioConverter expressionConverter = (ExpressionZalmerioConverter) converter;
			expression = expressionConverter.getDataPattern();
			// A missing name defaults to "Text" plus the 1-based column index, so index 0 gives
			// "Text 1", and a failing index lookup gives "Text ".
			if (name == null || name.length() ==0){
				String colIndxStr = "";
				try {
					colIndxStr = String.valueOf(converter.getColumnIndex()+1);
				} catch (Exception e){
					colIndxStr = "";
				}
				name = "Text" + " "+ colIndxStr;
			}
			
			updatePattern();
		}
	}	
	
	public void updatePattern() {

		zalmerioPattern =  "{expression:" + name;
		// Without attributes, name "Sum" and expression "a+b" give "{expression:Sum,a+b}"; with
		// attributes, the attributes plus ";" sit between the name and that comma.
		if (generalAttributes != null && generalAttributes.length() > 0) {
			zalmerioPattern += generalAttributes + ";,";
		} else
			zalmerioPattern +=",";
		zalmerioPattern += expression + "}";	

	}
	
	public void updatePatternFromMap( Map pattInfoMap) {
		super.updatePatternFromMap(pattInfoMap);
		if (pattInfoMap == null
				|| pattInfoMap.isEmpty())
			return;

		// The form key is lowercase "expression", while the XML attribute is "Expression".
		if (pattInfoMap.containsKey("expression")) {
			String[] values = (String[]) pattInfoMap.get("expression");
			this.expression = (values != null && values.length != 0) ? values[0] : "";
		}

		updatePattern();
	}

	@Override
	public String validateFormat() {
		String ok = "";

		if (expression == null || expression.length() == 0)
			return "Please insert expression.";

		// A new converter is used only to test the expression, and both a false result and any
		// exception return the same message.
		ExpressionZalmerioConverter expressionConverter = new ExpressionZalmerioConverter();
		expressionConverter.setData(expression);
		boolean isOk = false;
		
		try {
			isOk = expressionConverter.testExpression();
			if (!isOk)
				return "Please check your expression.";
		} catch (Exception e) {
			return "Please check your expression.";
		}

		String result = super.validateFormat();
		if (result != null && result.length() > 0)
			return result;
		return ok;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}
	
	@Override
	public String getDisplayName() {
		// The display name is always "func", whatever the field's name.
		return "func";
	}		
}
