/*
 * Holds a context string, a key and two long values, firstData and lastData, which default to -1.
 * It converts to and from a ContextInfo XML element: the two longs are written as attributes and
 * the context as CDATA text. The key is neither written nor read by the XML methods, so it is lost
 * in an XML round trip and is kept only in memory or through Java serialization.
 */
package zalmerio.eye.site.statistics.result;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * The info for a context statistics result
 * */
public class StatisticsContextInfo implements Serializable
{
	private static final long serialVersionUID = -4546082770469325305L;
	public static final String STATISTICS_CONTEXT_INFO_TAG = "ContextInfo";
	public static final String CONTEXT_ATT = "context";
	public static final String FIRST_DATA_ATT = "firstData";
	public static final String LAST_DATA_ATT = "lastData";

	protected String context;
	protected String key;
	/**
	 * -1 means no value; the XML reader also falls back to -1 when the attribute is missing.
	 */
	protected long firstData = -1;
	protected long lastData = -1;
	
	public StatisticsContextInfo()
	{
	}

	public StatisticsContextInfo(String context, String key)
	{
		this.context = context;
		this.key = key;
	}
	
	/**
	 * The key stays null when this constructor is used.
	 */
	public StatisticsContextInfo(String context, long firstData, long lastData)
	{
		this.context = context;
		this.firstData = firstData;
		this.lastData = lastData;
	}
	
	public void setConfiguration(Element elem)
	{
		// The context is taken from the element's text content, not from the context attribute.
		setContext(XMLUtil.getElementData(elem));
		setFirstData(XMLUtil.getAttribute(elem, FIRST_DATA_ATT, -1L));
		setLastData(XMLUtil.getAttribute(elem, LAST_DATA_ATT, -1L));
	}
	
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(STATISTICS_CONTEXT_INFO_TAG);
		elem.setAttribute(FIRST_DATA_ATT, String.valueOf(getFirstData()));
		elem.setAttribute(LAST_DATA_ATT, String.valueOf(getLastData()));
		
		// A null context writes no CDATA child, so the element carries only its two attributes.
		if(context != null)
		{
			elem.appendChild(doc.createCDATASection(context));
		}
		return elem;
	}
	
	
	public String getContext()
	{
		return context;
	}
	public void setContext(String context)
	{
		this.context = context;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public long getFirstData()
	{
		return firstData;
	}

	public void setFirstData(long firstData)
	{
		this.firstData = firstData;
	}

	public long getLastData()
	{
		return lastData;
	}

	public void setLastData(long lastData)
	{
		this.lastData = lastData;
	}	
	
}
