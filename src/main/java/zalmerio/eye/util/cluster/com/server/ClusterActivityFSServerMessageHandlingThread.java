/*
 * A worker that takes messages one at a time from its queue, blocking while the queue is empty,
 * and passes each one to ClusterActivityFSServer.handleMessage until cancelled.
 */
package zalmerio.eye.util.cluster.com.server;

import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessage;

class ClusterActivityFSServerMessageHandlingThread extends Thread{
	protected boolean isCancel = false;
	protected BlockingQueue<ZalmeRioMessage> queue; 
	
	protected final Logger log = Logger.getLogger(getClass());
	
	public ClusterActivityFSServerMessageHandlingThread(String name,BlockingQueue<ZalmeRioMessage> queue){
		super(name);
		this.queue = queue;
	}

	public void run(){
		while (!isCancel){
			try{
				
				// Blocks until a message arrives; only an interrupt wakes it early, which is how
				// dispose stops it.
				ZalmeRioMessage message = queue.take();
				ClusterActivityFSServer.handleMessage(message);
			}catch(InterruptedException e){
				log.error("Failed to handle next message from cluster activity for thread " + getName(),e);
				break;
			}catch(Throwable t){
				// Any other throwable from a handler is logged, and the thread keeps taking
				// messages.
				log.error("Failed to handle next message from cluster activity for thread " + getName(),t);
			}
		}
	}

	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}

	public BlockingQueue<ZalmeRioMessage> getQueue() {
		return queue;
	}
	
}
