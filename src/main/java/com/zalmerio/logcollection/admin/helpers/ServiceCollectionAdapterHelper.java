/*
 * Narrows a generic collection adapter to a service adapter and reads its service configuration:
 * the configuration and executable locations and the run and stop commands. Each accessor returns
 * null when the adapter is null, is not a service adapter, or has no configuration, so callers
 * need only one null check on the result.
 */
package com.zalmerio.logcollection.admin.helpers;

import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.adapters.ServiceAdapter;
import com.zalmerio.logcollection.collection.adapters.services.ServiceConfiguration;
import com.zalmerio.logcollection.locations.LocationInfo;

public class ServiceCollectionAdapterHelper {
	public static ServiceAdapter getServiceAdapter(CollectionAdapter ca) {
		// instanceof is already false for null, so the explicit null test does not change the
		// outcome.
		if (ca != null && ca instanceof ServiceAdapter) {
			return (ServiceAdapter)ca;
		}
		return null;
	}
	
	public static ServiceConfiguration getServiceConfiguration(CollectionAdapter ca) {
		ServiceAdapter sa = getServiceAdapter(ca);
		if (sa != null) {
			return sa.getServiceConfiguration();
		}
		return null;
	}
	
	public static LocationInfo getConfLocation(CollectionAdapter ca) {
		ServiceConfiguration conf = getServiceConfiguration(ca);
		if (conf != null) {
			return conf.getConfLocation();
		}
		return null;
	}
	
	public static LocationInfo getExecLocation(CollectionAdapter ca) {
		ServiceConfiguration conf = getServiceConfiguration(ca);
		if (conf != null) {
			return conf.getExecLocation();
		}
		return null;
	}
	
	public static String getRunCommand(CollectionAdapter ca) {
		ServiceConfiguration conf = getServiceConfiguration(ca);
		if (conf != null) {
			return conf.getRunCommand();
		}
		return null;
	}
	
	public static String getStopCommand(CollectionAdapter ca) {
		ServiceConfiguration conf = getServiceConfiguration(ca);
		if (conf != null) {
			return conf.getStopCommand();
		}
		return null;
	}
}
