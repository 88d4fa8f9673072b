/*
 * Describes a file-system destination whose only own setting is a directory path, stored in the
 * FSDirectory attribute next to whatever the base Account writes and reads.
 */
package zalmerio.eye.media.fs;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;

public class FSAccount extends Account{

	public final String ATT_LOCATION = "FSDirectory";
	public static final String TYPE_FS = "fs";
    
	String location = null; 
	
	public void setLocation(String _location) {
		location = _location;
	}

	public String getLocation() {
		return location;
	}
	
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// DOM getAttribute returns an empty string, not null, when FSDirectory is absent, so
		// location then becomes empty.
		setLocation(elem.getAttribute(ATT_LOCATION));
	}
	
	public Element getConfiguration(Document doc){
		Element elem = super.getConfiguration(doc);
		// Records this class's full name next to the base attributes; setConfiguration reads
		// FSDirectory back into location.
		elem.setAttribute("classKey", "zalmerio.eye.media.fs.FSAccount");
		elem.setAttribute(ATT_LOCATION , getLocation());
		return elem;
	}

	public String getType() {
		return TYPE_FS;
	}
	
	public String getTypeForDisplay() {
		return "File System";
	}
  
}
