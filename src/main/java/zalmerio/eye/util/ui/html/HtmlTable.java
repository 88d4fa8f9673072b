/*
 * Renders a container's children as rows of an HTML table, each row holding a description cell
 * with the child's display text, starred when mandatory, and a value cell with the child's own
 * rendered HTML. The child array is sorted with htmlDisplayItemComp before rendering, so that
 * comparator fixes the row order. Border, spacing, padding, row height and the description style
 * and class come from XML attributes in setConfiguration and are written back by getConfiguration.
 * getTableHtml builds the opening tag and getDisplayItemHtml one row, both protected so a subclass
 * can change either.
 */
package zalmerio.eye.util.ui.html;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class HtmlTable extends HtmlDisplayItemContainer {
	
	public static final String BORDER_ATT = "border";
	public static final String CELLSPACING_ATT = "cellspacing";
	public static final String CELLPADDING_ATT = "cellpadding";
	public static final String ROW_HEIGHT_ATT = "rowHeight";
	public static final String ITEM_DESCRIPTION_STYLE_ATT = "itemDescriptionStyle";
	public static final String ITEM_DESCRIPTION_CLASS_ATT = "itemDescriptionClass";
	
	/**
	 * These defaults equal the fallbacks in setConfiguration, so an element without the attributes
	 * gives the same values as a new instance.
	 */
	protected String border = "0";
	protected String cellspacing = "0";
	protected String cellpadding = "0";
	/**
	 * Used as the style of both cells of any row whose child has no style of its own.
	 */
	protected String itemDescriptionStyle = "width:120;padding-top:10";
	protected String itemDescriptionClass = "REGULARTEXT";
	protected String rowHeight = null;
	
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		setBorder(XMLUtil.getAttribute(elem, BORDER_ATT, "0"));
		setCellspacing(XMLUtil.getAttribute(elem, CELLSPACING_ATT, "0"));
		setCellpadding(XMLUtil.getAttribute(elem, CELLPADDING_ATT, "0"));
		setItemDescriptionStyle(XMLUtil.getAttribute(elem, ITEM_DESCRIPTION_STYLE_ATT, "width:120;padding-top:10"));
		setItemDescriptionClass(XMLUtil.getAttribute(elem, ITEM_DESCRIPTION_CLASS_ATT, "REGULARTEXT"));
		// Has no fallback: an absent attribute leaves it null, and getConfiguration then omits it.
		setRowHeight(XMLUtil.getAttribute(elem, ROW_HEIGHT_ATT, null));
	}
	
	/**
	 * Every non-null value is written, defaults included, so after setConfiguration the element
	 * always carries border, spacing, padding and both description attributes.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		
		if (getBorder() != null) {
			elem.setAttribute(BORDER_ATT, getBorder());
		}
		if (getCellspacing() != null) {
			elem.setAttribute(CELLSPACING_ATT, getCellspacing());
		}
		if (getCellpadding() != null) {
			elem.setAttribute(CELLPADDING_ATT, getCellpadding());
		}
		if (getItemDescriptionStyle() != null) {
			elem.setAttribute(ITEM_DESCRIPTION_STYLE_ATT, getItemDescriptionStyle());
		}
		if (getItemDescriptionClass() != null) {
			elem.setAttribute(ITEM_DESCRIPTION_CLASS_ATT, getItemDescriptionClass());
		}
		if (getRowHeight() != null) {
			elem.setAttribute(ROW_HEIGHT_ATT, getRowHeight());
		}
				
		return elem;
	}
	
	public HtmlDisplayItemRepresentation representItem(
			HtmlDisplayItemRepresentationRequest request) {
		
		// A hidden table renders as null rather than as an empty table.
		if (!shouldDisplay(request)) return null;
		
		HtmlDisplayItem[] displayItems = getDisplayItemsArray();
		if (displayItems != null) {
			Arrays.sort(displayItems, HtmlDisplayItem.htmlDisplayItemComp);
		}
		
		StringBuffer sb = new StringBuffer();
		
		// Table tag
		sb.append(getTableHtml());
		
		if (displayItems != null) {
			
			for (int i = 0; i < displayItems.length; i++) {
				if (!displayItems[i].shouldDisplay(request)) {
					continue;
				}
				// The opening table tag is already in the buffer, so every visible row is preceded
				// by a newline.
				if (sb.length() > 0) {
					sb.append("\n");
				}
				
				String html = getDisplayItemHtml(displayItems[i], request);
						
				// A null row, such as a select with no displayable options, adds nothing beyond
				// that newline.
				if (html != null) {
					sb.append(html);
				}
			}		
			
		}
		
		// </table> tag
		sb.append("</table>");

		return new HtmlDisplayItemRepresentation(sb.toString());
	}
	
	protected String getTableHtml() {
		StringBuffer sb = new StringBuffer();
	
		// The opening tag is closed with a trailing ">" after its attributes; the newline and first
		// "<tr" are appended after it.
		sb.append("<table ");
		
		if (getBorder() != null) {
			sb.append(" border=\"" + getBorder() + "\"");
		}
		
		if (getHeight() != null) {
			sb.append(" height=\"" + getHeight() + "\"");
		}
		
		if (getWidth() != null) {
			sb.append(" width=\"" + getWidth() + "\"");
		}
		
		if (getCellspacing() != null) {
			sb.append(" cellspacing=\"" + getCellspacing() + "\"");
		}
		
		if (getCellpadding() != null) {
			sb.append(" cellpadding=\"" + getCellpadding() + "\"");
		}
		
		sb.append(">");
		
		return sb.toString();
	}
	
	protected String getDisplayItemHtml(HtmlDisplayItem displayItem, 
										HtmlDisplayItemRepresentationRequest request) {
		// Repeats the visibility check so the method also works when called outside representItem.
		if (!displayItem.shouldDisplay(request)) {
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		
		String itemStyle = displayItem.getStyle();
		String itemHtmlClass = displayItem.getHtmlClass();
		
		sb.append("<tr valign=\"top\">");
		
		// Description cell
		sb.append("<td ");
		
		String itemDescStyle = getItemDescriptionStyle();
		String itemDescClass = getItemDescriptionClass();
		
		// The child's own style wins over the table default; e.g. a child with style "" and the
		// default settings gets style="width:120;padding-top:10" on both cells.
		if (itemStyle != null && itemStyle.length() > 0) {
			sb.append("style=\"" + itemStyle + "\" ");
		} else if (itemDescStyle != null && itemDescStyle.length() > 0) {
			sb.append("style=\"" + itemDescStyle + "\" ");
		}
					
		sb.append(">");
		
		// The description class wraps only the label text, while the child's html class wraps the
		// value cell below.
		if (itemDescClass != null && itemDescClass.length() > 0) {
			sb.append("<span class=\"" + itemDescClass + "\">");
		}

		sb.append(displayItem.getDisplayText());
		
		if (displayItem.isMandatory()) {
			sb.append("<sup>*</sup>");
		}
		
		if (itemDescClass != null && itemDescClass.length() > 0) {
			sb.append("</span>");
		}
		
		sb.append("</td>");
		
		sb.append("<td ");
		
		if (itemStyle != null && itemStyle.length() > 0) {
			sb.append("style=\"" + itemStyle + "\" ");
		} else if (itemDescStyle != null && itemDescStyle.length() > 0) {
			sb.append("style=\"" + itemDescStyle + "\" ");
		}
					
		sb.append(">");
		
		if (itemHtmlClass != null && itemHtmlClass.length() > 0) {
			sb.append("<span class=\"" + itemHtmlClass + "\">");
		}
		
		// The child is rendered only after the row markup has been started; a null result discards
		// that partial row and drops the row entirely.
		HtmlDisplayItemRepresentation htmlRepresenation = displayItem.representItem(request);
		if (htmlRepresenation == null) {
			return null;
		}
		sb.append(htmlRepresenation.getHtml());
		
		if (itemHtmlClass != null && itemHtmlClass.length() > 0) {
			sb.append("</span>");
		}
				
		sb.append("</td>");
		
		return sb.toString();
	}

	public String getBorder() {
		return border;
	}

	public void setBorder(String border) {
		this.border = border;
	}

	public String getCellspacing() {
		return cellspacing;
	}

	public void setCellspacing(String cellspacing) {
		this.cellspacing = cellspacing;
	}

	public String getCellpadding() {
		return cellpadding;
	}

	public void setCellpadding(String cellpadding) {
		this.cellpadding = cellpadding;
	}

	public String getItemDescriptionStyle() {
		return itemDescriptionStyle;
	}

	public void setItemDescriptionStyle(String itemDescriptionStyle) {
		this.itemDescriptionStyle = itemDescriptionStyle;
	}

	public String getItemDescriptionClass() {
		return itemDescriptionClass;
	}

	public void setItemDescriptionClass(String itemDescriptionClass) {
		this.itemDescriptionClass = itemDescriptionClass;
	}

	public String getRowHeight() {
		return rowHeight;
	}

	public void setRowHeight(String rowHeight) {
		this.rowHeight = rowHeight;
	}
	
}
