package zalmerio.logic.ui.ctrl;

import java.util.List;

/**
 * defines logic source node
 *
 */
public interface LogicNode {
	/**
	 * Type of the node.
	 * @return tree node type.
	 */
	public abstract String getType();
	/**
	 * Unique system assigned ID.
	 * @return tree node id.
	 */
	public abstract String getId();
	/**
	 * Name of the node assigned by the user.
	 * @return tree node name.
	 */
	public abstract String getName();
	/**
	 * Description of this node entity for management purposes.
	 * @return tree node description.
	 */
	public abstract String getDescription();
	/**
	 * Member nodes of this node.
	 * @return list of members.
	 */
	public abstract List getMembers();
}
