package zalmerio.eye.search.query.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.data.util.functions.DataExpression;
import zalmerio.eye.data.util.functions.DataExpressionException;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.expression.SearchDataComputationExpressionFunction;
import zalmerio.eye.search.computation.function.expression.SearchDataExpressionEveluator;
import zalmerio.eye.search.query.ComplexSearchHelper;
import zalmerio.eye.search.query.parser.PositionsQueryMarkeOperation;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * <p>
 * Expression functions search operation.<br>
 * Using expressions to edit xlog entries data.
 * </p>
 */
public class ExpressionFunctionSearchComputationOperation extends FunctionSearchComputationOperation {

	private static final long serialVersionUID = 2908635224562955778L;
	
	// Expression string.
	protected String expression = "";
	// View columns info.
	SearchComputationColumnInfo viewColumnsInfo[] = null;
	
	/**
	 * Parse expression.
	 * 
	 * @see zalmerio.eye.search.query.operation.SearchComputationOperation#updateData()
	 */
	public void updateData() throws Exception {
		if (operationData == null || operationData.length() == 0){
			throw new Exception("expression operator missing expression details");
		}
		
		// Gets the first non empty position.
		int startNonEmptyPos = ZalmerioUtil.getFirstNonEmptyPosition(operationData);
		
		// Removes whitespaces.
		expression = operationData;
		expression = expression.trim();
		String prop = "";
		int index = -1;
		int markPropPos = 0;
		
		//If ends with } search for start of mapping with a {.
		if (expression.endsWith("}")){			
			// Only the trailing "}" is dropped; mapping starts at the first "{" after position 0.
			// For "a+b {x,y}" the prop is "x,y" and markPropPos is 5.
			String exp = expression.substring(0, expression.length() - 1);
			index = exp.indexOf("{");
			// A "{" at position 0 does not count as a mapping, and the expression is left whole.
			if (index > 0){
				prop = exp.substring(index + 1);
				markPropPos = index + 1;
			}
		} else {
			//Search for something that starts with as.
			 index = expression.lastIndexOf(";");
			 index = expression.indexOf(" as ", index);
			 if (index > 0){
				 	// For "a=b as x" the index is 3, so the prop is "x" and the marker starts at
				 	// 7.
				 	prop = expression.substring(index + 4).trim();
				 	markPropPos = index + 4;
			 }
		}
		
		//If has prop parses it.
		if (prop.length() > 0){			
			ArrayList list = new ArrayList();
			String columns[] = prop.split(",");
			PositionsQueryMarkeOperation positionsParker = getQueryMarker() == null ? null : 
				new PositionsQueryMarkeOperation(markPropPos,getQueryMarker());
			for (int i = 0; i < columns.length;i++){
				String col = columns[i];
				if (i > 0){
					// The marker position steps over each comma so it stays on the start of the
					// next column name.
					markPropPos++;//For the ','
				}
				if (positionsParker != null){
					positionsParker.setPosition(markPropPos);					
				}
				SearchComputationColumnInfo colInfo = new SearchComputationColumnInfo();
				colInfo.parseDisplayColumnInfo(col,null, getQueryMarker());
				list.add(colInfo);
				// Column text is not trimmed, so leading spaces count toward the marker offset.
				markPropPos += col.length();
			}		
			if (list.size() > 0){
				viewColumnsInfo = (SearchComputationColumnInfo[])list.toArray(new SearchComputationColumnInfo[list.size()]);
				if (viewColumnsInfo.length > 0){
					// Only the last view column gets a group type key, built from "expression"
					// followed by its column name.
					viewColumnsInfo[viewColumnsInfo.length - 1].setGroupTypeKey("expression" + viewColumnsInfo[viewColumnsInfo.length - 1].getColumnName());
				}
			}
			// The mapping part is cut off before evaluation; index still points at the "{" or the
			// " as " found above.
			expression = expression.substring(0,index);
		}
		
		// Initialize the expression operations.
		String tmpExp = expression;
		try {
			// Aggregate columns
			List list = ComplexSearchHelper.getSearchComputationColumns(expression);
			setOperationColumns((SearchComputationColumnInfo[])list.toArray(new SearchComputationColumnInfo[list.size()]));
			
			// Replaces escaped spaces.
			expression = expression.replaceAll("(\\\\ )", "_SPACE_");			
			SearchDataExpressionEveluator eveluator = new SearchDataExpressionEveluator(getOperationColumns(), expression);
			DataExpression expr = eveluator.getExpr();
			
			// If output testing is needed, tests the expressions output.
			if (expr != null && (getQueryMarker() == null || markForSearch()))	{
				testExpression(expr);
			}
		}
		catch (Exception e) {
			// When a query marker is present, parse errors are kept as marks and are not thrown.
			if (getQueryMarker() == null){
				throw e;
			}
		}
	}
	
	/**
	 * Test expression for possible errors.
	 * 
	 * @param de data expression to test.
	 * @throws Exception if the expression is not valid.
	 */
	public void testExpression(DataExpression de) throws Exception{
		// Test and initialize the expression.
		HashMap map = new HashMap();
		try {
			de.initExpression();
			// Test the expression by feeding it an empty map.
			de.test(map);
		}
		catch (Exception e){
			String message = e.getMessage();
			if (message == null){
				// Errors with no message, or with no "syntax error" in it, are ignored and the
				// expression counts as valid.
				return;
			}
			message = message.toLowerCase();
			if (message.indexOf("syntax error") < 0){
				return;
			}
			
			String expression = de.getExpression();
			if (e instanceof DataExpressionException){
				String exp = ((DataExpressionException)e).getExpression();
				if (exp != null && exp.length() > 0){
					expression = exp;
				}					
			}
	        // Statements are re-tested one prefix at a time to find which statement fails, so only
	        // that range gets marked.
	        String[] exps = ZalmerioUtil.splitNotInEquals(expression,';', false, false);
	        // If the query has more than one expression need to check with 
	        // which expression error is thrown.
	        int position = 0;
	        StringBuffer expBuffer = new StringBuffer();
	        for (int i = 0 ; i < exps.length ; i++){
	        	if (i > 0){
	        		expBuffer.append(";");
	        		// One is added to position for each ";" put back between statements.
	        		position ++;
	        	}
	        	expBuffer.append(exps[i]);
	        	try{
	        		DataExpression de1 = new DataExpression();
	        		de1.testExpression(expBuffer.toString(), new HashMap());
	        		de1.test(new HashMap());
	        		position += exps[i].length();
	        	} catch (Exception e1){
	        		if (getQueryMarker() != null){
	        			markWithError(position,position + exps[i].length(),exps[i],e.getMessage());
	        		}
	        		// The first failing prefix marks its statement and stops the test.
	        		throw new IllegalArgumentException("syntax error");
	        	}
	        }
	        if (getQueryMarker() != null){
	        	// If every prefix passes on its own, the whole expression is marked with the first
	        	// error.
	        	markWithError(0,expression.length(),expression,e.getMessage());
	        }
	        throw e;
		}
	}
	
    public SearchDataComputationFunction createSearchDataComputationFunction(){
    	SearchDataComputationExpressionFunction result = null;
    	SearchComputationColumnInfo[] columnsGroup = getOperationColumns();
    	// An empty expression creates no function and null is returned.
    	if (expression != null && expression.length() > 0){
    		result = new SearchDataComputationExpressionFunction();
    		result.setExpression(expression);
    		result.setColumnsInfo(columnsGroup);
    		result.setViewColumnsInfo(getViewColumnsInfo());
    	}
    	return result;
    }

	/**
	 * Gets expression.
	 * 
	 * @return {@link #expression}
	 */
	public String getExpression() {
		return expression;
	}

	/**
	 * Sets expression.
	 * 
	 * @param expression expression to set.
	 */
	public void setExpression(String expression) {
		this.expression = expression;
	}

	/**
	 * Gets view columns info.
	 * 
	 * @return {@link #viewColumnsInfo}.
	 */
	public SearchComputationColumnInfo[] getViewColumnsInfo() {
		return viewColumnsInfo;
	}

	/**
	 * Sets view columns info.
	 * 
	 * @param viewColumnsInfo view columns info to set.
	 */
	public void setViewColumnsInfo(SearchComputationColumnInfo viewColumnsInfo[]) {
		this.viewColumnsInfo = viewColumnsInfo;
	}
	
	/**
	 * Returns false.
	 * 
	 * @see SearchComputationOperation#isOptimizedCached()
	 */
	@Override
	public boolean isOptimizedCached() {
		// By default expressions should no use cache optimization.
		return false;
	}
}
