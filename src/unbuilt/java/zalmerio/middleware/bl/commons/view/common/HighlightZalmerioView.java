/*
 * Plain holder for a highlight view: a UI preferences map, an ECS Link and HighlightsViewData,
 * with getters and setters and no other logic. The fields are package-private, so classes in this
 * package can also set them directly.
 */
package zalmerio.middleware.bl.commons.view.common;

import java.util.Map;

import org.apache.ecs.html.Link;

import zalmerio.eye.site.ui.general.models.highlisghts.HighlightsViewData;

public class HighlightZalmerioView implements ZalmerioView {
	
	Map<String, Object> uiPrefs;
	Link generalLink;
	HighlightsViewData data;

	public Map<String, Object> getUiPrefs() {
		return uiPrefs;
	}

	public void setUiPrefs(Map<String, Object> uiPrefs) {
		this.uiPrefs = uiPrefs;
	}

	public Link getGeneralLink() {
		return generalLink;
	}

	public void setGeneralLink(Link generalLink) {
		this.generalLink = generalLink;
	}

	public HighlightsViewData getData() {
		return data;
	}

	public void setData(HighlightsViewData data) {
		this.data = data;
	}

}
