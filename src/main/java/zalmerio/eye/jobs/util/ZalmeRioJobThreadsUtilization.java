/*
 * Keeps a pool of threads built from runnables that a factory supplies. start creates and starts
 * the minimum count, addThreads grows the pool later, and removeThread and dispose ask runnables
 * to dispose and drop their records. Each record pairs a thread with its runnable in the shared
 * list, which addThreads, removeThread and dispose guard with the object lock but start does not.
 * Thread names join the group name and a counter that rises by one for each thread created.
 */
package zalmerio.eye.jobs.util;

import java.util.ArrayList;

public class ZalmeRioJobThreadsUtilization 
{	
	/**
	 * Next suffix for thread names, so the first thread of group "jobs" is "jobs-1"; a null group
	 * name gives "null-1" through string concatenation.
	 */
	protected long threadCounter= 1;
	protected String groupName = null;
	protected ZalmeRioJobRunnableFactory factory = null;
	
	protected int minThreads = 1;
	protected int maxThreads = 1;
	
	protected ArrayList list = new ArrayList();
	
	public ZalmeRioJobThreadsUtilization()
	{
		
	}
	
	public ZalmeRioJobThreadsUtilization(String groupName,ZalmeRioJobRunnableFactory factory,int minThreads,int maxThreads)
	{
		this.groupName = groupName;
		this.factory = factory;
		this.minThreads = minThreads;
		this.maxThreads = maxThreads;
	}
	
	public void init()
	{
		
	}
	
	public void start()
	{
		if(factory != null)
		{
			// A slot where the factory returns null is skipped, so fewer threads may run: minimum
			// 3 with one null result leaves 2.
			for(int i=0;i<getMinThreads();i++)
			{
				JobThreadInfo info = createTHreadInfo();
				if(info != null)
				{
					list.add(info);
				}
			}
			
			// Threads start only after every record is built and listed.
			for(int i=0;i<list.size();i++)
			{
				JobThreadInfo info = (JobThreadInfo)list.get(i);
				if(info.t != null)
					info.t.start();
			}
		}
		
		
	}
	
	public synchronized void addThreads(int amount)
	{
		if(factory != null)
		{
			ArrayList newThreads = new ArrayList();
			for(int i=0;i<amount;i++)
			{
				JobThreadInfo info = createTHreadInfo();
				if(info != null)
				{
					list.add(info);
					newThreads.add(info);
				}
			}
			
			//start threads now
			for(int i=0;i<newThreads.size();i++)
			{
				JobThreadInfo info = (JobThreadInfo)newThreads.get(i);
				if(info.t != null)
					info.t.start();
			}
		}
	}
	
	/**
	 * Matches by reference and removes only the first record found; an unknown thread leaves the
	 * list unchanged. The thread itself is not stopped here, only its runnable is asked to
	 * dispose.
	 */
	public synchronized void removeThread(Thread thread)
	{
		for(int i=0;i<list.size();i++)
		{
			JobThreadInfo info = (JobThreadInfo)list.get(i);
			if(info.t == thread)
			{
				info.runnable.dispose();
				list.remove(i);		
				break;
			}
		}
	}
	
	/**
	 * Only asks each runnable to dispose; threads are neither interrupted nor joined.
	 */
	public void dispose()
	{
		synchronized (this) {
			//dispose all threads
			for(int i=0;i<list.size();i++)
			{
				JobThreadInfo info = (JobThreadInfo)list.get(i);
				if(info.runnable != null)
				{
					info.runnable.dispose();
				}
			}			
			list.clear();
		}
	}
	
	/**
	 * Returns null when the factory does, and the name counter then does not advance.
	 */
	protected JobThreadInfo createTHreadInfo()
	{
		JobThreadInfo info = new JobThreadInfo();
		
		ZalmeRioThreadsUtilzationRunnable runnable = factory.createNewRunnable();
		if(runnable != null)
		{
			Thread t =  new Thread(runnable, getGroupName()+"-"+(threadCounter++));
			info.runnable = runnable;
			info.t = t;
			
			return info;
		}
		
		return null;
	}
	
	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public ZalmeRioJobRunnableFactory getFactory() {
		return factory;
	}

	public void setFactory(ZalmeRioJobRunnableFactory factory) {
		this.factory = factory;
	}

	public int getMinThreads() {
		return minThreads;
	}

	public void setMinThreads(int minThreads) {
		this.minThreads = minThreads;
	}

	public int getMaxThreads() {
		return maxThreads;
	}

	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	static class JobThreadInfo
	{
		Thread t = null;
		ZalmeRioThreadsUtilzationRunnable runnable;
	}
}
