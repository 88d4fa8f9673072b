/*
 * Placeholder node paradigm whose node type and type are both the fixed DUMMY_PARADIGM name.
 * getMembers returns a new empty list on every call.
 */
package zalmerio.logic.common;

import java.util.LinkedList;
import java.util.List;

import zalmerio.logic.ui.ctrl.LogicNode;

public class DummyParadigm extends NodeModelParadigm implements LogicNode 
{
    public static final String DUMMY_PARADIGM = "DummyParadigm";
	
	public String getNodeType() {
	
		return getType();
	}

	public String getType() {
	
		return DUMMY_PARADIGM;
	}

	
	public List getMembers()
	{
		return new LinkedList();
	}
}
