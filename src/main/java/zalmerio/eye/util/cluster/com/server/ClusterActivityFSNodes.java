/*
 * Watches one or more activity directories for subdirectories named after other cluster nodes, and
 * feeds each node's "cluster" subfolder to a ClusterActivityFSServer created on first need.
 * Callers run init, then start, and finally dispose to stop. A checker thread polls each
 * directory's modification time and rescans a directory when it changes. The rescan compares the
 * names found with those stored per directory path in clusterActivityNodesMap, registers only new
 * ones with the shared server, and initializes it again.
 */
package zalmerio.eye.util.cluster.com.server;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class ClusterActivityFSNodes {

	protected static final Logger log = Logger.getLogger(ClusterActivityFSNodes.class);
	/**
	 * Poll period of the checker thread in milliseconds; the default is 30000.
	 */
	protected long checkForChangeTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("cluster.nodes.fs.checkForChangeTime", 30000L);
	protected long lbmUpdateInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("cluster.nodes.fs.lbmUpdateInterval", 60000L);
	
	protected File [] clusterActivityDirs = null;
	protected ClusterActivityNodesCheckerThread checkerThread = null;
	/**
	 * Indexed in parallel with clusterActivityDirs; entries start at zero, so the first pass
	 * rescans every directory that exists.
	 */
	protected long lastModifiedTimes[] = null;
	protected HashMap clusterActivityNodesMap = new HashMap();
	protected ClusterActivityFSServer server = null;
	
	public static final String CLUSTER_ACTIVITY_LBM_ID = "clusteractivity";
	public static final int CLUSTER_ACTIVITY_LBM_DATE_COLUMN = 0;
	public static final int CLUSTER_ACTIVITY_LBM_PROPERTIES_COLUMN = 1;

	
	/**
	 * Subdirectory names never treated as nodes; the set is static and shared by all instances.
	 */
	public static HashSet<String>  directoryNamesToIgnore = new HashSet<String>();
	
	static {
		directoryNamesToIgnore.add("dump");
		directoryNamesToIgnore.add("CVS");
	}
	
	public void init(){
		if (clusterActivityDirs == null){
			// Without configured directories, only the "log" folder under the root path is
			// watched.
			File [] fsClusterActivityDirs = { new File(Configuration.ZALMERIO_ROOT_PATH + "log") };
			setClusterActivityDirs(fsClusterActivityDirs);
		}
		if (clusterActivityDirs != null)
			lastModifiedTimes = new long[clusterActivityDirs.length];
	}
	
	public void start(){
		if (clusterActivityDirs != null){
			checkerThread = new ClusterActivityNodesCheckerThread("ClusterActivityFSNodesThread");
			checkerThread.start();
		}
	}
	
	public void dispose(){
		if (checkerThread != null){
			checkerThread.setCancel(true);
			checkerThread.interrupt();
		}
	}
	
	public File[] getClusterActivityDirs() {
		return clusterActivityDirs;
	}
	public void setClusterActivityDirs(File[] clusterActivityDirs) {
		this.clusterActivityDirs = clusterActivityDirs;
	}
	
	class ClusterActivityNodesCheckerThread extends Thread{
		protected boolean isCancel = false;
		
		public ClusterActivityNodesCheckerThread(){}
		
		public ClusterActivityNodesCheckerThread(String name){
			super(name);
		}
		
		public void run(){
			while(!isCancel){
				try{
					// A change is detected by comparing lastModified with the value stored at the
					// same index; the new value is stored only after the rescan.
					for (int i=0;i< clusterActivityDirs.length;i++){
						if (clusterActivityDirs[i].exists()){
							long dirTime = clusterActivityDirs[i].lastModified();
							if (dirTime != lastModifiedTimes[i]){
								updateClusterActivityNodes(clusterActivityDirs[i]);
								lastModifiedTimes[i]  = dirTime;
							}
						}
					}
					if (!isCancel )
						Thread.sleep(checkForChangeTime);
				}catch(InterruptedException ie){
					// An interrupt during the sleep, sent by dispose, ends the thread.
					break;
				}
				catch(Exception e){
					// Any other failure is logged and the thread waits one full period before the
					// next pass, so a failing directory is still polled at the normal rate.
					log.error("Failed check cluster activity directory");
					try{
						if (!isCancel )
							Thread.sleep(checkForChangeTime);
					}catch(InterruptedException ie){
						break;
					}
				}
			}
		}

		public void setCancel(boolean isCancel) {
			this.isCancel = isCancel;
		}
		
	}
	
	protected void updateClusterActivityNodes(File dir){
		// The local node's own folder is skipped, so a node never reads its own activity.
		String nodeId = Configuration.getMachineNameUid();
		HashSet oldSet = (HashSet)clusterActivityNodesMap.get(dir.getAbsolutePath());
		File [] files = dir.listFiles();
		if (files != null){
			HashSet set = new HashSet();
			for (int i=0;i<files.length;i++){
				String name = files[i].getName();
				if (files[i].isDirectory() && !name.equals(nodeId) && !directoryNamesToIgnore.contains(name) ){
					set.add(name);
				}					
			}
			
			Iterator iterator = set.iterator();
			boolean initServer = false;
			// Captured before the loop: true only if no server existed before this scan, so start
			// runs once over the object's lifetime.
			boolean startServer = (server == null);
			while (iterator.hasNext()){
				String name = (String)iterator.next();
				// Example: a first scan finding A and B creates the server and registers A/cluster
				// and B/cluster; a later scan finding A, B and C registers only C/cluster. A name
				// that disappears just drops out of the stored set, and its queue directory stays
				// registered.
				if (oldSet == null || !oldSet.contains(name)){
					if (server == null)
						server = createServer();
					
					server.addFSQueueDir(new File(dir,name + "/cluster").getAbsoluteFile());
					initServer = true;
				}
			}
			
			// init runs again each time new folders appear, so the running reader thread takes up
			// the new readers on its next pass; start runs only for a server just created.
			if (server != null && initServer){
				try{
					server.init();
					if (startServer)
						server.start();
				}catch(Exception e){
					log.error("Failed to add cluster activity server",e);
				}
			}
			
			// Stored even when server init fails, so names seen in this scan are not registered
			// again on later scans.
			clusterActivityNodesMap.put(dir.getAbsolutePath(),set);
		}
	}
	
	protected ClusterActivityFSServer createServer(){
		// Assigns the field as well as returning it; the caller also assigns the result.
		server = new ClusterActivityFSServer();
		server.setLbmId(CLUSTER_ACTIVITY_LBM_ID);
		server.setDateColumn(CLUSTER_ACTIVITY_LBM_DATE_COLUMN);
		server.setPropertiesColumn(CLUSTER_ACTIVITY_LBM_PROPERTIES_COLUMN);
		server.setLbmUpdateInterval(lbmUpdateInterval);
		return server;
		
	}
}
