package zalmerio.logic.util;

import zalmerio.eye.menu.NodeIdsQueue;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * This queue holds the hierarchical view for the projects (projectNodeId).
 * Each member is counted by the number of its DataSession runtimes, and the
 * oldest members are discarded when the total exceeds the maximum defined
 * for the queue.
 * 
 * The members of the queue are of type String and they are id's of the project.
 */
public class ProjectIdsQueue extends NodeIdsQueue {
    
    /**
     * Creates the queue only on demand.
     */
    public ProjectIdsQueue(){
    	super();
    }

    /**
     * Constructor to create Queue with maximum number of members.
     * 
     * @param maxMembers
     *            the maximum number of the members in the queue.
     */
    public ProjectIdsQueue(int maxMembers){
    	// maxMembers bounds the sum of runtime counts of the members, not the number of ids.
    	super(maxMembers);
    }

    /**
     * Queuing means two things here:
     * i) adding the new elements in the queue at the top, which means that the new element is the first element of the queue.
     * ii) discarding the elements in the queue at the bottom, so as the number of elements of the queue, enumerated with the childrens' number as well, to allow the addition of the new element.
     * 
     * @param id
     */
    public synchronized void push(String id){
    	if (id == null || id.length() == 0) {
    		return;
    	}
    	//check if the id is already in the queue
    	if (contains(id)) {
    		return;
    	}
    	
    	String projectId = id;
    	//if this is a data session, probably we want just the id of the data session program
    	int index = id.indexOf("DataSession_");
    	if (index != -1) {
    		// An id containing "DataSession_" is counted by the text after that marker, while the
    		// full id is what gets stored.
    		projectId = id.substring(index+"DataSession_".length());
    	}
    	
    	try {
    		//get children count of this specific id, if the id is data session id
    		//then the children count should be the number of its DataSession runtimes
    		CtrlMgr ctrlMgr = ConfigMgr.getInstance().getCtrlMgr();
    		DataSessionRuntime dsrs[] = ctrlMgr.getDataSessionRuntimeForSessionPgm(projectId);
    		// A null array throws here, and the catch below then leaves the id out of the queue.
    		int childrenCount = dsrs.length;
    		
	         //Discard elements from the bottom of the queue, one by one, until we have enough room for the current one.
	    	 int len = list.size()-1;
	         // Removal goes from the oldest end until the new count fits; if even an empty queue
	         // cannot fit it, the id is still added, so the total can exceed the maximum.
	         for (int i=len; i>=0 && totalNumberOfMembers+childrenCount>maxMembers; i--){
	        	String dsrId = (String) list.get(i);
	             removeNodeId(dsrId);
	         }
	         list.addFirst(id);
	         totalNumberOfMembers+=childrenCount;
    	}
    	catch (Exception e) {
    		// Any failure leaves the id unqueued and is not reported.
    		return;
    	}
    }
    
    public synchronized void removeNodeId(String id) {
    	if (id == null)
    		return;
    	
    	String projectId = id;
    	//if this is a data session, probably we want just the id of the data session program
    	int index = id.indexOf("DataSession_");
    	if (index != -1)
    		projectId = id.substring(index+"DataSession_".length());
    	
    	//get children count of this specific id, if the id is data session id
		//then the children count should be the number of its DataSession runtimes
		CtrlMgr ctrlMgr = ConfigMgr.getInstance().getCtrlMgr();
		DataSessionRuntime dsrs[] = ctrlMgr.getDataSessionRuntimeForSessionPgm(projectId);
		// The count is recomputed at removal time, so if the runtime count changed since the push
		// the total drifts from the sum of the members.
		if (list.remove(id)) {
			totalNumberOfMembers -= dsrs.length;
		}
    }
}
