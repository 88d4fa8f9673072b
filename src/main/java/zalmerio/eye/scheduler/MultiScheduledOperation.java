package zalmerio.eye.scheduler;

import java.util.LinkedList;
import java.util.List;

/**
 * For multi actions scheduler.
 * This class stores a list of scheduled actions.
 */
public class MultiScheduledOperation extends XpoScheduledOperation{
	/**
	 * The actions that are involved in that entity.
	 */
	protected List<XpoScheduledOperation> schedOps;
	
	
	public MultiScheduledOperation(){
		schedOps=new LinkedList<XpoScheduledOperation>();
	}
	
	public void addXpoSchedOp(XpoScheduledOperation schedOp){
		schedOps.add(schedOp);
	}
	
	/**
	 * The list passed in is stored as given, so later changes through either reference are shared.
	 */
	public MultiScheduledOperation(List<XpoScheduledOperation> schedOps){
		this.schedOps=schedOps;
	}

	/**
	 * Returns the stored list itself as a raw List.
	 */
	public List getSchedOps() {
		return schedOps;
	}

	public void setSchedOps(List<XpoScheduledOperation> schedOps) {
		this.schedOps = schedOps;
	}
}
