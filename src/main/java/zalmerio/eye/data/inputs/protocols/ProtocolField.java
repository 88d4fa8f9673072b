/*
 * Describes one fixed-width field by its byte count and converts it to and from a ProtocolField
 * XML element that holds a charNumber attribute.
 */
package zalmerio.eye.data.inputs.protocols;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProtocolField implements Serializable {
	private static final long serialVersionUID = 4797999750915784789L;
	
	public static final String PROTOCOL_FIELD_ELE = "ProtocolField";
	public static final String CHAR_NUMBER_ATT = "charNumber";

	/**
	 * Bytes the field occupies; with 0 the field reads nothing, but a delimiter is still added
	 * after it.
	 */
	protected int charNumber = 0;

	public ProtocolField() {
	}
	
	public ProtocolField(int _charNumber) {
		charNumber = _charNumber;
	}

	public int getCharNumber() {
		return charNumber;
	}

	public void setCharNumber(int charNumber) {
		this.charNumber = charNumber;
	}

	/**
	 * DOM getAttribute returns an empty string for a missing attribute, so charNumber then keeps
	 * its value; a non-numeric value throws NumberFormatException.
	 */
	public void setConfiguration(Element _element) {
		String val = _element.getAttribute( CHAR_NUMBER_ATT );
		if ( val != null && val.length() > 0 ) {
			setCharNumber( Integer.parseInt( val ) );
		}
	}
	
	public Element getConfiguration(Document _document) {
		Element result = _document.createElement( PROTOCOL_FIELD_ELE );
		result.setAttribute( CHAR_NUMBER_ATT, String.valueOf( getCharNumber() ) );
		return result;
	}
	
}
