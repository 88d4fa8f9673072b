package zalmerio.eye.util.text.html;

import org.apache.log4j.helpers.Transform;

import zalmerio.eye.util.text.TextFormatter;

/**
 * Renders its span as an escaped span element carrying the CSS class.
 */
public class HtmlFormatter extends TextFormatter {

	public static final String OPEN_SPAN = "<span";
	public static final String CLOSE_OPEN_SPAN = ">";
	public static final String CLOSE_SPAN = "</span>";

	public static final String CSS_CLASS = " class=";
	public static final String CSS_STYLE = " style=";
	
	public static final String TYPE_COLOR = "color";
	public static final String TYPE_BACKGROUND_COLOR = "backgroundColor";
	
	public static final int NO_MASK = 0;
	public static final int FONT_COLOR_MASK = 1;
	/**
	 * The value is used as the priority in the example chains.
	 */
	public static final int BACKGROUND_COLOR_MASK = 1;

	/** The formatting type, e.g. TYPE_COLOR or TYPE_BACKGROUND_COLOR. */
	protected String type;
	
	/** If not null, will be written out within a class=" " attribute of a span */
	protected String cssClass = "";
	
	/** Inline CSS style, combined when formatters are merged */
	protected String style; 
	
	/** formatting mask */	
	protected int mask;
	
	public HtmlFormatter(int sStartPos, int sEndPos) {
		super(sStartPos, sEndPos);
	}

	/**
	 *  Use the sType parameter to indicate what type of formatter this is, either
	 *  font color or background color or something else.
	 *  
	 *  This is used to merge formatters.
	 *  
	 */
	public HtmlFormatter(int sStartPos, int sEndPos, String sType, int sPriority) {
		super(sStartPos, sEndPos);
		this.type = sType;
		super.priority = sPriority;
	}
	
	/**
	 * When cssClass is null, nothing is written for this span, and the text between start and end
	 * does not appear in the output.
	 */
	public void format(String str, FormatterPosition formatterPosition) {

		// start and end must lie within str and satisfy start <= end, or substring throws.
		String t = str.substring(start, end);
		
		StringBuffer sb = formatterPosition.getSb();
		
		if (this.cssClass != null) {
			
			sb.append(OPEN_SPAN);
			sb.append(CSS_CLASS);
			sb.append("\"" + this.cssClass + "\"");
			sb.append(CLOSE_OPEN_SPAN);
			
			// The formatted text is escaped here directly and is not counted against the
			// plain-text budget.
			sb.append(Transform.escapeTags(t));
			
			sb.append(CLOSE_SPAN);
			
		} 
		
	}
	
	public String getType() {
		return type;
	}

	/**
	 * Returns a clone of this formatter that carries both sets of classes and styles. A non-Html
	 * argument yields an unchanged clone.
	 */
	public TextFormatter mergeFormatting(TextFormatter formatter) {
		
		HtmlFormatter result = (HtmlFormatter) clone();
		
		// add it into the result
		if (formatter instanceof HtmlFormatter) {

			String resultCssClass = result.getCssClass();
			String resultStyle = result.getStyle();
			
			HtmlFormatter htmlFormatter = (HtmlFormatter) formatter;
			String htmlFormatterCssClass = htmlFormatter.getCssClass();
			String htmlFormatterStyle = htmlFormatter.getStyle();
			
			if ((htmlFormatterCssClass != null) && (htmlFormatterCssClass.length() > 0)) {
				if ((resultCssClass != null) && (resultCssClass.length() > 0)) {
					// Classes are joined with a space, e.g. "a" and "b" give "a b", as the class
					// attribute expects.
					resultCssClass += " " + htmlFormatterCssClass;
				} else {
					resultCssClass = htmlFormatterCssClass;
				}
				result.setCssClass(resultCssClass);
			}

			if ((htmlFormatterStyle != null) && (htmlFormatterStyle.length() > 0)) {
				if ((resultStyle != null) && (resultStyle.length() > 0)) {
					// Styles are joined with ";" as CSS declarations. Empty or null values on the
					// other formatter leave the result unchanged.
					resultStyle += ";" + htmlFormatterStyle;
				} else {
					resultStyle = htmlFormatterStyle;
				}
				result.setStyle(resultStyle);
			}
			
			
		}
		
		return result;
	}

	public String getCssClass() {
		return cssClass;
	}

	public void setCssClass(String sCssClass) {
		this.cssClass = sCssClass;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String sStyle) {
		this.style = sStyle;
	}

	public void setType(String sType) {
		this.type = sType;
	}	 
	
	
	
}
