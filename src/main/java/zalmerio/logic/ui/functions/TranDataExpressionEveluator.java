/*
 * Evaluates expressions over a transaction by giving the variables named in the expression text
 * values taken from the transaction and its routines. getVariableInfoFromExp and
 * getTranVariableInfoFromExp scan the text into VariableInfo entries. eveluate then runs
 * prepareVariable on each entry, which fills the shared HashMap through setVariableValue before
 * the expression is evaluated against that map. The same map caches the routines and routine
 * paradigms under "evel-routines" and "evel-routinesParadigm", so each is loaded at most once per
 * map.
 */
package zalmerio.logic.ui.functions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.util.functions.DataExpression;
import zalmerio.eye.data.util.functions.DataExpressionEveluator;
import zalmerio.eye.data.util.functions.DataExpressionHelper;
import zalmerio.eye.data.util.functions.VariableInfo;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.filters.TransactionWrapper;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.routine.data.RoutinesToLbmsConverter;
import zalmerio.logic.ui.data.DbRoutineHandler;

public class TranDataExpressionEveluator extends DataExpressionEveluator{

	public TranDataExpressionEveluator()
	{
		super();
	}
	
	public TranDataExpressionEveluator(DataExpression expr)
	{
		super(expr);
		
	}
	public TranDataExpressionEveluator(String expression)
	{
		super(expression);
	}
	
	protected VariableInfo[] getVariableInfoFromExp(String expression)
	{
		
		ArrayList list = new ArrayList();
		
		// TRAN_TIME and TRAN_APP_NAME are found by plain substring search before the expression is
		// rewritten. The first gets a numeric default of 0, the second an empty-string default.
		if(expression.indexOf("TRAN_TIME") >= 0)
		{
			VariableInfo info = new VariableInfo("TRAN_TIME", 1, new Double(0));
			list.add(info);
		}
		
		if(expression.indexOf("TRAN_APP_NAME") >= 0)
		{
			VariableInfo info = new VariableInfo("TRAN_APP_NAME", 1, "");
			list.add(info);
		}
		expression = DataExpressionHelper.updateExpressionToFunction(expression);
		VariableInfo[] variables = getTranVariableInfoFromExp(expression);
		if(variables != null)
		{
			list.addAll(Arrays.asList(variables));
		}
		
		return (VariableInfo[]) list.toArray(new VariableInfo[list.size()]);
	}
	/**
	 * Scans for tokens of one letter plus digits, optionally followed by '#' and either another
	 * letter-plus-digits token or a word. For "r2#s5" the result has key "r2", index 1, type
	 * "routine", and a reference with key "#s5" and index 4. For "r2#ROUTINE_COUNT" the reference
	 * is a constant with index -1. Null or empty input yields an empty array.
	 */
	public static VariableInfo[] getTranVariableInfoFromExp(String expression)
	{
		ArrayList list = new ArrayList();
		if(expression != null && expression.length() > 0)
		{
			
			// type letter and index, optionally followed by '#' and an inner variable or a constant name
			Pattern pat = Pattern.compile("([a-zA-Z])(\\d+)(\\#((([a-zA-Z])(\\d+))|(\\w+)))?");
			Matcher mat = pat.matcher(expression);
			while(mat.find() == true)
			{
				String type = mat.group(1);
				String indexStr = mat.group(2);
				
				String innerType = mat.group(6);
				String innerIndexStr = mat.group(7);
				String fixName = mat.group(8);
				
				
				if(type != null && type.length() > 0)
				{
					if(indexStr != null && indexStr.length() > 0)
					{
						try
						{
							int index = Integer.parseInt(indexStr);
							Object obj = "";
							// Only a lowercase "n" gives a numeric default of 0, and every other
							// letter gives an empty string. "r" is matched in either case.
							if(type.equals("n"))
							{
								obj = new Double(0);
							}
							VariableInfo info = new VariableInfo(mat.group(0), index - 1, obj);
							
							if(type.equalsIgnoreCase("r"))
							{
								info.setType("routine");
							}
							
							if(innerType != null && innerType.length() > 0)
							{

								index = Integer.parseInt(innerIndexStr);
								obj = "";
								if(innerType.equals("n"))
								{
									obj = new Double(0);
								}
								VariableInfo innerInfo = new VariableInfo(mat.group(3), index - 1, obj);
								info.setRefInfo(innerInfo);
							
								
							}else if(fixName != null && fixName.length() > 0){
								VariableInfo innerInfo = new VariableInfo(fixName, -1, new Double(0));
								innerInfo.setType("constant");
								info.setRefInfo(innerInfo);
							}
							
							list.add(info);
						
						}catch(Exception e){
						}
					}
				}
				
			}
			
		}
		return (VariableInfo[]) list.toArray(new VariableInfo[list.size()]);
	}
	
	public Object eveluate(TransactionWrapper tw, HashMap map)
	{
		if(expr != null && tw != null)
		{
			// The first variable that gets neither a value nor a default stops evaluation, and
			// null is returned.
			for(int i = 0; i < variables.length; i++)
			{
				if(prepareVariable(tw, variables[i], map) == false)
					return null;
			}
			return expr.eveluate(map);
		}
		return null;
	}
	
	protected boolean prepareVariable(TransactionWrapper tw, VariableInfo info, HashMap map)
	{
		// The paradigm is picked once, by the token's index, from the routine paradigms of the
		// transaction's paradigm. It is then stored on the info, so later evaluations reuse it. An
		// index past the end falls back to the default.
		if(info.getType().equalsIgnoreCase("routine"))
		{
			
			RoutineParadigm paradigm = (RoutineParadigm)info.getObj();
			if(paradigm == null)
			{
				RoutineParadigm[] paradigms = getRoutinesParadigm(tw, map);
				if(info.getIndex() >= paradigms.length)
					return this.setVariableValue(info, map, null);
				paradigm = paradigms[info.getIndex()];
				info.setObj(paradigm);
			
			}
						
			Routine[] routines = getRoutines(tw, map);
			if(routines != null && routines.length > 0)
			{
			
			
				// A constant reference selects a count over the routines. Any other reference
				// takes a field of the routine's log record at the reference's index.
				String constant = (info.getRefInfo() != null && info.getRefInfo().getType().equalsIgnoreCase("constant"))? info.getRefInfo().getKey(): null;
				
				if(constant == null)
				{
					for(int i = 0; i < routines.length; i++)
					{
						if(routines[i].getRoutineParadigm().getId().equals(paradigm.getId()))
						{
						
							if(info.getRefInfo() == null)
							{	
								return this.setVariableValue(info, map, routines[i]);
							}
						
							LogRecord record = RoutinesToLbmsConverter.getLogRecordFromRoutine(routines[i]);
							if(record != null)
							{
							
								Object[] data = record.getAllFields();
							
								if(data != null)
								{
									String val = data[info.getRefInfo().getIndex()] == null? null: data[info.getRefInfo().getIndex()].toString();
									
									return this.setVariableValue(info, map, val);
								}
							}
						}
					}
				}else{
					// ROUTINE_COUNT counts the routines of this paradigm, so three matches give
					// 3.0. Other constant names fall through to the default.
					if(constant.equalsIgnoreCase("ROUTINE_COUNT"))
					{
						int count = 0;
						for(int i = 0; i < routines.length; i++)
						{
							if(routines[i].getRoutineParadigm().getId().equals(paradigm.getId()))
							{
								count++;
							}
						}
						return this.setVariableValue(info, map, new Double(count));
						
					}
				}
			}
		}else{
			
			{
				if(info.getKey() != null && info.getKey().equals("TRAN_TIME"))
				{
					long timeDiff = 0;
					// This routine lookup ignores atomic routines. The value is the
					// created-timestamp difference between the last and first routine, so 1000 and
					// 4500 give 3500; it is 0 when there are fewer than two routines.
					Routine[] routines = getRoutines(tw, map, true);
					if(routines != null && routines.length > 1)
					{
						 timeDiff = (routines[routines.length - 1].getCreatedTimeStamp() - routines[0].getCreatedTimeStamp());
						
					}
					return this.setVariableValue(info, map, new Double(timeDiff));
				}

				if(info.getKey() != null && info.getKey().equals("TRAN_APP_NAME"))
				{
					String val = "";
					if(tw.getTransaction() != null && tw.getTransaction().getApplicationName() != null)
					{
						val = tw.getTransaction().getApplicationName();
					}
					return this.setVariableValue(info, map, val);
				}
				
			
			}
			
		}
		return this.setVariableValue(info, map, null);
	}
	
	protected boolean setVariableValue(VariableInfo info, HashMap map, Object obj)
	{
		// A trimmed string that parses as a number is stored as a Double, so " 12 " becomes 12.0.
		// An empty string counts as missing, and any other string is kept untrimmed.
		if(obj != null)
		{
			if(obj instanceof String)
			{
				String val = obj.toString().trim();
				if(val.length() == 0)
					obj = null;
				else
				{
					try
					{
						obj = new Double(val);
					}catch(Exception e){}
					
				}
			}		
		}
		
	
		if(obj == null)
		{
			obj = info.getDefaultObj();
		}
		if(obj == null)
			return false;
		
		map.put(info.getKey(), obj);
		return true;
	}
	
	public Routine[] getRoutines(TransactionWrapper tw, HashMap map){
		return this.getRoutines(tw, map, false);
	}
	
	public Routine[] getRoutines(TransactionWrapper tw, HashMap map, boolean ignoreAtomics){
		
		// The cached array is returned whatever ignoreAtomics is, so the first call on a map
		// decides whether atomic routines were left out.
		Routine[] routines = (Routine[]) map.get("evel-routines");
		if(routines == null)
		{
			DbRoutineHandler rHandler = new DbRoutineHandler(tw.getDsr());
			routines = rHandler.getAllRoutineFromDbForTransactoin(tw.getTransaction(), new HashMap(), ignoreAtomics);
			map.put("evel-routines", routines);
		}
		return routines;
	}
	
	public RoutineParadigm[] getRoutinesParadigm(TransactionWrapper tw, HashMap map){
		
		RoutineParadigm[] paradigms = (RoutineParadigm[]) map.get("evel-routinesParadigm");
		if(paradigms == null)
		{
			paradigms =BrainConfigurationRepository.getRepository().getRoutineParadigmsByTransactionParadigmId(tw.getTransaction().getTransactionParadigmID());
			map.put("evel-routinesParadigm", paradigms);
		}
		return paradigms;
	}
	
	
}
