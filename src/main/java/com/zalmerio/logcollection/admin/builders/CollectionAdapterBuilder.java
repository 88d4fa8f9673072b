package com.zalmerio.logcollection.admin.builders;

import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.CollectionPolicy;
import com.zalmerio.logcollection.collection.SourcePolicy;
import com.zalmerio.logcollection.locations.LocationInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/** Builds new collection adapter */
public abstract class CollectionAdapterBuilder
{
	
	protected static final Logger log = Logger.getLogger(CollectionAdapterBuilder.class);
	
	/** A collection adapter being built, edited */
	protected CollectionAdapter ca;
	
	/** The current collection policy */
	protected CollectionPolicy policy;
	
	/** The current location info */
	protected LocationInfo locationInfo = null;
	
	/** The collection adapter ID */
	protected String caID = null;
	
	/** The collection adapter name */
	protected String caName;
	
	/** The type of collection adapter */
	protected String caType;
	
	/** Indicates whether this id is temporary or not */
	protected boolean tempId;
	
	/** List of all tasks associated with this CA */
	protected List tasks = new ArrayList();
	
	/** Source descovery policy */
	protected SourcePolicy sourcePolicy;
	
	/**
	 * Wraps an existing adapter for editing; createCollectionAdapter is not called, so a null
	 * argument leaves ca null.
	 */
	public CollectionAdapterBuilder(CollectionAdapter ca)
	{
		this.ca = ca;
	}
	
	/**
	 * Calls an abstract method from the constructor, so subclass field initialisers have not run
	 * yet when createCollectionAdapter executes.
	 */
	public CollectionAdapterBuilder()
	{
		createCollectionAdapter();
	}
	
	/** Creates a proper collection adapter */
	protected abstract void createCollectionAdapter();
	
	/** Initializes location info */
	protected abstract void initLocationInfo();
	
	/**
	 * Every update builds a new policy with collectAllData off, replacing whatever policy the
	 * adapter had before.
	 */
	protected void initCollectionPolicy()
	{
		policy = new CollectionPolicy();
		policy.setCollectAllData(false);
	}
	
	/** Updates all fields specific to the class of the collection adapter */
	public void updateFromCollectionAdapter()
	{
		if (ca != null)
		{
			setCaID(ca.getId());
			setCaName(ca.getName());
			setCaType(ca.getType());
			setTasks(ca.getTasks());
		}
	}
	
	/** Creates ID for the collection adapter */
	public String generateID()
	{
		try
		{
			// The 100 ms pause makes two IDs generated back to back differ in their millisecond
			// suffix.
			Thread.sleep(100);
		}
		catch(Exception e){}
		String result = String.valueOf(System.currentTimeMillis());
		// The builder's own name wins over the adapter's; ca must be non-null when caName is null.
		String name = caName;
		if (name == null)
			name = ca.getName();
		if (name != null)
		{
			if (name.trim().length() > 0)
			{
				// Only spaces are replaced, so "My Reader" at 1700000000000 gives
				// "My_Reader_1700000000000"; a blank name gives just the timestamp.
				name = name.replaceAll(" ", "_");
				result = name + "_" + result;
			}
		}
		return result;
	}
	
	/** Updates internal collection adapter and other data structurs to corresponds to builder properties */
	public void updateBuilder() throws LogCollectionBuilderException
	{
		try
		{
			// An ID is generated only once, so later updates keep the same ID.
			if (caID == null)
				setCaID(generateID());
			// The adapter's ID and name are set before the policy and location, and tasks are
			// written back last, overwriting the adapter's list.
			initCollectionAdapter();
			initCollectionPolicy();
			initLocationInfo();
			
			ca.setLocationInfo(locationInfo);
			ca.setPolicy(policy);
			ca.setTasks(tasks);
		}
		catch(Exception e)
		{
			log.error("Failed to update builder", e);
			// Any failure, including a NullPointerException from a missing adapter, reaches
			// callers as a LogCollectionBuilderException.
			throw new LogCollectionBuilderException(e.getMessage(), e);
		}
	}
	
	protected void initCollectionAdapter()
	{
		ca.setId(caID);
		ca.setName(caName);
	}

	public CollectionAdapter getCollectionAdapter()
	{
		return ca;
	}

	public void setCollectionAdapter(CollectionAdapter ca)
	{
		this.ca = ca;
	}

	public String getCaID()
	{
		return caID;
	}

	public void setCaID(String caID)
	{
		this.caID = caID;
	}

	public String getCaName()
	{
		return caName;
	}

	public void setCaName(String caName)
	{
		this.caName = caName;
	}

	public String getCaType()
	{
		return caType;
	}

	public void setCaType(String caType)
	{
		this.caType = caType;
	}

	public boolean isTempId()
	{
		return tempId;
	}

	public void setTempId(boolean tempId)
	{
		this.tempId = tempId;
	}
	
	/**
	 * Marks the ID as temporary; CollectionUnitBuilder uses this for builders that arrive without
	 * an ID.
	 */
	public void setTempCaId(String caID)
	{
		setCaID(caID);
		setTempId(true);
	}

	public List getTasks()
	{
		return tasks;
	}

	public void setTasks(List tasks)
	{
		this.tasks = tasks;
	}

	public SourcePolicy getSourcePolicy()
	{
		return sourcePolicy;
	}

	public void setSourcePolicy(SourcePolicy sourcePolicy)
	{
		this.sourcePolicy = sourcePolicy;
	}
	
}
