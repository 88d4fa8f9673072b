/*
 * Builds a service adapter from an executable location, a configuration location, and run and stop
 * commands. The no-argument constructor gets a new ServiceAdapter through the base class.
 * updateFromCollectionAdapter reads the four values out of an existing adapter through a helper.
 * updateBuilder runs the base update, then packs the values into a new ServiceConfiguration set on
 * the adapter.
 */
package com.zalmerio.logcollection.admin.builders;

import com.zalmerio.logcollection.admin.helpers.ServiceCollectionAdapterHelper;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.adapters.ServiceAdapter;
import com.zalmerio.logcollection.collection.adapters.services.ServiceConfiguration;
import com.zalmerio.logcollection.locations.LocationInfo;

public class ServiceCollectionAdapterBuilder extends CollectionAdapterBuilder
{
	
	/**
	 * Fixed ids stamped onto the configuration and executable location infos each time a
	 * configuration is built.
	 */
	protected static final String CONF_LOCATION_INFO_ID = "1";
	
	protected static final String EXEC_LOCATION_INFO_ID = "2";

	public ServiceCollectionAdapterBuilder()
	{
	}
	
	public ServiceCollectionAdapterBuilder(CollectionAdapter ca)
	{
		super(ca);
	}

	protected void createCollectionAdapter()
	{
		ca = new ServiceAdapter();
	}
	
	protected LocationInfo execLocationInfo;
	protected LocationInfo confLocationInfo;
	protected String runCommand;
	protected String stopCommand;

	@Override
	public void updateFromCollectionAdapter()
	{
		if (ca != null)
		{
			super.updateFromCollectionAdapter();
			setExecLocationInfo(ServiceCollectionAdapterHelper.getExecLocation(ca));
			setConfLocationInfo(ServiceCollectionAdapterHelper.getConfLocation(ca));
			setRunCommand(ServiceCollectionAdapterHelper.getRunCommand(ca));
			setStopCommand(ServiceCollectionAdapterHelper.getStopCommand(ca));
		}
	}
	
	public void updateBuilder() throws LogCollectionBuilderException
	{
		super.updateBuilder();
		// A fresh configuration is built on each call. The cast that follows throws a
		// ClassCastException unless ca is a ServiceAdapter.
		ServiceConfiguration conf = createServiceConfiguration();
		((ServiceAdapter)ca).setServiceConfiguration(conf);
	}
	
	protected ServiceConfiguration createServiceConfiguration()
	{
		ServiceConfiguration conf = new ServiceConfiguration();
		if (confLocationInfo != null)
		{
			// Sets the id on the builder's own location object, so the stored location info keeps
			// id "1" afterwards. A null location is simply not set on the configuration.
			confLocationInfo.setId(CONF_LOCATION_INFO_ID);
			conf.setConfLocation(confLocationInfo);
		}
		if (execLocationInfo != null)
		{
			execLocationInfo.setId(EXEC_LOCATION_INFO_ID);
			conf.setExecLocation(execLocationInfo);
		}

		conf.setRunCommand(runCommand);
		conf.setStopCommand(stopCommand);
		return conf;
	}
	
	/**
	 * Left empty, so locationInfo keeps whatever it holds, null by default, and updateBuilder puts
	 * that value on the adapter.
	 */
	protected void initLocationInfo()
	{
	}

	public LocationInfo getExecLocationInfo()
	{
		return execLocationInfo;
	}

	public void setExecLocationInfo(LocationInfo execLocationInfo)
	{
		this.execLocationInfo = execLocationInfo;
	}

	public LocationInfo getConfLocationInfo()
	{
		return confLocationInfo;
	}

	public void setConfLocationInfo(LocationInfo confLocationInfo)
	{
		this.confLocationInfo = confLocationInfo;
	}

	public String getRunCommand()
	{
		return runCommand;
	}

	public void setRunCommand(String runCommand)
	{
		this.runCommand = runCommand;
	}

	public String getStopCommand()
	{
		return stopCommand;
	}

	public void setStopCommand(String stopCommand)
	{
		this.stopCommand = stopCommand;
	}
	
}
