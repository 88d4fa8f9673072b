/*
 * Holds an ordered list of PathSequenceNode objects under an id and tracks the earliest and latest
 * known node timestamps as nodes are added. Every add goes through addSequenceNode, which updates
 * start and end via handleTimestamps, so setSequenceNodes and addAllSequenceNodes append rather
 * than replace. The nodes can be rendered as text in several forms chosen by flags, and sequences
 * order themselves by the timestamp of their first node.
 */
package zalmerio.eye.analytics.analyzer.impl.path.sequence;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zalmerio.eye.util.ZalmerioUtil;

public class PathSequence implements Comparable {

	public static final String PATH_SEQUENCES_TYPE = "pathSequence";
	public static final String NODES_SEPERATOR = " -> ";

	private String id;
	private List pathSequenceNodes = new ArrayList();

	/**
	 * -1 marks a timestamp that is not yet known; handleTimestamps and getTotalTime both test for
	 * it.
	 */
	private long startTimestamp = -1;
	private long endTimestamp = -1;

	public PathSequence() {
	}

	public PathSequence(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List getSequenceNodes() {
		return pathSequenceNodes;
	}

	public int getSequenceLength() {
		return pathSequenceNodes.size();
	}

	/**
	 * Appends to the current nodes; any nodes already held stay in place.
	 */
	public void setSequenceNodes(List pathSequenceNodes) {
		PathSequenceNode sequenceNode = null;
		for (int i = 0; i < pathSequenceNodes.size(); i ++) {
			sequenceNode = (PathSequenceNode) pathSequenceNodes.get(i);

			addSequenceNode(sequenceNode);
		}
	}

	public void addSequenceNode(PathSequenceNode sequenceNode) {
		pathSequenceNodes.add(sequenceNode);

		handleTimestamps(sequenceNode.getTimestamp());
	}

	public void addAllSequenceNodes(PathSequence sequence) {
		List sequenceNodes = sequence.getSequenceNodes();
		PathSequenceNode node = null;
		for (int i = 0; i < sequenceNodes.size(); i ++) {
			node = (PathSequenceNode) sequenceNodes.get(i);

			addSequenceNode(node);
		}
	}

	public long getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public long getEndTimestamp() {
		return endTimestamp;
	}

	public void setEndTimestamp(long endTimestamp) {
		this.endTimestamp = endTimestamp;
	}

	/**
	 * Example: nodes stamped 100, 50 and 300 give start 50 and end 300, and a node stamped -1
	 * changes neither. Because end starts at -1, the first real timestamp always becomes the end.
	 */
	protected void handleTimestamps(long timestamp) {
		if (timestamp == -1) {
			return;
		}
		if (timestamp < startTimestamp || startTimestamp == -1) {
			startTimestamp = timestamp;
		}
		if (timestamp > endTimestamp) {
			endTimestamp = timestamp;
		}
	}

	/**
	 * Returns -1 until both ends are known; with start 50 and end 300 it returns 250.
	 */
	public long getTotalTime() {
		long totalTime = -1;
		if (startTimestamp != -1 && endTimestamp != -1) {
			totalTime = endTimestamp - startTimestamp;
		}

		return totalTime;
	}

	/**
	 * Nodes match by key, since toShortString returns only the key. With allowSameNode true the
	 * very same instance is skipped, so only another node with that key counts.
	 */
	public boolean containsNode(PathSequenceNode node, boolean allowSameNode) {
		boolean containsNode = false;

		PathSequenceNode tmp = null;
		for (int i = 0; i < pathSequenceNodes.size(); i ++) {
			tmp = (PathSequenceNode) pathSequenceNodes.get(i);

			if ((!allowSameNode || tmp != node) && tmp.toShortString().equals(node.toShortString())) {
				containsNode = true;
				break;
			}
		}

		return containsNode;
	}

	public String getPathSequenceString() {
		return getPathSequenceString(true, true, false, false);
	}

	/**
	 * The text starts with the id and a comma, then the nodes are joined by " -> " or by newlines.
	 * writeString wins over shortString, and the data reference is added only in the short form.
	 * Example: id s1 with keys A and B gives "s1,A -> B".
	 */
	public String getPathSequenceString(boolean allInOneLine, 
		boolean shortString, boolean includeDataReference, boolean writeString) {

		StringBuffer buffer = new StringBuffer();

		buffer.append(id);
		buffer.append(",");

		PathSequenceNode node = null;
		for (int i = 0; i < pathSequenceNodes.size(); i ++) {
			if (i > 0) {
				if (allInOneLine) {
					buffer.append(NODES_SEPERATOR);
				} else {
					buffer.append("\n");
				}
			}

			node = (PathSequenceNode) pathSequenceNodes.get(i);

			if (writeString) {
				buffer.append(node.toWriteString());
			} else if (shortString) {
				buffer.append(node.toShortString());

				if (includeDataReference && node.getDataReference() != null) {
					buffer.append(" (");
					buffer.append(node.getDataReference());
					buffer.append(")");
				}
			} else {
				buffer.append(node.toString());
			}
		}

		return buffer.toString();
	}

	public String toShortString() {
		return getPathSequenceString();
	}

	/**
	 * The id and both timestamps are appended, each followed by a comma.
	 */
	public String toWriteString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append(id);
		buffer.append(",");
		buffer.append(startTimestamp);
		buffer.append(",");
		buffer.append(endTimestamp);
		buffer.append(",");
		// The node part begins with the id again, so the whole text reads id,start,end,id,node ->
		// node.
		buffer.append(getPathSequenceString(true, true, false, true));

		return buffer.toString();
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("PathSequence: id = ");
		buffer.append(id);

		buffer.append(", startTimestamp = ");
		buffer.append(new Date(startTimestamp));

		buffer.append(", endTimestamp = ");
		buffer.append(new Date(endTimestamp));

		buffer.append(", pathSequenceNodes = ");
		buffer.append("\n");
		buffer.append(getPathSequenceString(false, false, true, false));

		return buffer.toString();
	}

	public void loadFromString(String str) {
		if (str == null || str.length() == 0) {
			return;
		}

		String[] strings = ZalmerioUtil.split(str, ",");
		String idStr = strings[0];
		setId(idStr);

		String rest = strings[1];
		strings = ZalmerioUtil.split(rest, NODES_SEPERATOR);
		String nodeStr = null;
		for (int i = 0; i < strings.length; i ++) {
			nodeStr = strings[i];
		}
	}

	/**
	 * Both sequences need at least one node, since the first node of each is read. The long
	 * difference is reduced to -1, 0 or 1 rather than cast to int.
	 */
	public int compareTo(Object o) {
		PathSequence other = (PathSequence) o;

		PathSequenceNode firstNode = (PathSequenceNode) getSequenceNodes().get(0);
		PathSequenceNode otherFirstNode = (PathSequenceNode) other.getSequenceNodes().get(0);

		long result = firstNode.getTimestamp() - otherFirstNode.getTimestamp();

		return ((result > 0) ? 1 : ((result < 0) ? -1 : 0));
	}	

}
