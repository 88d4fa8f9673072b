package zalmerio.eye.data.util.functions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * This Method is for fast eveluating expression by eveliminate the needs
 * to find defaults when working with large data sets.<br>
 * 
 *
 */
public class DataExpressionEveluator implements Cloneable {
	
	/**
	 * Logger
	 */
	protected static final Logger log = Logger.getLogger(DataExpressionEveluator.class);
	
	/**
	 * The expression evaluator object.
	 */
	protected DataExpression expr = null;
	/**
	 * The origin expression.
	 */
	protected String expression = null;
	/**
	 * The variable info objects contains the index of variable and name
	 * for faster getting required data.
	 */
    protected VariableInfo[] variables = new VariableInfo[0];
    
    /**
     * Create new <code>DataExpressionEveluator</code>
     */
    public DataExpressionEveluator() {    
    }
    
    /**
     * Create new <code>DataExpressionEveluator</code> by the given expression.
     * 
     * @param expr the expression evaluator.
     */
    public DataExpressionEveluator(DataExpression expr) {
    	setExpr(expr);    
    }
    
    /**
     * Create new <code>DataExpressionEveluator</code> by the given expression.
     * 
     * @param expression the string expression.
     */
    public DataExpressionEveluator(String expression) {
    	setExpression(expression);
    }
    
    /**
     * Get the expression evaluator.
     * 
     * @return expression evaluator.
     */
    public DataExpression getExpr() {
		return expr;
	}
    /**
     * Set the expression evaluator.
     * 
     * @param expr the expression evaluator to set.
     */
    public void setExpr(DataExpression expr) {
		this.expr = expr;
	}   
    
    /**
     * Get the string expresssion.
     * 
     * @return expression the expression.
     */
    public String getExpression() {
		return expression;
	}
    
    /**
     * Sets expression and init the expression evaluator.
     * 
     * @param expression the expression to set.
     * @see #initExp()
     */
    public void setExpression(String expression) {
		this.expression = expression;
		initExp();
	}
    
    /**
     * Reset the exprresion evalautor with the new expression.
     */
    public void reset() {
    	if (expr == null || variables == null) {
    		initExp();
    		return;
    	}
    	
    	if (expression == null || expression.length() <= 0) {
    		return;
    	}
    	// Existing defaults are reused when present; otherwise they are rebuilt from the parsed
    	// variable info.
    	HashMap map = (HashMap)expr.getDefaultVariables();
    	if (map == null) {
    		map = new HashMap();    		
        	for (int i = 0; i < variables.length; i++) {
        		map.put(variables[i].getKey(), variables[i].getDefaultObj());	
        	}   
    	}
    	
    	
    	
    	expr = new DataExpression(expression, map);
    }
    
    
    /**
     * Init the expresssion by parsing variable information.
     */    
    public void initExp() {
        ArrayList list = new ArrayList();
        String expression = DataExpressionHelper.updateExpressionToFunction(this.expression);
        // An empty string expression falls back to the text of the current evaluator.
        if (expr != null && (expression == null || expression.length() == 0)) {
        	expression = expr.getExpression();
        }

        if (expression != null && expression.length() > 0) {
        	variables =  getVariableInfoFromExp(expression);
        	
        	HashMap map = new HashMap();
        	for (int i = 0; i < variables.length; i++) {
        		map.put(variables[i].getKey(), variables[i].getDefaultObj());	
        	}            
            // An existing evaluator with the same formula only has its defaults merged.
            if (expr == null || !expression.equals(DataExpressionHelper.updateExpressionToFunction(expr.getExpression()))) {
            	expr = new DataExpression(expression, map);
            } else {
            	expr.setDefaultVariables(map);
            }
        }
    }
    
    
    /**
     * Get the variables informations from the given expression.
     * @param expression
     * @return the variables informations.
     */
    protected VariableInfo[] getVariableInfoFromExp(String expression) {
    	return DataExpressionHelper.getVariableInfoFromExp(expression);
    }    
    
	/**
     * Eveluate the expression under the given array.
     * Update the variable before evaluation.
     * 
     * @param data the row.
	 * @return eveluated result.
     */
	public Object eveluate(Object[] data) {
		return eveluate(data, new HashMap());	
	}
	
	/**
	 * Update the variables and evalaute formula completed.
	 *	
	 * @param data the row.
	 * @param map the variables default value.
	 * @return eveluated result.
	 */
	public Object eveluate(Object[] data, HashMap map) {
		if (expr == null || data == null){
			return null;
		}
		
		// Any variable that cannot be filled makes the whole row evaluate to null without calling
		// the formula.
		for (int i = 0; i < variables.length; i++) {
			if (!eveluateVariable(data, map, variables[i])) {
				return null;
			}
		}
	
		return expr.eveluate(map);
	}
	
	protected boolean eveluateVariable(Object[] data, HashMap map, VariableInfo info) {
		if (info.getType().equals("data")) { // if data	
			return eveluateDataVariable(data, map, info);
		} 	else if (info.getType().equals("function")) {
			return eveluateFunctionVariable(data, map, info);
		
		}
		
		return false;
	}

	protected boolean eveluateFunctionVariable(Object[] data, HashMap map, VariableInfo info) {
		// if function
		if (map.containsKey(info.getKey())) { // check if exist
			return true;
		}
		return false;
	}

	protected boolean eveluateDataVariable(Object[] data, HashMap map, VariableInfo info) {
		// An index of -1 or a null cell means the variable has no value in this row.
		if (info.getIndex() == -1 || data[info.getIndex()] == null){	
			
			return false;
		}
		
		
		Object obj = null;
		if (data[info.getIndex()] instanceof Date) {
			// Dates become their millisecond time as a Double.
			obj =  new Double(((Date) data[info.getIndex()]).getTime());
		} else {
			String val = data[info.getIndex()].toString();
			
			val = val == null ? null : val.trim();
			if (val == null) {			
				return false;
			}
			
			obj = val;
			// Only text starting with a digit and made of digits with at most one dot becomes a
			// Double; "12.5" is a number, while "1.2.3" and "12a" stay text.
			if (val != null && val.length() > 0 && Character.isDigit(val.charAt(0))) {
				try {
					// parse as a number only when the value is digits with at most one dot
					boolean parseDouble = true;
					boolean dotInUsed = false;
					for (int indx = 0; indx < val.length(); indx++) {
						char c = val.charAt(indx);
						if (!Character.isDigit(c)) {
							if (!(c == '.' && !dotInUsed)) {
								parseDouble = false;
								break;
							}
							dotInUsed = true;
						} 
					}
					
					if (parseDouble) {
						obj = new Double(val);
					}					
				} catch (Exception e) {}
			}
		}
	
		map.put(info.getKey(), obj);
		
		return true;
	}

	/**
	 * Clone the data expression eveluator and remain
	 * all variables indeces.
	 * 
	 */
	public Object clone() {
		DataExpressionEveluator eveluator = null;
		try{
			eveluator = (DataExpressionEveluator) super.clone();			
			// The clone gets its own expression, while the variable info array is shared with this
			// instance.
			eveluator.setExpr((DataExpression)expr.clone());			
			return eveluator;
		}
		catch (Exception e){
			log.error("Failed to clone data expression eveluator" ,e);			
		}		
			
		return null;
	}
	
	 
   
}
