/*
 * Describes how a cell's link is applied: a LinkType, a LinkToColumnType that starts at that
 * type's default, and the original row-format link, which stays null until it is set. The
 * no-argument constructor leaves the link type null, and GridValueWrapper keeps one Default-typed
 * instance as its shared default.
 */
package zalmerio.eye.site.ui.grid.types;

import java.io.Serializable;

import zalmerio.eye.search.computation.function.delegate.view.linkto.LinkToColumnType;

public class LinkToWrapper implements Serializable {
	private static final long serialVersionUID = -2523840164272662900L;

	protected LinkType linkType;

	protected LinkToColumnType linkToColumnType = LinkToColumnType.getDefault();

	protected String origRowFormatLink = null;

	public LinkToWrapper() {

	}

	public LinkToWrapper(LinkType linkType) {
		this.linkType = linkType;
	}

	public LinkType getLinkType() {
		return linkType;
	}

	public void setLinkType(LinkType linkType) {
		this.linkType = linkType;
	}

	public LinkToColumnType getLinkToColumnType() {
		return linkToColumnType;
	}

	public void setLinkToColumnType(LinkToColumnType linkToColumnType) {
		this.linkToColumnType = linkToColumnType;
	}

	public String getOrigRowFormatLink() {
		return origRowFormatLink;
	}

	public void setOrigRowFormatLink(String origRowFormatLink) {
		this.origRowFormatLink = origRowFormatLink;
	}

}
