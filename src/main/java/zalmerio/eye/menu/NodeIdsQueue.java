package zalmerio.eye.menu;

import java.util.HashSet;
import java.util.LinkedList;

import zalmerio.config.Configuration;

/**
 * This queue helps populating nodes that are shown in the modules tree, in the
 * given id and limits the number of ids that are stored, in the memory, before
 * they are used, and connected with the actual tree nodes.
 */
public abstract class NodeIdsQueue {

	/**
	 * Default capacity, read once when the class loads, with a fallback of 200.
	 */
	public static final int MAX_MEMBERS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("maxTreeNodesToDisplay", 200);

	/**
	 * do I need to syncronize this list??? if there are multiple threads that
	 * add elements to it at the same time, there might be an issue with <em>list
	 * size</em> (i.e. pre-defined number of members of the <em>queue</em>)
	 */
	protected LinkedList list = null;
	
	/**
	 * This class never updates it. Only subclasses do.
	 */
	protected int totalNumberOfMembers;

	protected int maxMembers = MAX_MEMBERS;

	/**
	 * initializes the <em>queue</em>
	 */
	public NodeIdsQueue() {

		list = new LinkedList();
	}

	/**
	 * initializes the <em>queue</em> and set the max values to the given one
	 * 
	 */
	public NodeIdsQueue(int maxMembers) {
		list = new LinkedList();
		this.maxMembers = maxMembers;
	}

	/**
	 * add a new id to the <em>queue</em>
	 * 
	 * @param id
	 */
	public abstract void push(String id);

	/**
	 * returns the next queue id
	 * 
	 * @return
	 */
	public String pop() {
		// Any error, including a null list, returns null instead of throwing.
		try {
			/**
			 * the queue is empty
			 */
			if (size() <= 0)
				return null;
	
			// Takes from the tail. Whether that is the oldest or newest entry depends on where
			// subclasses push.
			String id = (String) list.getLast();
			// Removal is done by the subclass, so pop relies on removeNodeId taking this id out of
			// the list.
			removeNodeId(id);
			return id;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * removes the given id from the queue
	 * 
	 * @param id
	 */
	public abstract void removeNodeId(String id);

	/**
	 * returns the size of the internal queue
	 * 
	 * @return
	 */
	public int size() {
		return list.size();
	}

	/**
	 * Return the set of ids that the <em>queue</em> includes
	 * 
	 * @return
	 */
	public HashSet getSet() {
		// Copies the list on every call. Duplicates collapse.
		return new HashSet(list);
	}

	/**
	 * checks if the given id is already in the <em>queue</em>
	 * 
	 * @param id
	 * @return
	 */
	public boolean contains(String id) {
		// Builds a full set copy for each lookup.
		return getSet().contains(id);
	}

	public String toString() {
		if (list == null)
			return "";
		return list.toString() + ", total: " + totalNumberOfMembers;
	}

	/**
	 * @param list
	 *            the list to set
	 */
	public void setList(LinkedList list) {
		// Replaces the backing list without copying it, so the caller's list is shared.
		this.list = list;
	}

}
