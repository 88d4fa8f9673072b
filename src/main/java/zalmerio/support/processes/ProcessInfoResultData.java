/*
 * Collects ProcessInfo entries keyed by id and renders them as a "Processes" XML element, as plain
 * text, or as simple HTML. The XML form also appends two dumps of the JVM's threads, taken 100 ms
 * apart, as "Threads1" and "Threads2". A null map makes getAsXml and toHtml return null and
 * toString return an empty string.
 */
package zalmerio.support.processes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.support.SupportResultData;

public class ProcessInfoResultData implements SupportResultData 
{
	private static final long serialVersionUID = -851336263946817410L;

	public static final String PROCESSES_DATA_TAG = "Processes";
	
	public static final String THREADS_DATA_TAG = "Threads";
	
	protected HashMap processesData = new HashMap();
	
	public ProcessInfoResultData()
	{
		
	}
	
	/**
	 * Keeps the given map itself. getAsXml casts its keys to String and its values to ProcessInfo,
	 * so the map must hold only those types.
	 */
	public ProcessInfoResultData(HashMap processesData)
	{
		this.processesData = processesData;
	}
	
	public void addProcessInfo(ProcessInfo info)
	{
		if (info != null)
		{
			// Entries are keyed by id, so a second info with the same id replaces the first; null
			// infos are ignored.
			processesData.put(info.getId(), info);
		}
	}
	
	public Element getAsXml(Document doc)
	{
		if (processesData == null)
		{
			return null;
		}
		
		Element elem = doc.createElement(PROCESSES_DATA_TAG);
		
		Iterator it = processesData.keySet().iterator();
		
		while(it.hasNext())
		{
			String id = (String)it.next();
			
			ProcessInfo info = (ProcessInfo)processesData.get(id);
			
			Element e = info.getAsXml(doc);
			
			if (e != null)
			{
				elem.appendChild(e);
			}
		}
		
		addThreads(doc, elem, 1);
		
		try 
		{
			Thread.sleep(100);
		}
		catch(Exception e){}
		
		addThreads(doc, elem, 2);
		
		return elem;
	}
	
	protected void addThreads(Document doc, Element elem, int step)
	{
		StringBuffer buffer = new StringBuffer();
		
		ThreadGroup group = Thread.currentThread().getThreadGroup();
		
		// Any Throwable, such as a SecurityException from checkAccess, ends the walk silently and
		// keeps the text gathered so far.
		try
		{
			HashSet set = new HashSet();
			
			// Walks from the current thread's group up through its parents. enumerate also
			// includes subgroups, so threads repeat across levels, and the name set lets each name
			// appear once; two distinct threads that share a name also collapse to one.
			while (group != null)
			{
				group.checkAccess();
				
				int n = group.activeCount();
				
				Thread[] threads = new Thread[n];
				
				// enumerate returns how many threads it actually copied, which may be fewer than
				// activeCount estimated.
				n = group.enumerate(threads);
				
				SiteManagment siteManagment = SiteManagment.getInstance();
				
				for (int i = 0 ; i < n ; i++) 
				{
					if (set.contains(threads[i].getName()))
					{
						continue;
					}
					
					set.add(threads[i].getName());
					
					StackTraceElement[] ste = (StackTraceElement[])threads[i].getClass().getMethod("getStackTrace").invoke(threads[i]);
					Object state = threads[i].getClass().getMethod("getState").invoke(threads[i]);
					
					if (i == 0)
					{
						buffer.append("\n");
					}
					
					buffer.append("Stack trace of thread " + threads[i].toString() + " with state " + state + " with running time " + siteManagment.getThreadRunningTime(threads[i].getName()));
					buffer.append("\n");
					
					if (ste != null)
					{
						for (int j = 0; j < ste.length; j++) 
						{
							buffer.append("\t" + ste[j].toString());
							buffer.append("\n");
						}
					}
					
					buffer.append("\n");
				}
				
				group = group.getParent();
			}   
		}
		catch(Throwable e)
		{
			
		}
		
		// An empty dump adds no element, so Threads1 or Threads2 may be absent.
		if (buffer.length() > 0)
		{
			Element e = doc.createElement(THREADS_DATA_TAG + step);
			
			e.appendChild(doc.createCDATASection(buffer.toString()));
			
			elem.appendChild(e);
		}
	}
	
	public String toString()
	{
		if (processesData == null)
		{
			return "";
		}
		
		return processesData.toString();
	}

	public String toHtml() 
	{
		if (processesData == null)
		{
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("Processes:");
		
		Iterator it = processesData.values().iterator();
		
		while (it.hasNext()) 
		{
			ProcessInfo info = (ProcessInfo) it.next();
			
			// sb already holds "Processes:", so this is always true and every entry, the first
			// included, follows a <br>.
			if (sb.length() > 0)
			{
				sb.append("<br>");
			}
			
			sb.append(info.toString());
		}
		
		return sb.toString();
	}
}
