/*
 * Reads messages from a set of queue directories, one ZalmerioLog4JMessageServer per directory,
 * and dispatches each message to the handler that ZalmeRioMessageManager creates for it. Once
 * directories are added, init builds the readers and start launches a reader thread plus,
 * depending on configuration, worker threads with their own queues. The reader thread drains every
 * reader in turn and either handles a message inline or routes it to the priority, standard or
 * heavy worker queue. dispose cancels and interrupts all threads and then disposes the readers;
 * getNextMessage offers a synchronous single pass instead.
 */
package zalmerio.eye.util.cluster.com.server;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.MessageConsumerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.messaging.log4j.ZalmerioLog4JMessageServer;
import zalmerio.eye.messaging.server.ZalmeRioMessageManager;

public class ClusterActivityFSServer {

	
	//can accept less messages as its heavy and require lot of memory
	protected static int HEAVY_MAX_CLUSTER_QEUEUE = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("cluster.handleClusterData.heavy.maxClusterQueue",10000);
	/**
	 * Heavy queue slots granted per whole GB of maximum heap; HEAVY_MAX_CLUSTER_QEUEUE caps the
	 * result.
	 */
	protected static int HEAVY_CLUSTER_QEUEUE_PER_GB = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("cluster.handleClusterData.heavy.clusterQueuePerGB",500);
	public static final String IS_CLUSTER_JOB_PRIORITY_PROPERTY = "isClusterJobPriority";
	
	protected HashSet<File> fSQueueDirs = null;
	protected String lbmId = null;
	protected int dateColumn = -1;
	protected int propertiesColumn = -1;
	protected long lbmUpdateInterval = -1;
	
	protected HashMap<String,List<ZalmerioLog4JMessageServer> > messagingServers = null;
	protected ClusterActivityFSServerThread clusterActivityServerThread = null;
	protected static final Logger log = Logger.getLogger(ClusterActivityFSServer.class);
	protected boolean isCancel = false;
	
	protected ClusterActivityFSServerMessageHandlingThread priorityMessageHandlingThread = null;
	protected ClusterActivityFSServerMessageHandlingThread standardMessageHandlingThread = null;
	protected ClusterActivityFSServerMessageHandlingThread heavyMessageHandlingThread = null;
	protected boolean USE_PRIORITY_QUEUE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("cluster.ClusterActivityFSServer.usePriorityQueue",false);
	/**
	 * Priority mode forces the heavy queue on, because priority routing puts heavy messages on the
	 * heavy thread's queue without a null check.
	 */
	protected boolean USE_HEAVY_QUEUE = USE_PRIORITY_QUEUE || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("cluster.ClusterActivityFSServer.useHeavyQueue",true);
	
	/**
	 * May run again after more directories are added: it builds a fresh map with a new reader for
	 * every registered directory, old and new, and replaces the field. All readers share lbmId, so
	 * the map holds a single list.
	 */
	public void init(){
		isCancel = false;
		
		if (fSQueueDirs != null){
			messagingServers = new HashMap<String,List<ZalmerioLog4JMessageServer> >();
			Iterator<File> it = fSQueueDirs.iterator();
			while (it.hasNext()){
				File fSQueueDir = it.next();
				ZalmerioLog4JMessageServer messagingServer = new ZalmerioLog4JMessageServer();
				messagingServer.setMessagesDirectory(fSQueueDir);
				messagingServer.setLbmId(lbmId);
				messagingServer.setLbmUpdateInterval(lbmUpdateInterval);
				messagingServer.setGoToEnd(true);
				messagingServer.setDateColumn(dateColumn);
				messagingServer.setPropertiesColumn(propertiesColumn);
				messagingServer.init();
				List<ZalmerioLog4JMessageServer> list = messagingServers.get(lbmId);
				if (list == null){
					list = new ArrayList<ZalmerioLog4JMessageServer>();
					messagingServers.put(lbmId,list);
				}
				list.add(messagingServer);
			}
		}
	}
	
	public void start(){
		clusterActivityServerThread = new ClusterActivityFSServerThread("ClusterActivityFSServer");
		clusterActivityServerThread.start();
		initializePriorityFlowIfNeeded();
	}
	
	/**
	 * Synchronized and null-checked, so each worker thread is created at most once per instance.
	 */
	private synchronized void initializePriorityFlowIfNeeded(){
		if (USE_PRIORITY_QUEUE && priorityMessageHandlingThread == null){
			priorityMessageHandlingThread = new ClusterActivityFSServerMessageHandlingThread("ClusterActivityPriorityMessageHandler",getNewBlockingQueue());
			priorityMessageHandlingThread.start();
		}
		if (USE_PRIORITY_QUEUE && standardMessageHandlingThread == null){
			standardMessageHandlingThread = new ClusterActivityFSServerMessageHandlingThread("ClusterActivityStandardMessageHandler",getNewBlockingQueue());
			standardMessageHandlingThread.start();
		}		
		
		if (USE_HEAVY_QUEUE && heavyMessageHandlingThread == null){
			heavyMessageHandlingThread = new ClusterActivityFSServerMessageHandlingThread("ClusterActivityHeavyMessageHandler",getHeavyNewBlockingQueue());
			heavyMessageHandlingThread.start();
		}

	}
	
	/**
	 * Sets the server-wide flag first so getNextMessage stops fetching, then stops every thread
	 * before disposing the readers.
	 */
	public void dispose(){
		isCancel = true;
		if (clusterActivityServerThread != null){
			clusterActivityServerThread.setCancel(true);
			clusterActivityServerThread.interrupt();
		}
		
		disposeMessageHandlingThread(priorityMessageHandlingThread);
		disposeMessageHandlingThread(standardMessageHandlingThread);
		disposeMessageHandlingThread(heavyMessageHandlingThread);
		
		if (messagingServers != null){
			Iterator<List<ZalmerioLog4JMessageServer> > it = messagingServers.values().iterator();
			while (it.hasNext()){
				List<ZalmerioLog4JMessageServer> list = it.next();
				for (int i=0;i<list.size(); i++)
					list.get(i).dispose();
			}
		}
		
	}
	
	/**
	 * The interrupt is what wakes a worker blocked in take, because the cancel flag is checked
	 * only between messages.
	 */
	protected void disposeMessageHandlingThread(ClusterActivityFSServerMessageHandlingThread messageHandlingThread){
		if (messageHandlingThread != null){
			messageHandlingThread.setCancel(true);
			messageHandlingThread.interrupt();
		}
	}

	/**
	 * Makes one pass, taking at most one message from each reader and handling it on the calling
	 * thread. It returns true if any reader yielded a message, so a caller can loop until it
	 * returns false.
	 */
	public synchronized boolean getNextMessage(){
		boolean result = false;
		if (messagingServers != null && !isCancel){
			Iterator<List<ZalmerioLog4JMessageServer> > it = messagingServers.values().iterator();
			while (it.hasNext()){
				List<ZalmerioLog4JMessageServer> list = it.next();
				for (int i=0;i<list.size(); i++){
					ZalmerioLog4JMessageServer messagingServer = list.get(i);
					try{
						ZalmeRioMessage message = messagingServer.getNextMessage();
						if (message != null){
							result = true;
							MessageConsumerHandler handler = ZalmeRioMessageManager.getInstance().createMessageHandler(message);
							if (handler != null){
								try{
									handler.messageArrived(message);
								}catch(Exception e){
									// A handler that throws gets an error response set instead, so
									// the exception does not reach the caller.
									ZalmeRioMessage msg = new ZalmeRioMessage();
									msg.setProperty("error" ,"Handler failed to prepare the response");
									handler.setResponse(msg);
								}
							}
						}
					}catch(Exception e){
						// Read failures are logged with the directory, and the pass continues with
						// the next reader.
						log.error("Failed to get next message in File system server in qeueue dir "+messagingServer.getMessagesDirectory(), e);
					}
				}
			}
		}
		
		return result;
	}
		
	class ClusterActivityFSServerThread extends Thread{
		protected boolean isCancel = false;
		
		public ClusterActivityFSServerThread(){}
		
		public ClusterActivityFSServerThread(String name){
			super(name);
		}

		public void run(){
			
			while (!isCancel){
				try{
					// Reads messagingServers afresh on each pass, so readers rebuilt by a later
					// init are picked up after the current pass.
					Iterator<List<ZalmerioLog4JMessageServer> > it = messagingServers.values().iterator();
					while (it.hasNext()){
						List<ZalmerioLog4JMessageServer> list = it.next();
						for (int i=0;i<list.size(); i++){
							ZalmerioLog4JMessageServer messagingServer = list.get(i);
							try{
								ZalmeRioMessage message = null;
								// Drains one reader fully before moving to the next; the cancel
								// check lets dispose stop the thread mid-drain.
								while (!isCancel){
									message = messagingServer.getNextMessage();
									if (message == null)
										break;
									else{
										if (USE_PRIORITY_QUEUE){
											//route the message to the priority, heavy or standard queue
											boolean isClusterJobPriority = message.getProperty(IS_CLUSTER_JOB_PRIORITY_PROPERTY,false);
											// A message flagged isClusterJobPriority goes to the
											// priority queue. Otherwise a message flagged
											// clusterHeavyPriority goes to the heavy queue, and
											// anything else goes to the standard queue.
											if (isClusterJobPriority){
												priorityMessageHandlingThread.getQueue().put(message);
											}else{
												boolean needToHanle = true;
												boolean isHeavyMessage = message.getProperty("clusterHeavyPriority",false);
												if (isHeavyMessage){
													// The heavy queue is bounded, so put blocks this
													// reader thread while the queue is full, which
													// pauses reading from all directories.
													heavyMessageHandlingThread.getQueue().put(message);
													//heavy messages handled only by the heavy queue
													needToHanle = false;
												}
												
												if (needToHanle){
													standardMessageHandlingThread.getQueue().put(message);
												}
											}
											
											if (isDebug())
												log.debug("adding to "+ (isClusterJobPriority ? "priority" : "standard")+" queue " + message.getHandlerKey());
										}else{
											// Without priority mode, only heavy messages leave
											// this thread, and only when a heavy worker exists;
											// all other messages are handled here inline.
											boolean needToHanle = true;
											if (heavyMessageHandlingThread != null){
												boolean isHeavyMessage = message.getProperty("clusterHeavyPriority",false);
												if (message.getPropertyStr("handlerKey", "").contains("updateClusterData")){
													int i2=0;
												}
												if (isHeavyMessage){
													heavyMessageHandlingThread.getQueue().put(message);
													needToHanle = false;
												}
											}
											
											if (needToHanle)
												ClusterActivityFSServer.handleMessage(message);
										}
									}
								}
							}catch(Exception e){
								// A failure on one reader, including a handler exception on the
								// inline path, is logged and the pass moves on to the next reader.
								log.error("Failed to fetch next message from cluster activity directory "+ messagingServer.getMessagesDirectory() ,e);
							}
						}
					}
					
					// One-second pause between passes; an interrupt here, sent by dispose, ends
					// the thread.
					Thread.sleep(1000);
				}catch(InterruptedException e){
					break;
				}

			}
		}

		public void setCancel(boolean isCancel) {
			this.isCancel = isCancel;
		}
	}
	
	private boolean isDebug(){
		// Both the property and log4j debug level must be on, and the property is read again on
		// every call.
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("cluster.ClusterActivityFSServer.priorityMessages.debugEnabled",false) && log.isDebugEnabled();
	}
	
	/**
	 * Shared by the reader thread and all worker threads. A message with no handler is dropped,
	 * and handler exceptions propagate to the caller.
	 */
	protected static void handleMessage(ZalmeRioMessage message){
		MessageConsumerHandler handler = ZalmeRioMessageManager.getInstance().createMessageHandler(message);
		if (handler != null){
			handler.messageArrived(message);
		}
		
	}
	
	/**
	 * Unbounded; used for the priority and standard queues.
	 */
	protected BlockingQueue<ZalmeRioMessage> getNewBlockingQueue(){
		return new LinkedBlockingQueue<ZalmeRioMessage>();
	}
	
	protected BlockingQueue<ZalmeRioMessage> getHeavyNewBlockingQueue(){
		long l= Runtime.getRuntime().maxMemory();
		// Example: a 4 GB max heap gives 4 * 500 = 2000 slots, and 32 GB gives 16000, capped at
		// 10000 by default. Under 1 GB the division yields 0, which is raised to 1 below.
		int num = (int)(l/(1024*1024*1024));
		int max = num * HEAVY_CLUSTER_QEUEUE_PER_GB;
		if (max > HEAVY_MAX_CLUSTER_QEUEUE )
			max = HEAVY_MAX_CLUSTER_QEUEUE;
		//a heap below one GB still needs a usable queue capacity
		if (max < 1)
			max = 1;
		
		return new LinkedBlockingQueue<ZalmeRioMessage>(max);
	}
	
	public void addFSQueueDir(File file){
		if (fSQueueDirs == null){
			fSQueueDirs = new HashSet<File>();
		}
		// File equality is by path, so adding the same absolute directory twice registers it only
		// once.
		fSQueueDirs.add(file);
	}
	
	protected HashSet<File> getFSQueueDirs() {
		return fSQueueDirs;
	}
	
	protected void setFSQueueDirs(HashSet<File> fSQueueDirs) {
		this.fSQueueDirs = fSQueueDirs;
	}
	
	public String getLbmId() {
		return lbmId;
	}
	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

	public int getDateColumn() {
		return dateColumn;
	}

	public void setDateColumn(int dateColumn) {
		this.dateColumn = dateColumn;
	}

	public int getPropertiesColumn() {
		return propertiesColumn;
	}

	public void setPropertiesColumn(int propertiesColumn) {
		this.propertiesColumn = propertiesColumn;
	}


	public synchronized boolean isCancel() {
		return isCancel;
	}

	public synchronized void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}

	public long getLbmUpdateInterval() {
		return lbmUpdateInterval;
	}

	public void setLbmUpdateInterval(long lbmUpdateInterval) {
		this.lbmUpdateInterval = lbmUpdateInterval;
	}

}
