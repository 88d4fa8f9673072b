/*
 * A text box whose markup opens with a hidden input tag instead of the text box's own opening tag.
 */
package zalmerio.eye.util.ui.html;

public class HtmlHidden extends HtmlTextBox {

	public HtmlHidden() {
		super();
	}

	
	protected String getItemOpeningTag() {
		return "<input type=\"hidden\" ";
	}
}
