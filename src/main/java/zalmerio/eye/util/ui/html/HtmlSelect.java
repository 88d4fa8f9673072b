/*
 * Renders a container of display items as a single-row HTML select element, with one option for
 * each displayable HtmlOption child and a prompt option built from selectionOptionId and
 * selectionOptionText placed in front of them. update must run before rendering for the current
 * request: it first takes the submitted value, which representItem compares with each option id to
 * set the selected mark. When the zalmerio type is "Application", update also replaces the
 * children with options built from the system meta data visible to the request's user.
 * setConfiguration and getConfiguration carry the prompt text through an XML attribute.
 */
package zalmerio.eye.util.ui.html;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;

public class HtmlSelect extends HtmlDisplayItemContainer {

	/**
	 * Name of the XML attribute that holds the prompt option's text.
	 */
	public static final String SELECTION_OPTION_TEXT_ATT = "selectionOption";
	
	public static final String SELECTION_OPTION_ID = "NONE";
	
	public static final String SELECTION_OPTION_TEXT = "--- Select ---";
	
	/**
	 * setConfiguration reads only the prompt text, so the id stays "NONE" unless
	 * setSelectionOptionId is called.
	 */
	protected String selectionOptionId = SELECTION_OPTION_ID;
	protected String selectionOptionText = SELECTION_OPTION_TEXT;

	public HtmlDisplayItemRepresentation representItem(
			HtmlDisplayItemRepresentationRequest request) {

		/* Example:
		 * 
		 * 
          <select name="cars">
          <option value="volvo">Volvo</option>
          <option value="saab">Saab</option>
          <option value="mercedes">Mercedes</option>
          <option value="audi">Audi</option>
          </select>
		 */
		
		// <select> Tag
		String html = "<select id=\"" + getId() + "\" name=\"" + getName() + "\" size=\"1\"";
		
		// The onChange attribute is written only for a non-null, non-empty handler.
		String onChange = getOnChangeFunction();
		if (onChange != null && onChange.length() > 0) {
			html = html + " onChange=\"" + onChange + "\"";
		}
		html = html + ">";
				
		HtmlDisplayItem[] options = getDisplayItemsArray();
		
		// Passed to every option's representItem, including the prompt option.
		boolean isMain = isMainSelection();
		
		int numOptions = 0;
		
		if (options != null) {
			
			StringBuffer sb = new StringBuffer();
			
			for (int i = 0; i < options.length; i++) {
				
				// Hidden children are skipped and not counted, so they cannot keep the select
				// alive on their own.
				if (!options[i].shouldDisplay(request)) continue;
				
				// Children that are not HtmlOption are ignored.
				if (options[i] instanceof HtmlOption) {
					HtmlOption option = (HtmlOption) options[i];
					
					// Sets the selected as default
					if (getValue() != null) {
						// The matching option is marked selected and all others are cleared, so a
						// mark from an earlier render does not stay on the option object.
						option.setSelected(options[i].getId().equals(getValue()));
					}
					
					String optionHtml = option.representItem(request, isMain).getHtml();
					sb.append("\n" + optionHtml);
					numOptions++;
				}
				
			}
			
			// With no displayable option the whole select renders as null; HtmlTable then leaves
			// out the entire row holding it.
			if (numOptions == 0) return null;
			
			String selOptionId = getSelectionOptionId();
			String selOptionText = getSelectionOptionText();
			String optionHtml = null;

			// Identify the option which can not be selected
			if (numOptions > 0 && selOptionId != null && selOptionId.length() > 0
					&& selOptionText != null && selOptionText.length() > 0) {
				HtmlOption selectionOption = new HtmlOption();
				selectionOption.setId(selOptionId);
				selectionOption.setName(selOptionId);
				selectionOption.setDisplayText(selOptionText);
						
				optionHtml = selectionOption.representItem(request, isMain).getHtml();
				
			}	
			
			// The prompt goes first; when options is null, this is never reached and the result is
			// an empty select.
			html = html + (optionHtml != null ? optionHtml + "\n" : "") + sb.toString() + "\n";
			
			
		}
		
		// </select> Tag
		html = html + "</select>";
		
		return new HtmlDisplayItemRepresentation(html);
	}

	public void update(HtmlDisplayItemRepresentationRequest request) {
		updateValue(request);
		
		// The applications are taken from the meta data manager on the fly
		
		String zalmerioType = getZalmerioType();
		// Only the exact type "Application" triggers the rebuild; any other type keeps the
		// configured options.
		if (zalmerioType != null && zalmerioType.equals("Application")) {
		
			// Get the list of apps from the meta data manager instead of the predefined ones
			MetaDataManager metaDataMgr = 
				SiteManagment.getInstance().getMetaDataMgr();
			// A null request gives a null user context to the meta data manager.
			UserContext userContext = (request != null ? request.getUserContext() : null);
			MetaData[] applications = metaDataMgr.getAllSystemMetaDatas(userContext);
	
			// Now create the options
			List options = new LinkedList();
			
			for (int i = 0; i < applications.length; i++) {
	
				HtmlOption option = new HtmlOption();
				option.setId(applications[i].getId());
				option.setName(applications[i].getName());
				option.setDisplayText(applications[i].getName());
				
				options.add(option);
			}
				
			// Replaces the configured children on every update, so for this type configured
			// options never reach the page.
			setDisplayItems(options);
		}
	}
	
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		// A missing attribute resets the text to the default "--- Select ---".
		setSelectionOptionText(XMLUtil.getAttribute(elem, SELECTION_OPTION_TEXT_ATT, SELECTION_OPTION_TEXT));
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		
		if (elem != null) {
			
			// The default text is not written, so the configuration only carries an override.
			if (getSelectionOptionText() != null && 
					!getSelectionOptionText().equals(SELECTION_OPTION_TEXT)) {
				
				elem.setAttribute(SELECTION_OPTION_TEXT_ATT, getSelectionOptionText());
			}
		}
		
		return elem;
	}
	
	public String getSelectionOptionId() {
		return selectionOptionId;
	}

	public void setSelectionOptionId(String selectionOptionId) {
		this.selectionOptionId = selectionOptionId;
	}

	public String getSelectionOptionText() {
		return selectionOptionText;
	}

	public void setSelectionOptionText(String selectionOptionText) {
		this.selectionOptionText = selectionOptionText;
	}


}
