/*
 * Assembles a collection unit from editable properties and a set of collection adapter builders,
 * and can also fill those properties back from an existing unit. Builders sit in wrappers keyed by
 * builder id, each wrapper with a position and a synchronic flag. updateBuilder sorts the wrappers
 * by position and has each builder refresh its adapter. It then wraps the adapters as tasks of a
 * new flow and attaches the flow to the handler and the handler to the unit.
 * updateFromCollectionUnit goes the other way, rebuilding the wrappers from the unit's flow and
 * tracking the highest numeric adapter id for later temporary ids.
 */
package com.zalmerio.logcollection.admin.builders;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.CollectionAdapterTask;
import com.zalmerio.logcollection.collection.CollectionFlow;
import com.zalmerio.logcollection.collection.CollectionHandler;
import com.zalmerio.logcollection.scheduler.CollectionUnitJob;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.XpoScheduledOperation;

/** 
* Creates collection unit
* 
*/
public class CollectionUnitBuilder
{
	protected static final Logger log = Logger.getLogger(CollectionUnitBuilder.class);
	
	/**
	 * One shared comparator instance. It keeps no state, so every builder can sort with it.
	 */
	protected static final CaBuilderWrappersComp comp = new CaBuilderWrappersComp();
	
	/** Collection unit */
	protected CollectionUnit cu;
	
	/** Collection handler */
	protected CollectionHandler ch;
	
	/** Stored builder of a collection adapter */
	protected CollectionAdapterBuilder caBuilder;
	
	/** CU's ID */
	protected String cuID = null;
	
	/** CU's name */
	protected String cuName;
	
	/** CU's description */
	protected String cuDescription;
	
	/** ID of LogCollectionPolicy for this CU */
	protected String logCollectionPolicyId;
	
	/** Current LogCollectionPolicy */
	protected LogCollectionPolicy logCollectionPolicy;
	
	/* ---------- Properties of collection handler ---------- */
	
	/** CH's ID */
	protected String chId;
	
	/** CH's name */
	protected String chName;
	
	/** CH's description */
	protected String chDescription;
	
	/** CH's flow of CA builders */
	protected HashMap caBuilderWrappers = new HashMap ();
	
	
	/** Last CA Id */
	protected int lastCaId = -1;
	
	/** Currently selected CA ID */
	protected String currCaId = null;
	
	/** Scheduled operation */
	protected XpoScheduledOperation schedOp;
		
	public CollectionUnitBuilder()
	{
		cu = new CollectionUnit();
	}

	/**
	 * Passes clear as true, so the given builder replaces every wrapper already held.
	 */
	public void addCaBuilder(CollectionAdapterBuilder caBuilder)
	{
		addCaBuilder(caBuilder, true);
	}
	
	public void addCaBuilder(CollectionAdapterBuilder caBuilder, boolean clear)
	{
		if (caBuilder != null)
		{
			String caBuilderId = caBuilder.getCaID();
			// A builder with a null or empty id gets the next counter value as a temporary id, so
			// it can still serve as its wrapper's map key.
			if (caBuilderId == null || caBuilderId.length() == 0)
			{
				caBuilderId = createCaBuilderId();
				caBuilder.setTempCaId(caBuilderId);
			}
				
			this.caBuilder = caBuilder;
			// The position is read before the optional clear. With two wrappers held and clear
			// true, the new wrapper gets position 2 and is then the only entry.
			int pos = caBuilderWrappers.size();
			CollectionAdapterBuilderWrapper wrapper = new CollectionAdapterBuilderWrapper(caBuilder, pos, true);
			if (clear)
				caBuilderWrappers.clear();
			// Wrappers are keyed by builder id, so adding a builder whose id is already present
			// replaces the earlier wrapper.
			caBuilderWrappers.put(wrapper.getBuilderId(), wrapper);
		}
	}
	
	public CollectionAdapterBuilderWrapper getCaBuilderWrapper(String id)
	{
		return (CollectionAdapterBuilderWrapper)caBuilderWrappers.get(id);
	}
	
	public CollectionAdapterBuilderWrapper removeCaBuilderWrapper(String id)
	{
		return (CollectionAdapterBuilderWrapper)caBuilderWrappers.remove(id);
	}
	
	/**
	 * Pre-increments the counter, so the first id from the initial -1 is "0", then "1". After
	 * updateFromCollectionHandler has seen adapter ids up to 7, the next id is "8".
	 */
	protected String createCaBuilderId()
	{
		if (lastCaId != -1)
			return String.valueOf(++lastCaId);
		return String.valueOf(++lastCaId);
	}
	
	

	/**
	 * The order matters. The id is set before initCollectionUnit copies it onto the unit and
	 * before initCollectionHandler gives the handler the same id. The handler is built before it
	 * is attached to the unit.
	 */
	public void updateBuilder()
	{
		if (cuID == null)
			setCuID(generateID());
		initCollectionUnit();
		initCollectionHandler();
		cu.setCollectionHandler(ch);
		updateSchedOpCuId();
		cu.setSchedOp(getSchedOp());
	}
	
	/** Creates ID for the collection unit */
	protected String generateID()
	{
		try
		{
			// Pausing a millisecond before reading the clock makes two calls in a row unlikely to
			// read the same timestamp.
			Thread.sleep(1);
		}
		catch(Exception e){}
		String result = String.valueOf(System.currentTimeMillis());
		String name = cuName;
		if (name == null)
			name = cu.getName();
		if (name != null)
		{
			if (name.trim().length() > 0)
			{
				// Each run of whitespace, dots, hyphens or at signs becomes one underscore. The
				// name "web srv-1.local" gives "web_srv_1_local_" followed by the timestamp. A
				// null or blank name gives just the timestamp.
				name = name.replaceAll("[\\s\\.\\-@]+", "_");
				result = name + "_" + result;
			}
		}
		return result;
	}
	
	 protected void initCollectionUnit()
	{
		cu.setId(cuID);
		cu.setName(cuName);
		cu.setDesc(cuDescription);
		cu.setLogCollectionPolicyId(this.logCollectionPolicyId);
	}
	
	protected void initCollectionHandler()
	{
		try
		{
			Thread.sleep(1);
		}
		catch(InterruptedException e){}
		// An existing handler, such as one taken from the unit by updateFromCollectionUnit, is
		// reused, and only its id, name and flow are overwritten.
		if (ch == null)
			ch = new CollectionHandler();
		ch.setId(getCuID());
		ch.setName(cuName);
		ch.setFlow(createCollectionFlow());
	}
	
	/**
	 * Makes a new flow on each call and reruns updateBuilder on every wrapped builder in position
	 * order. A builder that throws is logged and left out, so the flow can hold fewer tasks than
	 * there are wrappers.
	 */
	public CollectionFlow createCollectionFlow()
	{
		CollectionFlow cf = new CollectionFlow();
		CollectionAdapterBuilderWrapper[] wrappers = getWrappersByPosition();
		List tasks = new LinkedList();
		for(int i=0;i<wrappers.length;i++)
		{
			CollectionAdapterTask task = new CollectionAdapterTask();
			// The synchronic flag comes from the wrapper, not from the adapter builder.
			task.setSynchronic(wrappers[i].isSynchronic());
			CollectionAdapterBuilder cab = wrappers[i].getBuilder();
			try
			{
				cab.updateBuilder();
				CollectionAdapter ca = cab.getCollectionAdapter();
				task.setAdapter(ca);
				tasks.add(task);
			}
			catch(LogCollectionBuilderException e)
			{
				log.error("Failed to update collection adapter builder", e);
			}
			
		}
		cf.setTasks((CollectionAdapterTask[])tasks.toArray(new CollectionAdapterTask[tasks.size()]));
		return cf;
	}
	
	protected void updateSchedOp(XpoScheduledOperation schedOp)
	{
		if (cuID != null)
		{
		}
	}
	
	/**
	 * Writes the unit id into the scheduled job, falling back to the current time in milliseconds
	 * while cuID is null. The cast throws a ClassCastException if the job is not a
	 * CollectionUnitJob.
	 */
	protected void updateSchedOpCuId()
	{
		if (schedOp != null && schedOp.getDetails() != null)
		{
			String id = cuID != null ? cuID : String.valueOf(System.currentTimeMillis());
			XpoJobDetails det = schedOp.getDetails();
			CollectionUnitJob job = (CollectionUnitJob)det.getXpoJob();
			job.setCuId(id);
		}
	}
	
	/**
	 * The map yields its values in no set order, so they are sorted by position. Null wrappers
	 * sort first, and because Collections.sort is stable, equal positions keep the map's order.
	 */
	protected CollectionAdapterBuilderWrapper[] getWrappersByPosition()
	{
		List list = new LinkedList(caBuilderWrappers.values());
		Collections.sort(list, comp);
		return (CollectionAdapterBuilderWrapper[])list.toArray(new CollectionAdapterBuilderWrapper[list.size()]);
	}
	
	public void updateFromCollectionUnit()
	{
		if (cu != null)
		{
			setCuID(cu.getId());
			setCuName(cu.getName());
			setCuDescription(cu.getDesc());
			// The builder now works on the unit's own handler object, so the next updateBuilder
			// edits that same handler.
			ch = cu.getCollectionHandler();
			if (ch != null)
				updateFromCollectionHandler();
			setSchedOp(cu.getSchedOp());
		}
	}
	
	protected void updateFromCollectionHandler()
	{
		// Existing wrappers are dropped even when the handler is null, leaving the builder with
		// none.
		caBuilderWrappers.clear();
		if (ch != null)
		{
			CollectionFlow flow = ch.getFlow();
			CollectionAdapterTask[] tasks = flow.getTasks();
			if (tasks != null)
			{
				for(int i=0;i<tasks.length;i++)
				{
					CollectionAdapter ca = tasks[i].getAdapter();
					try
					{
						// Non-numeric adapter ids are skipped by the empty catch. Numeric ids
						// raise lastCaId, so later ids from createCaBuilderId come after them.
						int caIdInt = Integer.parseInt(ca.getId());
						if (caIdInt > lastCaId)
							lastCaId = caIdInt;
					}catch(Exception e){};
					// Set only while no adapter is current, so the first adapter read stays
					// current across later calls.
					if (currCaId == null)
						currCaId = ca.getId();
					CollectionAdapterBuilder caBuilder = ca.getBuilder();
					// The task's index becomes the wrapper's position, so sorting by position
					// restores the flow's task order.
					CollectionAdapterBuilderWrapper wrapper = new CollectionAdapterBuilderWrapper(caBuilder, i, tasks[i].isSynchronic());
					caBuilderWrappers.put(wrapper.getBuilderId(), wrapper);
				}
			}
		}
	}
	
	public CollectionAdapterBuilderWrapper getCurrentCollectionAdapterBuilderWrapper()
	{
		return getCaBuilderWrapper(currCaId);
	}
	
	/**
	 * Returns null when no adapter is current or when no wrapper is stored under the current id.
	 */
	public CollectionAdapter getCurrentCollectionAdapter()
	{
		CollectionAdapterBuilderWrapper wrapper = getCaBuilderWrapper(currCaId);
		if (wrapper != null)
			return wrapper.getBuilder().getCollectionAdapter();
		return null;
	}

	public CollectionUnit getCu()
	{
		return cu;
	}

	public void setCu(CollectionUnit cu)
	{
		this.cu = cu;
	}

	public CollectionAdapterBuilder getCaBuilder()
	{
		return caBuilder;
	}

	public void setCaBuilder(CollectionAdapterBuilder caBuilder)
	{
		this.caBuilder = caBuilder;
	}

	public String getCuID()
	{
		return cuID;
	}

	public void setCuID(String cuID)
	{
		this.cuID = cuID;
	}

	public String getCuName()
	{
		return cuName;
	}

	public void setCuName(String cuName)
	{
		this.cuName = cuName;
	}

	public String getCuDescription()
	{
		return cuDescription;
	}

	public void setCuDescription(String cuDescription)
	{
		this.cuDescription = cuDescription;
	}

	public String getLogCollectionPolicyId()
	{
		return logCollectionPolicyId;
	}

	/**
	 * A non-null id also loads the matching policy from the system manager and keeps a clone
	 * instead of the returned instance. A null id leaves the previously loaded policy in place.
	 */
	public void setLogCollectionPolicyId(String logCollectionPolicyId)
	{
		this.logCollectionPolicyId = logCollectionPolicyId;
		if (logCollectionPolicyId != null)
		{
			logCollectionPolicy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(logCollectionPolicyId);
			if (logCollectionPolicy != null)
				logCollectionPolicy = (LogCollectionPolicy)logCollectionPolicy.clone();
		}
	}

	/**
	 * Orders wrappers by ascending position, so positions 0, 2, 1 sort as 0, 1, 2.
	 */
	static class CaBuilderWrappersComp implements Comparator
	{

		public int compare(Object o1, Object o2)
		{
			CollectionAdapterBuilderWrapper w1 = (CollectionAdapterBuilderWrapper)o1;
			CollectionAdapterBuilderWrapper w2 = (CollectionAdapterBuilderWrapper)o2;
			if (w1 == w2)
				return 0;
			if (w1 == null)
				return -1;
			if (w2 == null)
				return 1;
			int p1 = w1.getPosition();
			int p2 = w2.getPosition();
			if (p1 == p2)
				return 0;
			if (p1 > p2)
				return 1;
			return -1;
		}
	}
	
	public XpoScheduledOperation getSchedOp()
	{
		return schedOp;
	}

	public void setSchedOp(XpoScheduledOperation schedOp)
	{
		this.schedOp = schedOp;
	}
	
}
