/*
 * Turns a configured expression into a computed column. setData keeps the raw input as the data
 * pattern and stores the rest as the expression, either taken literally from single quotes or
 * passed through updateBasicData. getDataTransformer and testExpression both first call
 * updateExpressionIndexes, which walks the linked neighbour converters and replaces their column
 * names with tokens such as "s3" or "n4". getDataTransformer then wraps the rewritten expression
 * in an ExpressionDataTransformer and chains any date or timestamp transformers after it, while
 * testExpression only parses it and checks it. getMaskColumn chooses a string, number or date mask
 * from the columnType property.
 */
package zalmerio.eye.admin.converters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.NumberMask;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.functions.DataExpression;
import zalmerio.eye.data.util.functions.DataExpressionEveluator;
import zalmerio.eye.data.util.functions.DataExpressionHelper;
import zalmerio.eye.data.util.transformers.DateDataTransformer;
import zalmerio.eye.data.util.transformers.DateDiffTransformer;
import zalmerio.eye.data.util.transformers.DatePatternTransformer;
import zalmerio.eye.data.util.transformers.ExpressionDataTransformer;
import zalmerio.eye.data.util.transformers.MultiDataTransformer;
import zalmerio.eye.data.util.transformers.TimestampDataTransformer;
import zalmerio.eye.util.ZalmerioUtil;

public class ExpressionZalmerioConverter extends ZalmerioConverter{
	protected String expression = "";
	/**
	 * Read from configuration when each instance is created, falling back to "MM/dd/yyyy";
	 * getMaskColumn uses it to complete a dateFormat that has no day or month part.
	 */
	protected String defaultDateFormat = Configuration.getInstance().getPropertiesManager().
			getProperty("defaultDateFormat","MM/dd/yyyy");

	public ExpressionZalmerioConverter(){}

	public ExpressionZalmerioConverter(String expression){
		this.expression = expression;
	}

	public void setData(String data){
		// The data pattern receives the input before any quotes are stripped or settings parsed.
		setDataPattern(data);
		boolean checkForBasicData = true;
		// Quoted input is taken literally: the quotes are dropped and settings parsing is skipped,
		// so "'a,b=c'" gives the expression "a,b=c".
		if (data.startsWith("'") && data.endsWith("'")){
			data = data.substring(1,data.length()-1);
			checkForBasicData = false;
		}
		if (checkForBasicData){
			int index = data.indexOf(",");
			// Only input with a comma and an "=" after its first character goes through
			// updateBasicData, and that call's return value becomes the expression.
			if (index >0){ // parse columnName
				int index1 = data.indexOf("=");
				if (index1>0) {
					data = updateBasicData(data);
				}
			}
		}
		expression = data.trim();
	}

	public MaskColumn getMaskColumn(){
		// StringMask is the result unless columnType is "number", "date" or "timestamp"; a date
		// type with no usable format also stays a StringMask.
		MaskColumn mask = new StringMask();
		String columnType = prop.getProperty("columnType");
		if (columnType != null && columnType.length() > 0){
			if (columnType.equalsIgnoreCase("number")){
				mask = new NumberMask();
			} else if (columnType.equalsIgnoreCase("date") || columnType.equalsIgnoreCase("timestamp")){
				String dateFormat = prop.getProperty("dateUIFormat");
				// dateUIFormat is used exactly as given; only the fallback dateFormat gets
				// completed below.
				if (dateFormat == null || dateFormat.length() == 0){
					dateFormat = prop.getProperty("dateFormat");
					if (dateFormat !=null && dateFormat.length() >0){
						// A format with no "d" and no "M" gets defaultDateFormat prepended, so
						// "HH:mm" becomes "MM/dd/yyyy HH:mm"; otherwise a format missing "y" gets
						// "yyyy " prepended, so "dd-MM" becomes "yyyy dd-MM".
						if (dateFormat.indexOf("d") ==-1 && dateFormat.indexOf("M") ==-1 && defaultDateFormat != null && defaultDateFormat.length()>0){
							dateFormat = defaultDateFormat + " " + dateFormat;
						} else if (dateFormat.indexOf("y") == -1){
							dateFormat = "yyyy " + dateFormat;
						}
					}
				}

				if (dateFormat != null && dateFormat.length() > 0){
					// localeView takes precedence over locale.
					String localeStr = prop.getProperty("localeView");
					if (localeStr == null || localeStr.length() == 0)
						localeStr = prop.getProperty("locale");
					DateMask dateMask = new DateMask(dateFormat,localeStr);
					mask = dateMask;
					String timezone = prop.getProperty("timezone");
					// The timezone is set only when the final format contains none of "d", "M" or
					// "y", that is, a format made of time fields only.
					if (timezone != null && timezone.length() > 0 && 
							(dateFormat.indexOf("d") ==-1 && dateFormat.indexOf("M") ==-1 && dateFormat.indexOf("y") == -1)) {
						dateMask.setTimeZoneID(timezone);										
					}
				}

			}
		}			
			// The chosen mask, whichever type it is, gets its column name from updateColumnName.
			updateColumnName(mask);			
		return mask;
	}

	public String getPattern(){
		return "";
	}

	public String getType(){
		return "expression";
	}
	/**
	 * Collects the named neighbours by walking forward through next and then backward through
	 * prev. This converter itself is not included. When two converters share a name, the one
	 * reached later wins, so one found backward replaces one found forward.
	 */
	protected Map getConverterByNames(){
		ZalmerioConverter result = next;		
		HashMap map = new HashMap();
		
		while (result != null){
			if (result.getColumnName() != null && result.getColumnName().length() >0)
				map.put(result.getColumnName(),result);
			result = result.next;
		}
		
		result = prev;
		while (result != null){
			if (result.getColumnName() != null && result.getColumnName().length() >0) 
				map.put(result.getColumnName(),result);
			result = result.prev;
		}
		
		return map;
	}
	/**
	 * replaces the names of related converters in the expression with their column indexes
	 */
	protected String updateExpressionIndexes(String exp){
		// If "column." appears anywhere in the expression, every name is matched with that prefix.
		boolean useColumnPrefix = exp.indexOf("column.")>=0;
		String result = exp;
		Map map = getConverterByNames();
		Collection col = map.keySet();
		String[] arr = (String[])col.toArray(new String[col.size()]);
		// Names are replaced longest first, with ties in alphabetical order, so a name such as
		// "size" cannot eat the start of "sizeMax" before that longer name is replaced.
		if (arr.length > 1){
			Arrays.sort(arr,new Comparator<String>(){

				public int compare(String o1, String o2) {
					int result = o2.length() - o1.length();
					if (result ==0) return o1.compareTo(o2);
					return result;
				}
				
			});
		}
		for (int j=0; j<arr.length; j++){
			String name = arr[j];
			if (useColumnPrefix) name = "column." + name;
			ZalmerioConverter converter = (ZalmerioConverter) map.get(arr[j]);
			// A converter that returns extended names has those names replaced before its own
			// name.
			String[] names = converter.getConveterExtNames(true);
			if (names != null && names.length != 0) {
				// The token number depends on each name's position before sorting, so that
				// position is saved here.
				HashMap<String, Integer> origIndices = new HashMap<String, Integer>();
				//remember the original position of each name before sorting
				for (int i=0; i < names.length; i++){					
					String currentName = names[i];
					origIndices.put(currentName, new Integer(i));
				}
				if (names.length > 1){
					Arrays.sort(names, new Comparator<String>(){
						public int compare(String o1, String o2) {
							int result = o2.length() - o1.length();
							if (result ==0) return o1.compareTo(o2);
							return result;
						}						
					});
				}
				// Extended names always get the "s" prefix; only the converter's own name can get
				// "n".
				String type = "s";
				for (int i=0; i < names.length; i++){
					String n = names[i];
					int origIndex = origIndices.get(n).intValue();
					if (useColumnPrefix) n = "column." + n;
					// For example, with getColumnIndex() 5 and three extended names, original
					// positions 0, 1 and 2 become "s3", "s4" and "s5", and the converter's own
					// name becomes "s6" or "n6".
					int l = converter.getColumnIndex() - names.length + 1 + origIndex;
					result = ZalmerioUtil.replaceAll(result,n, type + l,false);
				}
				if (converter.getType().equals("number")) type = "n";
				// Runs after the extended names, so a longer extended name that contains this name
				// has already been rewritten.
				result = ZalmerioUtil.replaceAll(result,name, type + (converter.getColumnIndex()+1),false);					
			} else {
				String type = "s";
				//expression base on single index				
				if (converter.getType().equals("number")) type = "n";
				// For example, a "number" converter at index 2 becomes "n3", and any other type at
				// index 2 becomes "s3".
				result = ZalmerioUtil.replaceAll(result,name, type + (converter.getColumnIndex()+1),false);				
			}
		}
		return result;
	}
	/**
	 * The expression transformer always goes first, followed by any date or timestamp transformers
	 * and then whatever the superclass transformer adds. A single entry is returned directly, and
	 * several are wrapped in a MultiDataTransformer in list order.
	 */
	public DataPatternTransformer getDataTransformer(){
		List list = new ArrayList();
		//get expression and update column indexes
		String exp = updateExpressionIndexes(expression);
		ExpressionDataTransformer result = new ExpressionDataTransformer(exp,getColumnIndex());
		String forwardOnly = prop.getProperty("forwardOnly");
		// Only "true" or "false", in any letter case, changes the setting; any other value keeps
		// the transformer's default.
		if (forwardOnly != null){
			if (forwardOnly.equalsIgnoreCase("true")) result.setForwardOnly(true);
			else if (forwardOnly.equalsIgnoreCase("false")) result.setForwardOnly(false);
		}
		String storeData = prop.getProperty("storeData");
		if (storeData != null){
			if (storeData.equalsIgnoreCase("true")) result.setStoreData(true);
			else if (storeData.equalsIgnoreCase("false")) result.setStoreData(false);
		}
		list.add(result);		
		String columnType = prop.getProperty("columnType");
		if (columnType != null && columnType.length() > 0){
			if (columnType.equalsIgnoreCase("date")){
				String dateFormat = prop.getProperty("dateFormat");
				// The date branch adds transformers only when dateFormat is set; the timezone
				// property takes precedence over getTimezoneSourceId().
				if (dateFormat != null && dateFormat.length() > 0){
					DateDataTransformer dateTrans = new DateDataTransformer(getColumnIndex(),dateFormat);
					String localeStr = prop.getProperty("locale");
					if (localeStr != null && localeStr.length() > 0){
						dateTrans.setLocale(localeStr);
					}
					String timezone = prop.getProperty("timezone");
					if (timezone != null && timezone.length()>0){
						dateTrans.updateTimeZone(timezone);
					}else if (getTimezoneSourceId() != null)
						dateTrans.updateTimeZone(getTimezoneSourceId());
					list.add(dateTrans);
					String property = prop.getProperty("timeDiff");
					long diff = 0;
					if (property != null){
						try{
							// A value that does not parse leaves diff at 0, so no
							// DateDiffTransformer is added.
							diff = Long.parseLong(property);
						}catch(Exception ignore){}
					}
					if (diff != 0){
						list.add(new DateDiffTransformer(getColumnIndex(),diff,false));
					}
					String dateSource = prop.getProperty("dateSource");
					if (dateSource != null){
						// A null result from createTransformerForDateSource is skipped.
						DatePatternTransformer secondaryDateTransformer = createTransformerForDateSource(dateSource, dateFormat);
						if (secondaryDateTransformer != null){
							list.add(secondaryDateTransformer);
						}
					}							
				}
			}else if (columnType.equalsIgnoreCase("timestamp")){
				TimestampDataTransformer dateTrans = new TimestampDataTransformer(new int[]{getColumnIndex()});
				String property = prop.getProperty("timeDiff");
					// timeDiff is used twice here: a positive value becomes the timestamp product,
					// and any non-zero value also adds a DateDiffTransformer. For example, "5"
					// does both, while "-5" only adds the diff transformer.
					long product = 0;
					if (property != null){
						try{
							product = Long.parseLong(property);
						}catch(Exception ignore){}
					}
					if (product >0){
						dateTrans.setProduct(product);
					}					
					list.add(dateTrans);
					property = prop.getProperty("timeDiff");
					long diff = 0;
					if (property != null){
						try{
							diff = Long.parseLong(property);
						}catch(Exception ignore){}
					}
					if (diff != 0){
						list.add(new DateDiffTransformer(getColumnIndex(),diff,false));
					}		
			}
		}		
		DataPatternTransformer transformer = super.getDataTransformer();
		// Anything the superclass transformer adds goes after the transformers built above.
		if (transformer != null) transformer.addTransformerToList(list);
		if (list.size()>0){
			if (list.size() == 1){
				return (DataPatternTransformer)list.get(0);
			}
			return new MultiDataTransformer((DataPatternTransformer[])
					list.toArray(new DataPatternTransformer[list.size()]));
		}
		return null;
	}

	/**
	 * Uses the same name-to-index rewriting as getDataTransformer and returns false when parsing
	 * yields no expression; any exception from parsing or testing reaches the caller.
	 */
	public boolean testExpression() throws Exception{
		String exp = updateExpressionIndexes(expression);
		if (exp != null){
			DataExpressionEveluator eveluator = new DataExpressionEveluator(exp);
			DataExpression expr = eveluator.getExpr();
			if (expr != null)
				return DataExpressionHelper.testExpression(expr);
		}
		return false;
	}

	public boolean isPatternColumn(){
		return false;
	}

	public String getExpression(){
		return expression;
	}
	
}
