package zalmerio.logic.brain.admin.xml.functions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.logic.functions.op.OP;

/**
 * Reads and writes the OP element naming an operation's class and the builder that reads it back.
 */
public class XMLOPBuilder {
	
	public static final String OP_ELE="OP";
	public static final String CLASS_KEY_ATT="classKey";
	public static final String BUILDER_KEY_ATT="builderKey";

	/**
	 * Creates an operation from an XML descriptor, instantiating the class named
	 * by the classKey attribute.
	 * This is called by @see zalmerio.logic.brain.admin.xml.functions.XMLTableCellTransformFunctionBuilder
	 * @param elem the operation elem
	 * @return the operation created
	 */	
	public OP createOperation(Element elem) {
		String opKey = elem.getAttribute(CLASS_KEY_ATT);
		// Only the class is created; the operation gets no settings from the element.
		return (OP) ClassResourceManager.createObject(opKey);
	}

	/**
	 * Creates an xml element for an operation. Only the operation type is included in the xml element
	 * @param doc
	 * @param op
	 * @return the xml element for the operation, or null if no document is given
	 */	
	public Element getElementForOperation(Document doc, OP op) {
		if( doc==null ) return null;
		Element elem = doc.createElement(OP_ELE);
		elem.setAttribute(BUILDER_KEY_ATT, this.getClass().getName());
		elem.setAttribute(CLASS_KEY_ATT, op.getClass().getName());
		return elem;
	}

}
