/*
 * Holds an action cell's image source, description, link and target, and encodes them into one
 * caret-separated grid text through initFields and initText.
 */
package zalmerio.eye.site.ui.grid.types;

import zalmerio.eye.site.ui.grid.GridValue;

public class ActionGridValue extends GridValue {

	protected String src = "";
	protected String desc = "";
	protected String link = "";
	protected String target = "_self";

	public ActionGridValue() {
	}

	public ActionGridValue(String src, String desc, String link, String target) {
		initFields( src, desc, link, target );
	}

	public void initFields(String src, String desc, String link, String target) {
		this.src = src == null ? "" : src;
		this.desc = desc;
		this.link = link;
		this.target = target;
		initText();
	}

	protected void initText() {
		StringBuffer buffer = new StringBuffer(src);
		// A description and link are added when either is non-null, with a null description
		// written as empty text. The target follows only a non-empty link, so a.gif, no
		// description, link x and target _blank give a.gif^^x^_blank.
		if (desc != null || link != null) {
			buffer.append("^");
			buffer.append(desc == null ? "" : desc);

			if (link != null && link.length() > 0) {
				buffer.append("^");
				buffer.append(link);

				if (target != null && target.length() > 0) {
					buffer.append("^");
					buffer.append(target);
				}
			}
		}
		this.setGridText(buffer.toString());
	}

	public String getSrc() {
		return src;
	}

	public String getDesc() {
		return desc;
	}

	public String getLink() {
		return link;
	}

}
