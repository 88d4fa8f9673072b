/*
 * Builds a ThreadsUtilization by pairing a consumer queue with a thread request whose size comes
 * from configuration. Constructors and setters supply consumers, a queue or queue type, limits and
 * an optional ready-made request. createThreadsUtilization then creates a queue if none was given,
 * pushes every consumer into it, works out the thread count and wraps the request and queue
 * together. The count is maxThreads when that is not -1; otherwise it comes from properties for
 * the consumer type, falling back to the global properties read when the builder is constructed.
 */
package zalmerio.eye.util.resource;

import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;

public class ThreadsUtilizationBuilder
{
	
	public static enum ResourceConsumersQueueType
	{
		SIMPLE,OPTIMIZE
	};
	
	/**
	 * Global fallback, read once per builder; -1 leaves the count open unless the per-CPU limit
	 * applies.
	 */
	protected int THREADS_COUNT = Configuration.getInstance().getPropertiesManager().
		getPropertyAsInt("resourceConsumer.threadsCount",-1);
	/**
	 * Multiplier for the processor count; a negative value switches the per-CPU limit off.
	 */
	protected double THREADS_COUNT_PER_CPU = Configuration.getInstance().getPropertiesManager().
		getPropertyAsDouble("resourceConsumer.threadsCountPerCpu",1);
	
	protected String consumerType = null;
	protected List<ResourceConsumer> consumers = null;
	protected ResourceConsumersQueue queue = null;
	protected ResourceConsumersQueueType queueType = ResourceConsumersQueueType.SIMPLE;
	/**
	 * -1 makes createThreadsUtilization derive the count from configuration, provided consumerType
	 * is set.
	 */
	protected int maxThreads = -1;
	protected boolean allocateAllThreads = true;
	protected ThreadsResourceRequest externalRequest = null;
	
	public ThreadsUtilizationBuilder()
	{
		
	}
	
	public ThreadsUtilizationBuilder(String consumerType) 
	{
		this.consumerType = consumerType;
	}
	
	public ThreadsUtilizationBuilder(String consumerType,List<ResourceConsumer> consumers) 
	{
		this.consumerType = consumerType;
		this.consumers = consumers;
	}
	
	public ThreadsUtilizationBuilder(String consumerType,List<ResourceConsumer> consumers
			,ResourceConsumersQueueType queueType) 
	{
		this.consumerType = consumerType;
		this.consumers = consumers;
		this.queueType = queueType;
	}

	public String getConsumerType() 
	{
		return consumerType;
	}
	public void setConsumerType(String consumerType) 
	{
		this.consumerType = consumerType;
	}
	public List<ResourceConsumer> getConsumers()
	{
		return consumers;
	}
	public void setConsumers(List<ResourceConsumer> consumers) 
	{
		this.consumers = consumers;
	}
	public void addConsumer(ResourceConsumer consumer) 
	{
		if(consumers == null)
		{
			consumers = new ArrayList<ResourceConsumer>();
		}
		consumers.add(consumer);
	}

	public ResourceConsumersQueue getQueue() 
	{
		return queue;
	}

	public void setQueue(ResourceConsumersQueue queue) 
	{
		this.queue = queue;
	}

	public ResourceConsumersQueueType getQueueType() 
	{
		return queueType;
	}

	public void setQueueType(ResourceConsumersQueueType queueType) 
	{
		this.queueType = queueType;
	}

	public int getMaxThreads() 
	{
		return maxThreads;
	}

	public void setMaxThreads(int maxThreads) 
	{
		this.maxThreads = maxThreads;
	}

	public boolean isAllocateAllThreads() 
	{
		return allocateAllThreads;
	}

	public void setAllocateAllThreads(boolean allocateAllThreads) 
	{
		this.allocateAllThreads = allocateAllThreads;
	}

	/**
	 * If set - used as the request instead of creating a new one.
	 */
	public ThreadsResourceRequest getExternalRequest() 
	{
		return externalRequest;
	}

	public void setExternalRequest(ThreadsResourceRequest externalRequest) 
	{
		this.externalRequest = externalRequest;
	}

	/**
	 * Returns null when no consumers were set. The queue stays on the builder, so a second call
	 * pushes the same consumers onto it again.
	 */
	public ThreadsUtilization createThreadsUtilization()
	{
		if(consumers==null)
		{
			return null;
		}
		if(queue == null)
		{
			if(queueType==ResourceConsumersQueueType.OPTIMIZE)
			{
				queue = new OptimizedResourceConsumersQueue();
			}
			else
			{
				queue = new SimpleResourceConsumersQueue();
			}
		}
		
		for(ResourceConsumer consumer : consumers)
		{
			queue.push(consumer);
		}
		
		int threads = maxThreads;
		if(threads==-1&&consumerType!=null)
		{
			// get max amount of threads as minimum from 
			// threadsCount and threadsCountPerCpu
			// if None of them set to -1,use maxThreads (-1 by default)
			int threadsCount = Configuration.getInstance().getPropertiesManager().
				getPropertyAsInt("resourceConsumer."+consumerType+".threadsCount",THREADS_COUNT);
			// -2 in the type-specific property means use the global threadsCount.
			if(threadsCount==-2)
			{
				threadsCount = THREADS_COUNT;
			}
			double threadsPerCpuPercent = Configuration.getInstance().getPropertiesManager().
				getPropertyAsDouble("resourceConsumer."+consumerType+".threadsCountPerCpu",THREADS_COUNT_PER_CPU);
			if(threadsPerCpuPercent==-2)
			{
				threadsPerCpuPercent = THREADS_COUNT_PER_CPU;
			}
			// The per-CPU limit is truncated to an int and replaces threadsCount when that is -1
			// or larger. Example: 8 processors at 0.5 give 4, and with threadsCount 6 the result
			// is 4; with 3 consumers it is then capped to 3 below.
			if(threadsPerCpuPercent>=0)
			{
				int threadsPerCpu = (int) (Configuration.getInstance().getAvailableProcessors() * threadsPerCpuPercent);
				if(threadsCount==-1||threadsPerCpu<threadsCount)
				{
					threadsCount = threadsPerCpu;
				}
			}
			// If both sources stay negative, threads keeps maxThreads, which is -1.
			if(threadsCount>=0)
			{
				threads = threadsCount;
			}
		}
		
		// The request never asks for more threads than there are consumers; a negative count
		// passes through unchanged.
		if(threads>=0)
		{
			if(threads>consumers.size())
			{
				threads = consumers.size();
			}
		}
		
		// An external request is used as it is, so the computed count and allocateAllThreads do
		// not apply to it.
		ThreadsResourceRequest request = getExternalRequest();
		if(request==null)
		{
			request = new ThreadsResourceRequest(consumerType,threads);
			request.setAllocateAllResources(isAllocateAllThreads());
		}
		
		return new ThreadsUtilization(request,queue);
	}
}
