/*
 * Records a number of threads granted under a key made of resource type and consumer type, either
 * globally or for one host. update reads the limits for that key from ResourceManager and the
 * threads the manager already records for the key. It caps the request against both, then adds the
 * grant to the recorded resource, or registers a clone of this one when none exists. This resource
 * keeps only its own grant as its value. freeResourceValue subtracts a released resource's threads
 * from this count.
 */
package zalmerio.eye.util.resource;

import zalmerio.config.Configuration;
import zalmerio.eye.util.CPULimitation;

public class ThreadsResource extends Resource {
	
	public String getResourceType() {
		return ThreadsResourceRequest.THREADS;
	}
	
	protected CPULimitation cpuLimitation;
	
	protected boolean print = false;
	
	public ThreadsResource() {
		super();
	}
	
	public ThreadsResource(String consumerType, String host) {
		super(consumerType, host);
	}
	
	/**
	 * Returns -1 when no value is set. Any other value must be an Integer, or the cast throws.
	 */
	public int getNumberOfThreads() {
		if (getResourceValue() == null) {
			return -1;
		} else {
			Integer numThreads = (Integer) getResourceValue();
			return numThreads.intValue();
		}
	}

	public void setNumberOfThreads(int numberOfThreads) {
		setResourceValue(new Integer(numberOfThreads));
	}
	
	public void update(ResourceManager resourceMgr, ResourceRequest request) {
		update(resourceMgr, request, (Resource) null);
	}
	
	public void update(ResourceManager resourceMgr, ResourceRequest request, Resource parentResource) {
		
		// A null request leaves the value and the manager's records untouched.
		if (request == null) {
			return;
		}

		// The request must be a ThreadsResourceRequest, or the cast throws ClassCastException.
		ThreadsResourceRequest threadsRequest = (ThreadsResourceRequest) request;
		int numThreads = threadsRequest.getNumberOfThreads();

		String key = getKey();
		
		ThreadsResourceLimitation lim = null;
		// A limitation set for this host wins. Otherwise the general one for the key is used, and
		// the manager may return a default one when useDefault is set.
		if (getHost() != null) {
			lim = (ThreadsResourceLimitation) resourceMgr.getResourceLimitationForHost(key, getHost());
			if (lim == null) {
				lim = (ThreadsResourceLimitation) resourceMgr.getResourceLimitation(key, request.isUseDefault());
			}
		} else {
			lim = (ThreadsResourceLimitation) resourceMgr.getResourceLimitation(key, request.isUseDefault());
		}
		
		// With no limitation at all, the total, per-process and per-processor caps all become 1.
		int maxNumberOfThreads = (lim != null) ? lim.getMaxNumberOfThreads() : 1;
		int maxNumberOfThreadsPerProcess = (lim != null) ? lim.getMaxNumberOfThreadsPerProcess() : 1;
		int maxNumberOfThreadsPerProcessor = (lim != null) ? lim.getMaxNumberOfThreadsPerProcessor() : 1;
		
		ThreadsResource r = (ThreadsResource) resourceMgr.getResourceByKey(key);
		int currThreads = (r != null) ? r.getNumberOfThreads() : 0;
		
		ThreadsResource hr = (ThreadsResource) resourceMgr.getHostResourceByKey(getHost(), key);
		int currHostThreads = (hr != null) ? hr.getNumberOfThreads() : 0;
		
		int numThreadsToAllocate = 0;
		
		if (getHost() != null) {
			// Grants the whole request if it fits in the host's remaining room, else what remains,
			// else 0. For example, max 8, host holds 6, request 5: 5 > 2, so 2 are granted.
			if (numThreads <= maxNumberOfThreads-currHostThreads) {
				numThreadsToAllocate = numThreads;
			} else if (currHostThreads < maxNumberOfThreads) {
				numThreadsToAllocate = maxNumberOfThreads-currHostThreads;
			}
			
			// A per-process value of zero or less means no cap. The default -1 skips this step.
			if (maxNumberOfThreadsPerProcess > 0) {
				if (numThreadsToAllocate > maxNumberOfThreadsPerProcess) {
					numThreadsToAllocate = maxNumberOfThreadsPerProcess;
				}
			}

			// Caps at processors times per-processor limit. For example, 4 processors and 2 per
			// processor give 8. This step only ever lowers the value.
			if (maxNumberOfThreadsPerProcessor > 0) {
				int numProcessors = Configuration.getInstance().getAvailableProcessors();
				if (numThreadsToAllocate > numProcessors * maxNumberOfThreadsPerProcessor) {
					numThreadsToAllocate = numProcessors * maxNumberOfThreadsPerProcessor;
				}
			}
			
			// Forcing creation turns a zero grant into one thread, even when the host is already
			// at its limit.
			if (numThreadsToAllocate == 0 && request.isForceResourceCreation()) {
				numThreadsToAllocate = 1;
			}
			
			if (print) {
				System.out.println("request " + threadsRequest + ":\ncurrThreads = " + currThreads + ", currHostThreads = " + currHostThreads + ", numThreadsToAllocate = " +
						numThreadsToAllocate + " (" + this + ")");
			}
			
			// An existing host record is raised by the grant. Otherwise the grant becomes this
			// resource's value and a clone is registered for the host.
			if (hr != null) {
				hr.setResourceValue(new Integer(currHostThreads + numThreadsToAllocate));
			} else {
				setResourceValue(new Integer(numThreadsToAllocate));
				resourceMgr.addResourceForHost((ThreadsResource) clone(), getHost());
			}
			
			if (parentResource != null) {
				parentResource.addChildResource(this);
			}
		} else {
			
			// This branch starts at 1, so a key already at its limit still gets one thread. For
			// example, max 4, current 4, request 2 gives 1. Unlike the host branch, it has no
			// per-processor cap and no parent link.
			numThreadsToAllocate = 1;
			
			if (numThreads <= maxNumberOfThreads-currThreads) {
				numThreadsToAllocate = numThreads;
			} else if (currThreads < maxNumberOfThreads) {
				numThreadsToAllocate = maxNumberOfThreads-currThreads;
			}
			
			if (maxNumberOfThreadsPerProcess > 0) {
				if (numThreadsToAllocate > maxNumberOfThreadsPerProcess) {
					numThreadsToAllocate = maxNumberOfThreadsPerProcess;
				}
			}
			
			if (r != null) {
				r.setResourceValue(new Integer(currThreads + numThreadsToAllocate));
			} else {
				
				setResourceValue(new Integer(numThreadsToAllocate));
				resourceMgr.addResource((ThreadsResource) clone());
			}
		}
		
		// Leaves this resource's value at this request's grant alone. The running total stays in
		// the manager's record.
		setNumberOfThreads(numThreadsToAllocate);
	}
	
	/**
	 * An unset value (-1) or a zero grant is not usable.
	 */
	public boolean isUsable() {
		return getNumberOfThreads() > 0;
	}
	
	/**
	 * Resources of other types are ignored. The released count is subtracted with no lower bound.
	 */
	public void freeResourceValue(Resource resource) {
		
		if (resource instanceof ThreadsResource) {
			ThreadsResource r = (ThreadsResource) resource;
			int numThreads = r.getNumberOfThreads();
			setNumberOfThreads(getNumberOfThreads() - numThreads);
			
			if (print) {
				System.out.println("Number of threads after resource release: " + getNumberOfThreads() + " (" + this
			+ ")");
			}
		
		}
	
	}

	public CPULimitation getCpuLimitation() {
		return cpuLimitation;
	}

	public void setCpuLimitation(CPULimitation cpuLimitation) {
		this.cpuLimitation = cpuLimitation;
	}
	
}
