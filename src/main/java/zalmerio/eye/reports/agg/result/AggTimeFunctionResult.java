/*
 * Holds a time-window result made of per-function entries, where each FunctionResult carries a
 * function key and a data string. Entries are kept in insertion order in functions and indexed by
 * function key in functionsMap, and addFunctionResult updates both. The DOM round-trip adds
 * "FunctionResult" children on top of the base attributes, and write emits one line per entry.
 * removeOther cuts the result down to a single function.
 */
package zalmerio.eye.reports.agg.result;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class AggTimeFunctionResult extends AggTimeCaseResult
	{
	protected List functions = new ArrayList();
	protected HashMap functionsMap = new HashMap();
	/**
	 * Set by the one-argument constructor and by setDim.
	 */
	protected String key;

	public static final String AGG_TIME_FUNCTIONS_RESULT_CLASS_KEY = "4";

	public AggTimeFunctionResult()
		{
		}

	public AggTimeFunctionResult(String key)
		{
		this.key = key;
		}

	public void setConfiguration(Element elem)
		{
		if (elem == null)
			return;

		super.setConfiguration(elem);

		List list = XMLUtil.getChildsElementsByTagName(elem, "FunctionResult");

		for (int i = 0; i < list.size(); i++)
			{
			Element e = (Element) list.get(i);

			FunctionResult result = new FunctionResult();
			result.setConfiguration(e);

			addFunctionResult(result);
			}

		}

	public Element getConfiguration(Document doc)
		{
		Element e = super.getConfiguration(doc);

		for (int i = 0; i < functions.size(); i++)
			{
			FunctionResult result = (FunctionResult) functions.get(i);

			Element elem = result.getConfiguration(doc);
			if (elem != null)
				e.appendChild(elem);
			}

		return e;

		}

	public void write(OutputStream os, String parentId) throws Exception
		{
		String sep = "*;*";	
		StringBuffer sb = new StringBuffer();

		// Each line has eight fields: class key, parent, start, end, frame key, function key, data
		// and a closing "-". Unlike the other result types, it has no total or timestamp column,
		// and the data is written without line-break replacement.
		for (int i = 0; i < functions.size(); i++)
			{
			FunctionResult result = (FunctionResult) functions.get(i);

			sb.append(getClassKey() + sep);
			sb.append((parentId != null ? parentId : "-") + sep);
			sb.append(getStartTime() + sep);
			sb.append(getEndTime() + sep);
			sb.append((getFrameKey() != null ? getFrameKey() : "-") + sep);
			sb.append(result.getFunctionKey() + sep);
			
			sb.append(result.getData() + sep);
			sb.append("-");
			sb.append("\n");
			}
		
		String enc = getEncoding();
		
		byte[] bytes = enc == null?sb.toString().getBytes():sb.toString().getBytes(enc);
	        
		os.write(bytes);
		}

	public List getFunctions()
		{
		return functions;
		}

	public void setFunctions(List functions)
		{
		this.functions = functions;
		}

	public FunctionResult[] getFunctionResults()
		{
		return (FunctionResult[]) functions.toArray(new FunctionResult[functions.size()]);
		}

	public FunctionResult getFunctionResultByKey(String key)
		{
		return (FunctionResult) functionsMap.get(key);
		}

	public void addFunctionResult(String functionKey, String data)
		{
		addFunctionResult(new FunctionResult(functionKey, data));
		}

	public void addFunctionResult(FunctionResult result)
		{
		functions.add(result);
		// A repeated function key adds a second list entry, while the map keeps only the later
		// one.
		functionsMap.put(result.getFunctionKey(), result);
		}

	public String getKey()
		{
		return key;
		}

	/**
	 * Despite its name, this assigns the key field.
	 */
	public void setDim(String key)
		{
		this.key = key;
		}
	
	public String getClassKey()
		{
		// "default" has no entry in classKeys, so getClassStringFromKey returns null for lines
		// written by this class.
		return "default";
		}
	
	// Keeps only the result with the given function key, if present
	public void removeOther(String functionKey)
		{
		FunctionResult result = getFunctionResultByKey(functionKey);
		if (result!= null)
			{
			// Both collections are cleared so that the list and map stay in step, and the kept
			// entry survives because it is held in a local. An unknown key leaves everything
			// unchanged.
			functions.clear();
			functionsMap.clear();
			addFunctionResult(result);
			}
		}
	}
