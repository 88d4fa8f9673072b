/*
 * Pairs one dimension context with its count and serializes them as a "DimResult" element that has
 * a total attribute and the context as CDATA text. sourceUnit travels with the object but is not
 * serialized.
 */
package zalmerio.eye.reports.agg.result;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.util.XMLUtil;

public class DimResult
	{
	public static final String DIM_RESULT_TAG = "DimResult";
	public static final String TOTAL_ATT = "total";

	protected String context;
	protected long total;
	
	protected ReportRuntimeUnit sourceUnit = null;

	public DimResult()
		{

		}

	public DimResult(String context, long total)
		{
		this.context = context;
		this.total = total;
		}

	public String getContext()
		{
		return context;
		}

	public void setContext(String context)
		{
		this.context = context;
		}

	public long getTotal()
		{
		return total;
		}

	public void setTotal(long total)
		{
		this.total = total;
		}

	public void setConfiguration(Element elem)
		{
		if (elem == null)
			return;
		// A missing total defaults to 0.
		setTotal(XMLUtil.getAttribute(elem, TOTAL_ATT, 0L));

		setContext(XMLUtil.getElementData(elem, true));
		}

	public Element getConfiguration(Document doc)
		{
		Element e = doc.createElement(DIM_RESULT_TAG);
		e.setAttribute(TOTAL_ATT, String.valueOf(getTotal()));
		if (context != null)
			{
			// Contexts over 300 characters are cut to their first 300 plus "...", so a
			// 450-character context becomes 303. These steps overwrite the context field itself,
			// so getContext returns the shortened, filtered text after serialization.
			if (context.length() > 300)
				context = context.substring(0, 300) + "...";
				
			// Drops every character that is neither printable ASCII nor whitespace, such as a NUL
			// or an accented letter, while tabs and newlines stay. Because this runs after
			// truncation, the result can be shorter than 303 characters.
			context = context.replaceAll("[^\\p{Print}\\p{Space}]", "");	
			e.appendChild(doc.createCDATASection(context));
			}

		return e;

		}

	protected String getInstanceKey()
		{
		return this.getClass().getName();
		}
	
	

	public ReportRuntimeUnit getSourceUnit()
		{
		return sourceUnit;
		}

	public void setSourceUnit(ReportRuntimeUnit sourceUnit)
		{
		this.sourceUnit = sourceUnit;
		}
	}
