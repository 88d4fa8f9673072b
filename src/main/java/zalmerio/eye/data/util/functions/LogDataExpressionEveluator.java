/*
 * Evaluates a data expression against one log record, adding filter variables to the usual column
 * and function variables. Variable discovery rewrites -> to # and resolves each filter#key token
 * to a filter collection of the log browsing manager. Evaluation then fills a shared map with one
 * value per variable before the expression itself runs on that map.
 */
package zalmerio.eye.data.util.functions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;

public class LogDataExpressionEveluator extends DataExpressionEveluator {

	/**
	 * The key after filter# is a signed integer, a double-quoted string without inner quotes, or a
	 * word, as in filter#12, filter#"My errors" or filter#errors.
	 */
	public final static Pattern VARIABLES_FILTER_PATTERN = Pattern.compile("filter#((-?\\d+)|(\"[^\"]+\")|(\\w+))"); 
	
	protected LogBrowsingManager lbm = null;
	
	public LogDataExpressionEveluator(){
	}
	
	public LogDataExpressionEveluator(String expression, LogBrowsingManager lbm){
		setLbm(lbm);
		setExpression(expression);
	}
	
	public LogDataExpressionEveluator(DataExpression expr,
			LogBrowsingManager lbm) {
		setLbm(lbm);
		setExpr(expr);
	}


	public LogBrowsingManager getLbm() {
		return lbm;
	}

	public void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
	}

	
	/**
	 * Filter keys are tried as collection ids first and then as collection names. The name map is
	 * built at most once per call, and only when an id lookup misses. A key that matches neither
	 * adds no variable.
	 */
	protected VariableInfo[] getVariableInfoFromExp(String expression) {
		expression = DataExpressionHelper.updateExpressionToFunction(expression);
		VariableInfo[] result = DataExpressionHelper.getVariableInfoFromExp(expression);
		if (lbm!=null && expression.indexOf("filter#")>=0){
			ArrayList<VariableInfo> list = new ArrayList<VariableInfo>();
			list.addAll(Arrays.asList(result));
			Matcher m = VARIABLES_FILTER_PATTERN.matcher(expression);
			HashMap map = null;
			while(m.find()){
				String filterKey = m.group(1);
				if (filterKey == null){
					continue;
				}
				
				if (filterKey.startsWith("\"") && filterKey.endsWith("\"")){
					filterKey = filterKey.substring(1, filterKey.length()-1);
				}
				
				FilterManager mgr = lbm.getFilterManager();
				FilterCollection col = mgr.getFilterCollectionById(filterKey);
				if (col == null){
					if (map == null){
						map = new HashMap();
						List l = mgr.getFilterCollections();
						for (int i=0; i<l.size(); i++){
							FilterCollection fc = (FilterCollection) l.get(i);
							map.put(fc.getName(), fc);
						}
					}
					col = (FilterCollection) map.get(filterKey);					
				}
				if (col!=null){
					VariableInfo info = new VariableInfo(m.group(0), 0, Boolean.FALSE);
					info.setType("filter");
					info.setObj(col);
					list.add(info);
				}
			}
			result = list.toArray(new VariableInfo[list.size()]);
		}
		return result;
	}
	
	/**
	 * Returns null when any variable cannot be supplied, so one unresolved variable cancels the
	 * whole result.
	 */
	public Object eveluate(zalmerio.eye.data.Record rec, HashMap map){
		if (expr == null || rec == null){
			return null;
		}
		for (int i=0; i<variables.length; i++){
			if (!eveluateVariable(rec, map, variables[i])){
				return null;
			}
		}
		return expr.eveluate(map);
	}
	
	/**
	 * A type other than data, filter or function fails the record.
	 */
	protected boolean eveluateVariable(zalmerio.eye.data.Record rec, HashMap map, VariableInfo info){
		if (info.getType().equals("data")){
			return eveluateDataVariable(rec.getAllFields(), map, info);
		}else if (info.getType().equals("filter")){
			return eveluateFilterVariable(rec, map, info);
		}else if (info.getType().equals("function")){
			return eveluateFunctionVariable(rec, map, info);
		}
		return false;
	}
	
	/**
	 * Function values are not computed here; the caller must already have put them in the map
	 * under the token text.
	 */
	protected boolean eveluateFunctionVariable(zalmerio.eye.data.Record rec, HashMap map, VariableInfo info){
		return map.containsKey(info.getKey());
	}
	
	/**
	 * Stores TRUE or FALSE under the token text, for example filter#errors, according to whether
	 * the collection accepts the record.
	 */
	protected boolean eveluateFilterVariable(zalmerio.eye.data.Record rec, HashMap map, VariableInfo info){
		if (info.getObj() == null){
			return false;
		}
		FilterCollection col = (FilterCollection) info.getObj();
		Object obj = col == null ? info.getDefaultObj() : (col.accept(rec) ? Boolean.TRUE: Boolean.FALSE);
		map.put(info.getKey(), obj);
		return true;
		
	}
}
