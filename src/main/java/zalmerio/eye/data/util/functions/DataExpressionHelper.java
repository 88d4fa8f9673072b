/*
 * Finds variable tokens such as n1 or f2 in expression text and turns them into VariableInfo
 * records. It also maps column types to the one-letter prefixes those tokens use, swaps between
 * the -> and # spellings of an expression, and checks an expression, pinpointing the first line
 * that causes a syntax error.
 */
package zalmerio.eye.data.util.functions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.data.masks.MaskColumn;

public class DataExpressionHelper {

	public static final Pattern VARIABLES_EXP_PATTERN = Pattern.compile("([a-z]+)(\\d+)");
			
	
	/**
	 * A match of letters followed by digits is kept only when the letter run is one character
	 * long. For "n1+abc2+f3" this yields n1 with index 0 and default 0.0, and f3 with index 2,
	 * default "" and type "function"; abc2 is skipped. Digits too long for an int fail parsing,
	 * and that token is dropped.
	 */
	public static VariableInfo[] getVariableInfoFromExp(String expression){
		ArrayList<VariableInfo> list = new ArrayList<VariableInfo>();
		if (expression!=null && expression.length()>0){
			Matcher mat = VARIABLES_EXP_PATTERN.matcher(expression);
			while(mat.find()){
				String type = mat.group(1);
				String indexStr = mat.group(2);
				if (type!=null && type.length()==1){
					if (indexStr!=null && indexStr.length()>0){
						try{
							int index = Integer.parseInt(indexStr);
							Object obj = "";
							if (type.equals("n") || type.equals("d")){
								obj = Double.valueOf(0);
							}
							VariableInfo info = new VariableInfo(mat.group(0), index-1, obj);
							if (type.equals("f")){
								info.setType("function");
							}
							list.add(info);
						}catch(Exception e){}
					}
				}
			}
		}
		return list.toArray(new VariableInfo[list.size()]);
	}
	
	public static String getTypeForColumn(MaskColumn col){
		return getTypeForColumn(col.getType());
	}
	
	/**
	 * Any type other than number or date, including an unknown one, maps to the string prefix "s".
	 */
	public static String getTypeForColumn(String type){
		if (type.equals("number")){
			return "n";
		}else if (type.equals("date")){
			return "d";
		}else{
			return "s";
		}
	}
	
	public static String updateExpressionToFunction(String expression){
		if (expression==null){
			return null;
		}
		return expression.replaceAll("\\-\\>", "\\#");
	}
	
	public static String updateFunctionToExpression(String function){
		if (function==null){
			return null;
		}
		return function.replaceAll("\\#", "\\-\\>");
	}
	
	/**
	 * An error whose message lacks "syntax error", or has no message at all, counts as a pass.
	 * Otherwise ever longer line prefixes are re-tested, and the first failing prefix is reported
	 * with its 1-based line number; if no prefix fails, the original error is rethrown.
	 */
	public static boolean testExpression(DataExpression de) throws Exception{
		final HashMap map = new HashMap();
		try{
			de.initExpression();
			de.test(map);
		}catch(Exception e){
			String message = e.getMessage();
			if (message!=null){
				message = message.toLowerCase();
				if (message.indexOf("syntax error")<0){
					return true;
				}
				
				String expression = de.getExpression();
				if (e instanceof DataExpressionException){
					String exp = ((DataExpressionException)e).getExpression();
					if (exp!=null && exp.length()>0){
						expression = exp.trim();
					}
				}
				// re-test the expression line by line to locate the first failing line
				String[] exps = expression.split("\r?\n");
				StringBuffer expBuffer = new StringBuffer();
				for (int i=0; i<exps.length; i++){
					expBuffer.append(exps[i]).append("\n");
					try{
						DataExpression de1 = new DataExpression();
						de1.testExpression(expBuffer.toString(), new HashMap());
						de1.test(new HashMap());
					}catch(Exception e1){
						throw new IllegalArgumentException("syntax error in line "+(i+1)+" - "+exps[i]);
					}					
				}
				throw e;
			}
		}
		return true;
	}
}
