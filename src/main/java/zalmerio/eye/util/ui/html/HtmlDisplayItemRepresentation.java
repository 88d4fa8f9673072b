/*
 * Wraps the HTML fragment an item's representItem produces and reports the fixed representation
 * type "html".
 */
package zalmerio.eye.util.ui.html;

public class HtmlDisplayItemRepresentation {

	public final static String HTML_REPRESENTATION_TYPE = "html";
	
	protected String html;
	

	
	public HtmlDisplayItemRepresentation() {
		
	}
	
	
	public HtmlDisplayItemRepresentation(
			String html) {
		super();
		this.html = html;
	}
	

	public String getRepresentationType() {
		return HTML_REPRESENTATION_TYPE;
	}
	

	public String getHtml() {
		return html;
	}


	public void setHtml(String html) {
		this.html = html;
	}

}
