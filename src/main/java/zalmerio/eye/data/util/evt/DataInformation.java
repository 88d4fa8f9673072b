package zalmerio.eye.data.util.evt;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.util.evt.nodes.RootNode;

/**
 * State shared while one binary XML tree is written out: the root whose substitution array values
 * fill the substitution nodes, the stack of open elements, and whether the next value is an
 * attribute value (and so is quoted).
 */
public class DataInformation
{
	protected RootNode rootNode = null;
	protected boolean inAttribute = false;
	protected List<BinaryXmlNode> elements = new ArrayList<BinaryXmlNode>();

	public RootNode getRootNode()
	{
		return rootNode;
	}

	public void setRootNode(RootNode rootNode)
	{
		this.rootNode = rootNode;
	}

	public boolean isInAttribute()
	{
		return inAttribute;
	}

	public void setInAttribute(boolean inAttribute)
	{
		this.inAttribute = inAttribute;
	}

	public void addElement(BinaryXmlNode element)
	{
		elements.add(element);
	}

	/**
	 * The innermost open element; null when none is open.
	 */
	public BinaryXmlNode getLastElement()
	{
		if (elements.isEmpty())
			return null;
		return elements.get(elements.size() - 1);
	}

	/**
	 * Closes the innermost open element; does nothing when none is open.
	 */
	public void removeLastElement()
	{
		if (!elements.isEmpty())
			elements.remove(elements.size() - 1);
	}
}
