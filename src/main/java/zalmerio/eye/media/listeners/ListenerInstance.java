package zalmerio.eye.media.listeners;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.util.DateUtil;

// monitoring instance based on a listener account
public class ListenerInstance {

	/**
	 * Status codes. getStatusDesc has a case for STATUS_ERROR, so it shows "Error".
	 */
	public static final int STATUS_NA = 0;
	public static final int STATUS_STOPPED = 1;
	public static final int STATUS_INITIALIZING = 2;
	public static final int STATUS_INITIALIZED = 3;	
	public static final int STATUS_RUNNING = 4;	
	public static final int STATUS_SHUTTING_DOWN = 5;
	public static final int STATUS_ERROR = 6;
	
	public static final String STATUS_DESC_NA = "N/A";
	public static final String STATUS_DESC_STOPPED = "Stopped";
	public static final String STATUS_DESC_INITIALIZING = "Initializing";
	public static final String STATUS_DESC_INITIALIZED = "Initialized";
	public static final String STATUS_DESC_RUNNING = "Running";
	public static final String STATUS_DESC_SHUTTING_DOWN = "Shutting Down";
	public static final String STATUS_DESC_ERROR = "Error";
		
	protected ListenerAccountInfo listenerAccountInfo;
	protected ListenerAccount listenerAccount;
	protected int status = STATUS_NA;
	protected String errorMsg = null;
	protected boolean runnable = true;
	
	// last status update, used to display the time when not runnable
	protected long lastStatusUpdate = -1;	
	
	// how much to wait until status time is shown (after not runnable)
	protected int listenerInstanceStatusTimeout = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("listeners.listenerInstanceStatusTimeout", 1000 * 60);
	
	protected static final Logger log = Logger.getLogger(ListenerInstance.class);
	
	public ListenerInstance(ListenerAccountInfo listenerAccountInfo, ListenerAccount listenerAccount){
		this.listenerAccountInfo = listenerAccountInfo;
		this.listenerAccount = listenerAccount;
	}
		
	/**
	 * The base class always reports success and does no work.
	 */
	public synchronized ListenerInstanceInitResponse init(){
		return new ListenerInstanceInitResponse();
	}

	public synchronized boolean start(){
		return true;
	}
	
	public synchronized boolean stop(){
		return true;
	}
	
	public void updateStatus(){
	}
	
	public String getStatusDesc(){
		String extraData = "";
		// lastStatusUpdate stays -1 until setStatus is first called, so no time is shown before
		// that.
		if ((!this.isRunnable()) && (lastStatusUpdate != -1)){
			long diff = System.currentTimeMillis() - lastStatusUpdate;
			// if it passed a certain timeout, show the time it's been in this state
			if (diff > listenerInstanceStatusTimeout){
				// round down to whole minutes
				diff = diff - (diff % DateUtil.MINUTE);
				String time = DateUtil.formatTime(diff);
				extraData = " (" + time + ")";
			}
		}
		switch (status){
			case STATUS_STOPPED: {
				return STATUS_DESC_STOPPED + extraData;			
			}
			case STATUS_INITIALIZING: {
				return STATUS_DESC_INITIALIZING + extraData;			
			}
			case STATUS_INITIALIZED: {
				return STATUS_DESC_INITIALIZED + extraData;			
			}
			case STATUS_RUNNING: {
				return STATUS_DESC_RUNNING + extraData;
			}
			case STATUS_SHUTTING_DOWN: {
				return STATUS_DESC_SHUTTING_DOWN + extraData;
			}
			case STATUS_ERROR: {
				return STATUS_DESC_ERROR + extraData;
			}
			default: {
				// STATUS_NA and unknown codes all show plain "N/A" with no elapsed
				// time.
				return STATUS_DESC_NA;
			}
		}
	}
	

	// method called to see if a 're-init' is necessary because of some changes to a listener account
	public boolean shouldReInit(ListenerAccount listenerAccount){
		ListenerAccount currAccount = getListenerAccount();
		// trigger a re-init if there is no ListenerAccount object
		if (currAccount != null){
			// Returns true when the account settings differ from the current ones.
			return !currAccount.hasSameSettings(listenerAccount);
		}
		return true;
	}
	
	// UI
	public boolean isStopped(){
		return (this.getStatus() == STATUS_STOPPED);
	}
	
	public void setStopped(){
		setStatus(STATUS_STOPPED);
	}

	public boolean isInitializing(){
		return (this.getStatus() == STATUS_INITIALIZING);
	}
	
	public void setInitializing(){
		setStatus(STATUS_INITIALIZING);
	}

	public boolean isInitialized(){
		return (this.getStatus() == STATUS_INITIALIZED);
	}
	
	public void setInitialized(){
		setStatus(STATUS_INITIALIZED);
	}	

	public boolean isRunning(){
		return (this.getStatus() == STATUS_RUNNING);
	}
	
	public void setRunning(){
		setStatus(STATUS_RUNNING);
	}		
		
	public boolean isShuttingDown(){
		return (this.getStatus() == STATUS_SHUTTING_DOWN);
	}
	
	public void setShuttingDown(){
		setStatus(STATUS_SHUTTING_DOWN);
	}

	public boolean isError(){
		return (this.getStatus() == STATUS_ERROR);
	}
	
	/**
	 * Status is set before the message, so lastStatusUpdate marks the moment of the error.
	 */
	public void setError(String errorMsg){
		setStatus(STATUS_ERROR);
		setErrorMsg(errorMsg);
	}

	/**
	 * Checks to see if the instance is runnable (only when verify is true).
	 * If the result is not runnable, it persists that value and another
	 * call to isRunnable(false) will produce the same result.
	 * @param verify
	 * @return true if runnable
	 */
	public boolean isRunnable(boolean verify){
		if (!verify){
			return isRunnable();
		}
		boolean runnable = true;
		// The account must not be null when verify is true, or this throws NullPointerException.
		ListenerAccount acc = this.getListenerAccount();
		if (!acc.isListenerRunnable()){
			runnable = false;
		}
		// The verified result is stored, so later isRunnable() and isRunnable(false) calls return
		// it until it is verified again.
		this.setRunnable(runnable);
		return runnable;
	}
	
	
	
	
	// properties
	public ListenerAccountInfo getListenerAccountInfo() {
		return listenerAccountInfo;
	}

	public void setListenerAccountInfo(ListenerAccountInfo listenerAccountInfo) {
		this.listenerAccountInfo = listenerAccountInfo;
	}

	public ListenerAccount getListenerAccount() {
		return listenerAccount;
	}

	public void setListenerAccount(ListenerAccount listenerAccount) {
		this.listenerAccount = listenerAccount;
	}

	public int getStatus() {
		return status;
	}
	
	// if running in cluster, check to see if it's supposed to be used by this node
	public boolean isRunningInstance(){
		// for single app instance, this is always true
		if (!Configuration.getInstance().isCluster()){
			return true;
		}
		
		if (listenerAccount != null){
			String[] listenNodes = listenerAccount.getListeningNodes();
			// An account with no listening nodes runs on every cluster node.
			if ((listenNodes != null) && (listenNodes.length > 0)){
				return Configuration.isInstanceUsedByAssignedNodes(listenNodes, allowUINodes());
			}
			else{				
				return true;
			}			
		}
		
		// In a cluster, an instance with no account never runs on this node.
		return false;
	}
	
	// by default, UI nodes are ok
	protected boolean allowUINodes(){
		return true;
	}

	public void setStatus(int status) {
		this.status = status;
		// Every status change resets the elapsed time shown by getStatusDesc.
		lastStatusUpdate = System.currentTimeMillis();
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public boolean isRunnable() {
		return runnable;
	}

	public void setRunnable(boolean runnable) {
		this.runnable = runnable;
	}
	
	
}
