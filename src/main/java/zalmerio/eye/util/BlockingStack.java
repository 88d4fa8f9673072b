package zalmerio.eye.util;

import java.util.LinkedList;

/**
 * Bounded LIFO where both push methods block when full and pop blocks when empty, with no cancel.
 */
public class BlockingStack {

	public final static int MAX_STACK_SIZE = 200;

	@SuppressWarnings("rawtypes")
	protected LinkedList list = null;
	protected int maxSize = MAX_STACK_SIZE;
	
	
	
	public BlockingStack() {
		list = new LinkedList<>();
	}
	
	public BlockingStack(int _maxSize) {
		list = new LinkedList<>();
		this.maxSize = _maxSize;
	}
	
	/**
	 * add new object to the top of the stack, if the stack is full - wait for a place
	 * @param obj
	 */
	public synchronized void push (Object obj) {
		if (obj==null) return;
		// A loop, not an if, because notifyAll wakes every waiter and another thread may take the
		// freed slot first.
		while(this.size() >= maxSize) { //if there is no place in the stack - wait for a place
			try {
				wait();
			} catch (InterruptedException ie) {
				// An interrupted push drops the object without signalling the caller.
				return;
			}
		}
		list.addFirst(obj);
		notifyAll();
	}
	
	//add new object to the bottom of the stack, if the stack is full - wait for a place
	public synchronized void pushToLastLocation (Object obj) {
		if (obj==null) return;
		while(this.size() >= maxSize) { //if there is no place in the stack - wait for a place
			try {
				wait();
			} catch (InterruptedException ie) {
				return;
			}
		}
		list.addLast(obj);
		notifyAll();
	}
	
	
	
	/**
	 * pop an object from the stack, if there is no object wait for it...
	 * 
	 * @return the popped object, or null if interrupted
	 */
	public synchronized Object pop() {
		while(true) {
			if (this.size() > 0) {
				Object o = list.getFirst();
				list.removeFirst();
				notifyAll();
				return o;
			} else {
				try {
					wait();
				} catch (InterruptedException ie) {
					return null;
				}
			}
		}
	}
	
	//get the size of the stack
	public synchronized int size() {
		return list.size();
	}
}
