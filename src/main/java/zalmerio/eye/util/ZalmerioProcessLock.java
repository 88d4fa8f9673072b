/*
 * Runs a callback while holding a lock named by a file's absolute path. Threads in this JVM
 * serialize on a monitor object kept per path in a static map. When the configuration reports a
 * cluster, a ZalmerioFileLock on that path is also taken, retried every 200 ms until maxTimeToWait
 * runs out, and released in a finally block. Setters that return this allow calls to be chained.
 */
package zalmerio.eye.util;

import java.io.File;
import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class ZalmerioProcessLock {

	protected static Logger log = Logger.getLogger(ZalmerioProcessLock.class);

	/**
	 * The default of -1 makes createClusterLock retry without a limit, since the time limit is
	 * checked only when the value is 0 or more.
	 */
	protected static final long MAX_TIME_TO_WAIT = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerio.process.lock.maxTime.default", -1);
	
	/**
	 * Maps absolute lock paths to monitor objects; createLock adds entries, and they stay until
	 * releaseLock removes them.
	 */
	protected static final HashMap executionLocks = new HashMap();
	
	protected File lockFile;

	protected boolean localOnly = false;

	protected long maxTimeToWait = MAX_TIME_TO_WAIT; 
	
	protected ZalmerioProcessLockRunner runner = null;
	
	protected ZalmerioFileLock zalmerioFileLock = null;
	
	
	public ZalmerioProcessLock(){
		super();
	}
	
	public ZalmerioProcessLock(File lockFile, ZalmerioProcessLockRunner runner) {
		super();
		this.lockFile = lockFile;
		this.runner = runner;
	}

	public File getLockFile() {
		return lockFile;
	}

	public ZalmerioProcessLock setLockFile(File lockFile) {
		this.lockFile = lockFile;
		return this;
	}

	public ZalmerioProcessLockRunner getRunner() {
		return runner;
	}

	public void setRunner(ZalmerioProcessLockRunner runner) {
		this.runner = runner;
	}

	public boolean isLocalOnly() {
		return localOnly;
	}

	public ZalmerioProcessLock setLocalOnly(boolean localOnly) {
		this.localOnly = localOnly;
		return this;
	}
	
	public long getMaxTimeToWait() {
		return maxTimeToWait;
	}

	public ZalmerioProcessLock setMaxTimeToWait(long maxTimeToWait) {
		this.maxTimeToWait = maxTimeToWait;
		return this;
	}

	public void run() throws Exception{
		run(getRunner());
	}
	
	public void run(ZalmerioProcessLockRunner runner) throws Exception {
		if(lockFile == null){
			// A relative default, so the absolute path and therefore the lock identity depend on
			// the working directory.
			lockFile = new File("temp/global.lock");
		}
		
		String lockId = lockFile.getAbsolutePath();
		// The same absolute path always yields the same monitor, so runners for one file run one
		// at a time in this JVM while different files run in parallel.
		Object lock = createLock(lockId);
		boolean isCluster = Configuration.getInstance().isCluster();
	    
	    synchronized(lock){
	    	try{
	    		if(isCluster){
	    			try{
			    		// If the cluster lock is not obtained, run returns without running the
			    		// runner and without throwing; the failure shows only in the log.
			    		if(!createClusterLock()){
			    			log.error("Failed to obtain lock file " + lockFile);
			    			return;
			    		}
			    	}catch(Exception e){
			    		log.error("Failed to created lock file " + lockFile, e);
			    		return;
			    	}
	    		}
	    		runner.execute();
	    	}finally{
	    		// Also runs outside a cluster, where it does nothing while zalmerioFileLock is null.
	    		releaseClusterLock();
	    	}
	    }
	
	}
	
	/**
	 * Example: with maxTimeToWait 1000, attempts come about every 200 ms and false is returned
	 * once more than 1000 ms have passed. An interrupt restores the thread's flag and gives up.
	 * Each failed attempt releases what it opened before the next one.
	 */
	public boolean createClusterLock() throws Exception{
		
		boolean locked;
	    
	    long start = System.currentTimeMillis();
	    
	    zalmerioFileLock = new ZalmerioFileLock(lockFile.getAbsolutePath());
	    
	    do{
	    	
	    	locked = zalmerioFileLock.createFileLock();
	        
	        if (locked) {
	        	break;
	        }
	        
	        zalmerioFileLock.releaseFileLock();
	        		        
	        if(this.maxTimeToWait >= 0 && System.currentTimeMillis() - start > this.maxTimeToWait){
	            zalmerioFileLock = null;
	            return false;
	        }            
	        
	        try {
	            Thread.sleep(200);
	        } catch (InterruptedException e) {
	            Thread.currentThread().interrupt();
	            zalmerioFileLock = null;
	            return false; // get out of loop if a blocked thread is interrupted
	        }
	    	
	    }while(true);
	        
	    return true;
	}
	

	/* to release the cluster lock */
	public void releaseClusterLock(){
		
		// Any exception while releasing or deleting is dropped without logging.
		try {
			if(zalmerioFileLock!= null){
				zalmerioFileLock.releaseFileLock();
				FileUtil.deleteFile(lockFile.getAbsoluteFile());
				if(lockFile.exists()){
					log.error("Failed to delete lock file " + lockFile);
				}
			}
		} catch (Exception e) {}
	}
	
	public Object createLock(String lockId){
		
		synchronized(executionLocks){
			Object lock = executionLocks.get(lockId);
			if(lock == null){			
				lock = new Object();
				executionLocks.put(lockId, lock);			
				return lock;
			}
			
			return lock;
		}
	}
	
	/**
	 * run never calls this, so monitors for paths used by run stay in the map.
	 */
	public Object releaseLock(String lockId){
		synchronized(executionLocks){
			return executionLocks.remove(lockId);
		}
	}
	
	public static File createLockFileName(String baseDirectory){
		File dir = new File(baseDirectory);
		if(!dir.isAbsolute()){
			// A relative base directory is placed under ZALMERIO_ROOT_PATH, e.g. "data/x" becomes
			// <root>/data/x/process.lock.
			dir = new File(new File(Configuration.ZALMERIO_ROOT_PATH), baseDirectory);
		}
		return new File(dir, "process.lock");
		
	}
}
