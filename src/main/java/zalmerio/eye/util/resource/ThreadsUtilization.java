/*
 * Runs work on several ResourceConsumerThread workers that share one consumers queue. Construction
 * asks ResourceManager for a ThreadsResource and sizes the worker and future arrays from the
 * grant. run submits each worker to the shared general cache thread pool, blocks until they end,
 * then releases the resource through finish. stop sets the cancel flag, interrupts the futures and
 * releases the resource, while graceCancel only sets the flag and asks the workers to cancel.
 * getMaxNumberOfThreads estimates a thread ceiling for a set of hosts from the configured
 * limitations.
 */
package zalmerio.eye.util.resource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;

public class ThreadsUtilization extends ResourceUtilization {
	
	protected String resourceConsumerType;
	protected int numThreads;
	protected ResourceConsumersQueue queue;
	
	protected ResourceConsumptionInfo info;
	protected ResourceConsumerThread[] threads;
	protected Future<?>[] futures;
	protected JobStatus jobStatus;
	
	protected boolean cancel = false;
	
	protected boolean printExecution = false;
	protected String description;
	
	protected static final Logger log = Logger.getLogger(ThreadsUtilization.class);

	
	public ThreadsUtilization(String resourceConsumerType, int numThreads, ResourceConsumersQueue queue) {
		setResourceConsumerType(resourceConsumerType);
		// Counts below one are raised to one before init sizes the arrays.
		if (numThreads < 1) numThreads = 1;
		setNumThreads(numThreads);
		setQueue(queue);
		
		init();
	}
	
	public ThreadsUtilization(ThreadsResourceRequest request, ResourceConsumersQueue queue) {
		setResourceConsumerType(request.getConsumerType());
		int numThreads = request.getNumberOfThreads();
		if (numThreads < 1) numThreads = 1;
		setNumThreads(numThreads);
		setQueue(queue);
		
		init(request);
	}

	protected void init() {
		init(null);
	}
	
	protected void init(ThreadsResourceRequest request) {
		
		if (request == null) {
			request = new ThreadsResourceRequest(resourceConsumerType, numThreads);
		}
		
		// The manager's resource is handed to the queue as well, so both refer to the same grant.
		// It may be null, which the check below allows.
		ThreadsResource resource = (ThreadsResource) ResourceManager.getInstance().getResource(request);
		
		setResource(resource);
		if (queue != null) {
			queue.setResource(resource);
		}
		
		// A consumer type other than "default", a null one too, uses the manager's grant when it
		// is above 1. Otherwise it drops to one thread, unless the request asks to allocate all
		// resources.
		if (!"default".equals(resourceConsumerType)) {
			if (resource != null && resource.getNumberOfThreads() > 1) {
				numThreads = resource.getNumberOfThreads();
			} else if (!request.isAllocateAllResources()) {
				numThreads = 1;
			}
		}
		
		// For the "default" consumer type the requested count, at least 1, is kept. For other
		// types, a grant of 3 gives 3 workers, and a grant of 1 gives 1 unless allocate-all is
		// set, in which case the requested count stays.
		threads = new ResourceConsumerThread[numThreads];
		futures = new Future<?>[numThreads];
		
		info = new ResourceConsumptionInfo();
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new ResourceConsumerThread(this);
		}
	}
	
	@Override
	public void run() {
		
		submit();
		waitForCompletion();
	}
	
	public void submit() {
		
		if (printExecution && description != null) {
			System.out.println("Running " + description + " using " + threads.length + " threads");
		}
		
		// cancel is checked before each submit, so a stop during submission leaves the remaining
		// futures null.
		for (int i = 0; !cancel && i < threads.length; i++) {
			futures[i] = Configuration.generalCacheThreadPool.submit(threads[i]);
		}
	}
	
	public void waitForCompletion() {
		// Futures are awaited in order, and a set cancel flag ends the wait early. finish is still
		// called afterwards.
		for (int i = 0; !this.cancel && i < threads.length; i++) {
			if (futures[i] != null) {
				try {
					futures[i].get();
				} catch (Exception e) {
					if (futures != null && futures[i] != null) {
						if (threads[i] != null) threads[i].cancel();
						futures[i].cancel(true);
					}
				}
			}
		}
		
		finish();
	}
	
	/**
	 * Leaves threads and futures null, so submit or waitForCompletion must not run after stop.
	 */
	public void stop() {
		
		cancel = true;
		if (info != null) info.stop();
		
		if (futures != null) {
			for (int i = 0; i < futures.length; i++) {
				if (futures[i] != null) {
					if (threads[i] != null) threads[i].cancel();
					futures[i].cancel(true);
					threads[i] = null;
					futures[i] = null;
				}
			}
			threads = null;
			futures = null;
		}
		
		finish();
	}
	
	/**
	 * Sets the flag and asks each submitted worker to cancel, but interrupts no future, keeps the
	 * arrays and does not release the resource.
	 */
	public void graceCancel() {
	    cancel = true;
	    
        if (futures != null) {
            for (int i = 0; i < futures.length; i++) {
                if (futures[i] != null && threads[i] != null) {
                    threads[i].cancel();
                }
            }
        }
    }
	
	/**
	 * Sums, over the host names in the map's keys, each host's own maximum or else the general
	 * per-host maximum, then caps the total at maxThreads. For example, max 10 and per host 4,
	 * with host A limited to 3 and host B unlimited, give 7. Three unlimited hosts give 12, capped
	 * to 10. Null or empty hosts give maxThreads, and no limitation gives 0.
	 */
	public static int getMaxNumberOfThreads(HashMap hosts, String threadsConsumerType, boolean useDefault) {
		int numThreads = 0;
		
		ResourceManager resourceMgr = ResourceManager.getInstance();
		// Built like ResourceRequest.getKey for a THREADS request, so it finds the same
		// limitations.
		String key = ThreadsResourceRequest.THREADS + "*;*" + threadsConsumerType;
		ThreadsResourceLimitation threadsLimit = (ThreadsResourceLimitation) resourceMgr.getResourceLimitation(key, useDefault);
		
		if (threadsLimit != null) {
			int maxThreads = threadsLimit.getMaxNumberOfThreads();
			int maxThreadsPerHost = threadsLimit.getMaxNumberOfThreadsPerHost();
			
			if (hosts != null) {
				Iterator it = hosts.keySet().iterator();
				while (it.hasNext()) {
					String host = (String) it.next();
					ThreadsResourceLimitation hostLimit = (ThreadsResourceLimitation) resourceMgr.getResourceLimitationForHost(key, host);
					if (hostLimit != null) {
						numThreads += hostLimit.getMaxNumberOfThreads();
					} else {
						numThreads += maxThreadsPerHost;
					}
				}
			}
			
			if (numThreads == 0 || numThreads > maxThreads) {
				numThreads = maxThreads;
			}
		}
	
		return numThreads;
	}
	
	/**
	 * Returns null when no queue was given.
	 */
	public synchronized List<ResourceConsumer> getAwaitingConsumers() {
		if (queue != null) {
			return queue.getAwaitingConsumers();
		}
		else
			return null;
	}
	
	public String getResourceConsumerType() {
		return resourceConsumerType;
	}

	public void setResourceConsumerType(String resourceConsumerType) {
		this.resourceConsumerType = resourceConsumerType;
	}

	public int getNumThreads() {
		return numThreads;
	}

	public void setNumThreads(int numThreads) {
		this.numThreads = numThreads;
	}

	public ResourceConsumersQueue getQueue() {
		return queue;
	}

	public void setQueue(ResourceConsumersQueue queue) {
		this.queue = queue;
	}

	public JobStatus getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}

	public ResourceConsumptionInfo getInfo() {
		return info;
	}

	public void setInfo(ResourceConsumptionInfo info) {
		this.info = info;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isPrintExecution() {
		return printExecution;
	}

	public void setPrintExecution(boolean printExecution) {
		this.printExecution = printExecution;
	}

	public String toString() {
		return "resourceConsumerType: " + resourceConsumerType + ", numThreads = " + numThreads;
	}
}
