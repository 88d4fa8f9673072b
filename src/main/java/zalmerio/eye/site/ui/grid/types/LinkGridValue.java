/*
 * Holds a link cell's name, description, link and target, and encodes them into caret-separated
 * grid text through initFields and initText.
 */
package zalmerio.eye.site.ui.grid.types;

import zalmerio.eye.site.ui.grid.GridValue;

public class LinkGridValue extends GridValue {
	
	protected String name = "";
	protected String desc = "";
	protected String link = "";
	protected String target = "";
	
	public LinkGridValue() {
	}
	
	public LinkGridValue( String name, String desc, String link, String target ) {
		this.initFields( name, desc, link, target );		
	}
	
	public void initFields( String name, String desc, String link, String target ) {
		this.name = name == null ? "" : name;
		this.desc = desc;
		this.link = link;
		this.target = target;
		this.initText();
	}
	
	/**
	 * The name always leads, and link and target are added only for a non-empty link: Report, /r
	 * and _blank give Report^/r^_blank, while an empty link leaves just Report. The description is
	 * stored but not encoded, and the no-argument constructor never calls this.
	 */
	protected void initText() {
		StringBuffer buffer = new StringBuffer( name );
		if( link != null && link != null && link.length() > 0 ) {
			buffer.append( "^" );
			buffer.append( link );
			buffer.append( "^" );
			buffer.append( target );
		}
		this.setGridText( buffer.toString() );
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public String getLink() {
		return link;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
	
	
	
	
}
