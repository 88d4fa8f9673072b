/*
 * Holds a time-window result split by dimension context, where each DimResult pairs a context
 * string with its count. Entries are kept in insertion order in contexts and are indexed by
 * context in contextsMap, and addDimResult updates both. setConfiguration reads the base
 * attributes and then the DimResult children, and getConfiguration appends those children. write
 * emits one line per entry, putting dim and context in the columns the base class fills with
 * placeholders.
 */
package zalmerio.eye.reports.agg.result;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class AggTimeDimsResult extends AggTimeCaseResult
	{
	protected List contexts = new ArrayList();
	protected HashMap contextsMap = new HashMap();
	protected String dim;

	public static final String AGG_TIME_DIMS_RESULT_CLASS_KEY = "2";

	public AggTimeDimsResult()
		{
		}

	public AggTimeDimsResult(String dim)
		{
		this.dim = dim;
		}

	public void setConfiguration(Element elem)
		{
		if (elem == null)
			return;

		super.setConfiguration(elem);

		List list = XMLUtil.getChildsElementsByTagName(elem, DimResult.DIM_RESULT_TAG);

		for (int i = 0; i < list.size(); i++)
			{
			Element e = (Element) list.get(i);

			DimResult result = new DimResult();
			result.setConfiguration(e);

			addDimResult(result);
			}

		}

	public Element getConfiguration(Document doc)
		{
		Element e = super.getConfiguration(doc);

		for (int i = 0; i < contexts.size(); i++)
			{
			DimResult result = (DimResult) contexts.get(i);

			Element elem = result.getConfiguration(doc);
			if (elem != null)
				e.appendChild(elem);
			}

		return e;

		}

	/**
	 * Writes one line per DimResult, so an empty contexts list writes zero bytes.
	 */
	public void write(OutputStream os, String parentId) throws Exception
		{
		String sep = "*;*";	
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < contexts.size(); i++)
			{
			DimResult result = (DimResult) contexts.get(i);

			sb.append(getClassKey() + sep);
			sb.append((parentId != null ? parentId : "-") + sep);
			sb.append(getStartTime() + sep);
			sb.append(getEndTime() + sep);
			sb.append((getFrameKey() != null ? getFrameKey() : "-") + sep);
			// Each line carries the count for its own context rather than the window's total.
			sb.append(result.getTotal() + sep);
			sb.append((getDim() != null ? getDim() : "-") + sep);
			
			String context = result.getContext() == null?"-":result.getContext();
			// Runs of line breaks become one "<br>", so "a\r\nb\n\nc" is written as "a<br>b<br>c"
			// and the record stays on one line.
			if (context.indexOf("\n") >= 0)
				context = context.replaceAll("\r*\n+", "<br>");
			
			sb.append(context + sep);
			sb.append(System.currentTimeMillis() + sep);
			sb.append("-");
			sb.append("\n");
			}
		
		String enc = getEncoding();
		
		byte[] bytes = enc == null?sb.toString().getBytes():sb.toString().getBytes(enc);
		
		os.write(bytes);
		
		}
	
	public List getContexts()
		{
		return contexts;
		}

	public void setContexts(List contexts)
		{
		// Only the list is replaced, and getDimResultByContext still reads contextsMap.
		this.contexts = contexts;
		}

	public DimResult[] getDimsResults()
		{
		return (DimResult[]) contexts.toArray(new DimResult[contexts.size()]);
		}

	public DimResult getDimResultByContext(String context)
		{
		return (DimResult) contextsMap.get(context);
		}

	public void addDimResult(String context, long total)
		{
		addDimResult(new DimResult(context, total));
		}

	public void addDimResult(DimResult result)
		{
		contexts.add(result);
		// A duplicate context adds a second list entry, while the map keeps only the later one.
		contextsMap.put(result.getContext(), result);
		}

	public String getDim()
		{
		return dim;
		}

	public void setDim(String dim)
		{
		this.dim = dim;
		}
	
	public String getClassKey()
		{
		return AGG_TIME_DIMS_RESULT_CLASS_KEY;
		}
	}
