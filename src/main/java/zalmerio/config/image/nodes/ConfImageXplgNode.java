/*
 * Holds an optional XplgNode and moves it to and from an XML element with an overrideNode flag,
 * adjusting the Password attribute by login settings. On load the node parses the element first.
 * An auto-login node in mode 1 then has its password replaced by its encrypted hex form. On save,
 * that stored value is written back as Password, while a node without auto-login gets an empty
 * one.
 */
package zalmerio.config.image.nodes;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.crypto.CryptoUtil;

public class ConfImageXplgNode 
{
	public static final String OVERRIDE_NODE_ATT = "overrideNode";
	
	protected XplgNode node = null;
	protected boolean isOverride = false;
	
	public ConfImageXplgNode()
	{
	}
	
	public void setConfiguration(Element elem)
	{
		if(elem == null) return;
		
		if(node == null) return;
		
		node.setConfiguration(elem);
		
		// mode 1 keeps a stored password, which is held encrypted
		if(node.isAutoLogin() && node.getMode() == 1)
		{
			String passwd = node.getPassword();
			
			if(passwd != null)
			{
				// If encryption throws, the exception is ignored and the password stays as it was
				// read.
				try {
					node.setPassword(CryptoUtil.encryptToHex(passwd));
				}catch (Exception e) {}
			}
		}
		
		isOverride = XMLUtil.getAttribute(elem, OVERRIDE_NODE_ATT, false);
	}
	
	public Element getConfiguration(Document doc)
	{
		if(node == null) return null;

		Element elem = doc.createElement("XplgNode");
		
		elem = node.getConfiguration(doc);
		
		// only mode 1 writes out the stored password; every other case writes an empty one
		if(node.isAutoLogin())
		{
			if(node.getMode() == 2) 
				elem.setAttribute("Password", "");
			else if(node.getMode() == 1) 
				elem.setAttribute("Password", node.getPassword());

		}else elem.setAttribute("Password", "");
		
		elem.setAttribute(OVERRIDE_NODE_ATT, String.valueOf(isOverride()));
		
		return elem;
	}
	
	public XplgNode getNode() {
		return node;
	}

	public void setNode(XplgNode node) {
		this.node = node;
	}

	public boolean isOverride() {
		return isOverride;
	}

	public void setOverride(boolean isOverride) {
		this.isOverride = isOverride;
	}
}
