/*
 * Describes the origin of an aggregated result by source type, source id and filter id, and
 * round-trips that description through a "SourceInfo" DOM element. createSourceInfo finds the
 * first such child element, builds the class named in its classKey attribute through
 * ClassResourceManager, and then hands the element to that object's setConfiguration.
 * getConfiguration writes the runtime class name back into classKey, so a subclass comes back as
 * the same subclass.
 */
package zalmerio.eye.reports.agg.result;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;

public class AggSourceInfo
	{
	public static final String SOURCE_INFO_ELE = "SourceInfo";

	public static final String CLASS_KEY_ATT = "classKey";
	public static final String SOURCE_TYPE_ATT = "type";
	public static final String SOURCE_ID_ATT = "sourceId";
	public static final String SOURCE_FILTER_ATT = "filterId";

	public static final String SOURCE_LOG_TYPE = "log";
	public static final String SOURCE_TRANSACTION_TYPE = "transaction";

	protected String sourceType = "";
	protected String sourceId = "";
	/**
	 * Starts as null, unlike the other two fields, so a fresh instance leaves the filterId
	 * attribute out of getConfiguration until it is set.
	 */
	protected String filterId = null;

	public void setConfiguration(Element elem)
		{
		// Each attribute is read with an empty-string default, so a missing attribute gives ""
		// rather than keeping the field's prior value.
		setSourceType(XMLUtil.getAttribute(elem, SOURCE_TYPE_ATT, ""));
		setSourceId(XMLUtil.getAttribute(elem, SOURCE_ID_ATT, ""));
		setFilterId(XMLUtil.getAttribute(elem, SOURCE_FILTER_ATT, ""));
		}

	public Element getConfiguration(Document doc)
		{
		Element e = doc.createElement(SOURCE_INFO_ELE);
		// The concrete class name stored here is what createSourceInfo later instantiates.
		e.setAttribute(CLASS_KEY_ATT, this.getClass().getName());
		if (getSourceType() != null)
			e.setAttribute(SOURCE_TYPE_ATT, getSourceType());
		if (getSourceId() != null)
			e.setAttribute(SOURCE_ID_ATT, getSourceId());
		if (getFilterId() != null)
			e.setAttribute(SOURCE_FILTER_ATT, getFilterId());

		return e;
		}

	public String getFilterId()
		{
		return filterId;
		}

	public void setFilterId(String filterId)
		{
		this.filterId = filterId;
		}

	public String getSourceId()
		{
		return sourceId;
		}

	public void setSourceId(String sourceId)
		{
		this.sourceId = sourceId;
		}

	public String getSourceType()
		{
		return sourceType;
		}

	public void setSourceType(String sourceType)
		{
		this.sourceType = sourceType;
		}

	public static AggSourceInfo createSourceInfo(Element parentElem)
		{
		Element elem = XMLUtil.getFirstElementByTagName(parentElem, SOURCE_INFO_ELE);
		AggSourceInfo result = null;
		if (elem != null)
			{
			// With no classKey attribute, no object is built and null is returned.
			String classKey = XMLUtil.getAttribute(elem, CLASS_KEY_ATT, null);
			if (classKey != null)
				{
				// The named class must extend AggSourceInfo for this cast to succeed.
				result = (AggSourceInfo) ClassResourceManager.createObject(classKey);

				if (result != null)
					result.setConfiguration(elem);
				}
			}

		return result;
		}
	}
