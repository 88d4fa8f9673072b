package zalmerio.logic.detect;

import java.util.ArrayList;
import java.util.HashMap;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.util.DateUtil;

/**
 * Holds a series of nodes that represents a pattern that is detected in a log file
 * using the transaction detection engine in ZalmeRio.
 */
public class TransactionDetectionNodesSequence {
	private String identifier;

	private ArrayList nodes;

	/**
	 * The occurrence, timestamp and data-reference maps are keyed by node key (the lbmId) and
	 * count every added node, including repeats not appended to the list.
	 */
	private HashMap nodesOccurences;

	private HashMap nodesTimestamps;

	private HashMap nodesDataReferences;

	private long startTimestamp = -1;

	private long endTimestamp = -1;

	/**
	 * Creates a new instance of TransactionDetectionNodesSequence
	 */
	public TransactionDetectionNodesSequence() {
		nodes = new ArrayList();
		nodesOccurences = new HashMap();
		nodesTimestamps = new HashMap();
		nodesDataReferences = new HashMap();
	}

	/**
	 * Creates a new instance of TransactionDetectionNodesSequence
	 *
	 * @param identifier
	 *            identifier of sequence
	 */
	public TransactionDetectionNodesSequence(String identifier) {
		this();
		this.identifier = identifier;
	}

	/**
	 * Get the sequence identifier
	 *
	 * @return sequence identifier
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Returns the nodes in the sequence
	 *
	 * @return the nodes in the sequence
	 */
	public ArrayList getNodes() {
		return nodes;
	}

	/**
	 * Sets the nodes in the sequence
	 */
	public void setNodes(ArrayList nodes) {
		this.nodes = nodes;
	}

	/**
	 * Add a node to the sequence
	 *
	 * @param node
	 *            a new node
	 * @param checkNodes
	 *            if the node is already the last one in the sequence,
	 *            then don't add it
	 */
	public void addNode(TransactionDetectionNode node, boolean checkNodes) {
		boolean addNode = true;

		if (checkNodes) {
			if (nodes.size() > 0) {
				TransactionDetectionNode last = (TransactionDetectionNode) nodes
						.get(nodes.size() - 1);

				// Only consecutive repeats are collapsed; a node seen again later in the sequence
				// is appended again.
				if (last.getKey().equals(node.getKey())) {
					addNode = false;
				}
			}
		}

		if (addNode) {
			nodes.add(node);
		}

		// Bookkeeping runs whether or not the node was appended, so occurrences rise on repeats
		// while the length stays the same. Example: adding A, A, B with checking gives length 2
		// and A counted twice.
		addNodeOccurence(node.getKey());
		// The timestamp and data reference maps keep only the latest value per key.
		addNodeTimestamp(node.getKey(), node.getTimestamp());
		addNodeDataReference(node.getKey(), node.getDataReference());
		handleTimestamps(node.getTimestamp());
	}

	/**
	 * Add a node occurence. Adding one each time.
	 */
	protected void addNodeOccurence(String id) {
		addNodeOccurences(id, 1);
	}

	/**
	 * Add a node occurence. This method added to support adding more than one
	 * each time.
	 *
	 * @param id
	 *            the id of the node to add occurences
	 * @param nodeOccurences
	 *            the number of occurences to add for the given node
	 */
	protected void addNodeOccurences(String id, int nodeOccurences) {
		Integer nodeOccurencesInteger = (Integer) nodesOccurences.get(id);

		if (nodeOccurencesInteger != null) {
			nodeOccurences += nodeOccurencesInteger.intValue();
		}

		nodesOccurences.put(id, new Integer(nodeOccurences));
	}

	/**
	 * Returns how many occurencnes a specific node has in this sequence. Note
	 * that a ransaction detection node can occur several times in a sequence.
	 *
	 * @param id
	 *            the node id to get occurnces for
	 * @return the amount of occurences for the given node
	 */
	protected int getNodeOccurences(String id) {
		Integer nodeOccurencesInteger = (Integer) nodesOccurences.get(id);

		if (nodeOccurencesInteger == null) {
			return 0;
		} else {
			return nodeOccurencesInteger.intValue();
		}
	}

	/**
	 * Get nodes occurences
	 *
	 * @return a HashMap of node keys to occurences
	 */
	protected HashMap getNodesOccurences() {
		return nodesOccurences;
	}

	/**
	 * Add a node timestamp
	 *
	 * @param key
	 *            node key
	 * @param timestamp
	 *            node timestamp
	 */
	protected void addNodeTimestamp(String key, long timestamp) {
		nodesTimestamps.put(key, new Long(timestamp));
	}

	/**
	 * Get a node timestamp
	 *
	 * @param key
	 *            node key
	 * @return the timestamp of a node
	 */
	protected long getNodeTimestamp(String key) {
		if (key == null) {
			return -1;
		}

		Long nodesTimestampLong = (Long) nodesTimestamps.get(key);

		if (nodesTimestampLong == null) {
			return -1;
		} else {
			return nodesTimestampLong.longValue();
		}
	}

	/**
	 * Get nodes timestamp
	 *
	 * @return a HashMap of node keys to timestamps
	 */
	protected HashMap getNodesTimestamps() {
		return nodesTimestamps;
	}

	/**
	 * Add a node data reference
	 *
	 * @param key
	 *            node key
	 * @param dataReference
	 *            node dataReference
	 */
	protected void addNodeDataReference(String key, DataReference dataReference) {
		// A missing data reference is stored as null.
		nodesDataReferences.put(key, dataReference == null ? null : dataReference.getKey());
	}

	/**
	 * Get nodes data references
	 *
	 * @return a HashMap of node keys to data reference keys
	 */
	protected HashMap getNodesDataReferences() {
		return nodesDataReferences;
	}

	/**
	 * Handle node timestamps
	 *
	 * @param timestamp
	 *            node timestamp
	 */
	protected void handleTimestamps(long timestamp) {
		if (timestamp == -1) {
			return;
		}

		// -1 marks an unset start, so the first real timestamp always replaces it.
		if ((timestamp < startTimestamp)
				|| (startTimestamp == -1)) {
			startTimestamp = timestamp;
		}

		if (timestamp > endTimestamp) {
			endTimestamp = timestamp;
		}
	}

	/**
	 * Returns a length of the sequence
	 *
	 * @return the gength of the sequence
	 */
	public int getLength() {
		return nodes.size();
	}

	/**
	 * Checks if the sequence contains a node
	 *
	 * @param node
	 *            a node to check whether it exists in the sequence
	 * @return true if the node exists in the sequence, otherwise false is
	 *         returned
	 */
	public boolean containsNode(TransactionDetectionNode node) {
		boolean containsNode = false;

		for (int i = 0; i < nodes.size(); i++) {
			TransactionDetectionNode currentNode = (TransactionDetectionNode) nodes
					.get(i);

			if (currentNode.getKey().equals(node.getKey())) {
				containsNode = true;
				break;
			}
		}

		return containsNode;
	}

	/**
	 * Get sequence start time
	 *
	 * @return sequence start time
	 */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	/**
	 * Set sequence start time
	 *
	 * @param startTimestamp
	 *            sequence start time
	 */
	public void setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	/**
	 * Get sequence end time
	 *
	 * @return sequence end time
	 */
	public long getEndTimestamp() {
		return endTimestamp;
	}

	/**
	 * Set sequence end time
	 *
	 * @param endTimestamp
	 *            sequence end time
	 */
	public void setEndTimestamp(long endTimestamp) {
		this.endTimestamp = endTimestamp;
	}

	/**
	 * Returns the time it took to go through that sequence in milliseconds
	 *
	 * @return the total time in milliseconds it took to go through this
	 *         sequence
	 */
	public long getTotalTime() {
		if ((endTimestamp != -1)
				&& (startTimestamp != -1)) {
			// Example: start 1000 and end 1750 give 750 ms; a sequence with no timed nodes returns
			// -1.
			return endTimestamp - startTimestamp;
		} else {
			return -1;
		}
	}

	/**
	 * Equals over the nodes the sequence has.
	 *
	 * @param o
	 *            another object
	 * @return true if objects are equal, otherwise false is returned
	 */
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		if (this == o) {
			return true;
		}

		if (!(o instanceof TransactionDetectionNodesSequence)) {
			return false;
		}

		TransactionDetectionNodesSequence other = (TransactionDetectionNodesSequence) o;
		ArrayList otherNodes = other.getNodes();

		if (nodes.size() != otherNodes.size()) {
			return false;
		}

		TransactionDetectionNode thisNode = null;
		TransactionDetectionNode otherNode = null;

		for (int i = 0; i < nodes.size(); i++) {
			thisNode = (TransactionDetectionNode) nodes.get(i);
			otherNode = (TransactionDetectionNode) otherNodes.get(i);

			// Equality compares only node keys in order, ignoring identifier, occurrences and
			// times; hashCode is computed over the same keys.
			if (!thisNode.getKey().equals(otherNode.getKey())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Hash code over the node keys, consistent with equals.
	 *
	 * @return the hash code
	 */
	public int hashCode() {
		int hash = 1;

		for (int i = 0; i < nodes.size(); i++) {
			hash = 31 * hash + ((TransactionDetectionNode) nodes.get(i)).getKey().hashCode();
		}

		return hash;
	}

	/**
	 * Get's the paradigm string this transaction detection sequence represents.
	 *
	 * @return the paradigm sting
	 */
	public String getParadigmString() {
		// Nests each following key in brackets. Example: keys A, B, C produce "A ( B ( C ) ) ".
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < nodes.size(); i++) {
			TransactionDetectionNode currentNode = (TransactionDetectionNode) nodes
					.get(i);

			if (i > 0) {
				buffer.append(" ( ");
			}

			buffer.append(currentNode.getKey());
		}

		for (int i = 1; i < nodes.size(); i++) {
			buffer.append(" ) ");
		}

		return buffer.toString();
	}

	/**
	 * Returns an english description of the sequence in the format: "node1 -&gt;
	 * node2 -&gt; ...."
	 *
	 * @return A String representation of the sequence nodes
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < nodes.size(); i++) {
			TransactionDetectionNode currentNode = (TransactionDetectionNode) nodes
					.get(i);

			if (i > 0) {
				buffer.append(" -> ");
			}

			buffer.append(currentNode.getLbmName());
			buffer.append("(");
			buffer.append(nodesOccurences.get(currentNode.getKey()));
			buffer.append(")");
		}

		buffer.append(", time = ");
		buffer.append(getTotalTime());
		buffer.append(" ms, ");
		buffer.append("time string = ");
		buffer.append(DateUtil.formatTime(getTotalTime()));

		return buffer.toString();
	}
}
