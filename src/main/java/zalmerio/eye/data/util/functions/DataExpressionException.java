package zalmerio.eye.data.util.functions;

public class DataExpressionException extends Exception {


	private static final long serialVersionUID = -3159387446909173941L;

	/**
	 * The expression text the error refers to, which may be null.
	 */
	protected String expression = null;
	
	public DataExpressionException() {
		
	}

	/**
	 * @param message
	 * @param cause
	 * @param expression
	 */
	public DataExpressionException(String message, Throwable cause, String expression) {
		super(message, cause);
		setExpression(expression);
	}

	/**
	 * @param message
	 * @param expression
	 */
	public DataExpressionException(String message, String expression) {
		super(message);
		setExpression(expression);
	}

	/**
	 * @param cause
	 * @param expression
	 */
	public DataExpressionException(Throwable cause, String expression) {
		super(cause);
		setExpression(expression);
	}

	/**
	 * @return the expression.
	 */
	public String getExpression() {
		return expression;
	}

	/**
	 * @param expression
	 */
	public void setExpression(String expression) {
		this.expression = expression;
	}

}
