/*
 * Describes a transaction by id, name and description. Its XML is the base element unchanged, and
 * toString prints NA in place of a null description.
 */
package zalmerio.support.logic;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TransactionInfo extends LogicInfo {
	private static final long serialVersionUID = 5874876256544348862L;
	
	public static final String TRANSACTION_INFO_TAG = "TransactionInfo";
	
	public TransactionInfo() {
		type = LogicInfo.TRANSACTION_TYPE;
	}
	
	public TransactionInfo(String id, String name, String description, boolean exists) {
		this();
		this.id = id;
		this.name = name;
		this.description = description; 		
		this.exists = exists;
	}
	
	/**
	 * Adds no attributes of its own, unlike the data session and workspace classes.
	 */
	public Element getAsXml(Document doc) {
		return super.getAsXml(doc);
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("id: " + id + ", name: " + name + ", type: " + type);
		sb.append(", desc: " + (description != null ? description : "NA"));
		return sb.toString();
	}
	
	public String getTagName() {
		return TRANSACTION_INFO_TAG;
	}

}
