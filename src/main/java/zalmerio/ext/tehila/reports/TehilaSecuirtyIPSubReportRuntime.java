/*
 * Holds the source and destination IPsResult of the IP sub-report and stores them in XML as
 * children of the runtime element, told apart by a key attribute of "src" or "dst".
 * getConfiguration writes only the non-null results, and setConfiguration reads back each child
 * named IPsResult and assigns it by that key.
 */
package zalmerio.ext.tehila.reports;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.SubReportRuntime;
import zalmerio.eye.util.XMLUtil;

public class TehilaSecuirtyIPSubReportRuntime extends SubReportRuntime
{
	public static final String KEY_ATT = "key";
	public static final String SRC_KEY = "src";
	public static final String DST_KEY = "dst";
	
	protected IPsResult srcResult;
	protected IPsResult dstResult;
	
	public IPsResult getDstResult()
	{
		return dstResult;
	}
	public void setDstResult(IPsResult dstResult)
	{
		this.dstResult = dstResult;
	}
	public IPsResult getSrcResult()
	{
		return srcResult;
	}
	public void setSrcResult(IPsResult srcResult)
	{
		this.srcResult = srcResult;
	}

	public Element getConfiguration(Document doc)
	{
		Element elem =super.getConfiguration(doc);
		if(srcResult !=null)
		{
			Element e = srcResult.getConfiguration(doc);
			if(e!=null)
			{
				e.setAttribute(KEY_ATT,SRC_KEY);
				elem.appendChild(e);
			}
		}
		if(dstResult !=null)
		{
			Element e = dstResult.getConfiguration(doc);
			if(e!=null)
			{
				e.setAttribute(KEY_ATT,DST_KEY);
				elem.appendChild(e);
			}
		}
		return elem;
	}

	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		List list = XMLUtil.getChildsElementsByTagName(elem, "IPsResult");
		for(int i=0;i<list.size();i++)
		{
			Element element = (Element)list.get(i);
			IPsResult result = new IPsResult();
			result.setConfiguration(element);
			// The key is compared ignoring case. An element with no key or another value is parsed
			// and then dropped, and a later element with the same key replaces an earlier one.
			String key = XMLUtil.getAttribute(element,KEY_ATT,null);
			if(key!=null)
			{
				if(key.equalsIgnoreCase(SRC_KEY))
				{
					setSrcResult(result);
				}else if(key.equalsIgnoreCase(DST_KEY))
				{
					setDstResult(result);
				}
			}
		}
	}
	
	
}
