/*
 * Extends KnowledgePattern under the FilterPattern element with one flag, isRegExpFilter. The flag
 * is read from and written to an attribute of the same name, in addition to whatever the base
 * class stores.
 */
package zalmerio.eye.knowledge.syntax;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.common.KnowledgePattern;
import zalmerio.eye.util.XMLUtil;

public class SyntaxFilterPattern extends KnowledgePattern
{
	public static final String FILTER_PATTERN_ELE = "FilterPattern";
	public static final String IS_REGEXP_FILTER_ATT = "isRegExpFilter";
	
	protected boolean isRegExpFilter = false;
	
	
	public SyntaxFilterPattern()
	{
		super();
	}
	
	
	protected String getDocumentKey()
	{
		return FILTER_PATTERN_ELE;
	}
	
	
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);

		// The flag defaults to false when the attribute is absent.
		setRegExpFilter(XMLUtil.getAttribute(elem, IS_REGEXP_FILTER_ATT, false));
	}
	
	
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);

		// Always written, so a saved element records the flag explicitly even when it is false.
		elem.setAttribute(IS_REGEXP_FILTER_ATT, String.valueOf(isRegExpFilter()));
		
		return elem;
	}
	
	
	public boolean isRegExpFilter() {
		return isRegExpFilter;
	}

	public void setRegExpFilter(boolean isRegExpFilter) {
		this.isRegExpFilter = isRegExpFilter;
	}

	
	
}
