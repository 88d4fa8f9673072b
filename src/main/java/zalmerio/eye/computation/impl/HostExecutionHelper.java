/*
 * Builds one ExecutionInfo for a host by sending one "Host" ComputationExecutionQuery per enabled
 * measurement type to ComputationExecutionManager and folding the answers together. The groups
 * come from the host's measurement configurations in HostsManager, and a single-group overload
 * skips that lookup.
 */
package zalmerio.eye.computation.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationExecutionQuery;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.measurements.HostMeasurementConfiguration;

public class HostExecutionHelper {

	public static ExecutionInfo getExecutionInfo(ComputationExecutionQuery query)
	{
		return getExecutionInfo(query,true);
	}
	
	public static ExecutionInfo getExecutionInfo(ComputationExecutionQuery query,boolean merge)
	{
		return getExecutionInfo(query.getObjectId(),query.getAggType(),query.getComputationType(),merge,query.isReadOnly());
	}

	/**
	 * The first non-null answer becomes the base; each later non-null answer is added to it when
	 * merge is true and subtracted from it otherwise. Group order follows HashMap iteration of the
	 * configuration map. Returns null when the host has no configuration map, no enabled group, or
	 * no group yields an answer.
	 */
	public static ExecutionInfo getExecutionInfo(String hostId,String aggType,int queryType, boolean merge,boolean isReadOnly) {
		
		String[] groups = getHostGroups(hostId,aggType);
		
		ExecutionInfo executionInfo = null;
		
		// no measurement configurations for this host
		if ( groups == null) return executionInfo;
		
		for (int i = 0; i < groups.length; i++)
		{
			ExecutionInfo tmp = null;
			ComputationExecutionQuery execQuery = createComputationExecutionQuery(hostId, aggType, groups[i], queryType);
			execQuery.setReadOnly(isReadOnly);
			ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();

			tmp = compExecMgr.getExecutionInfo(execQuery);

			if(tmp == null)
				continue;
			else if (executionInfo == null)
				executionInfo = tmp;
			else
			{
				if ( merge)
					executionInfo = executionInfo.addExecutionInfo(tmp);
				else
					executionInfo = executionInfo.subtractExecutionInfo(tmp);
			}
		}
			
		return executionInfo;
		
	}

	public static ExecutionInfo getExecutionInfo(String hostId, String aggType, String group,int queryType) {
		
		ComputationExecutionQuery execQuery = createComputationExecutionQuery(hostId, aggType, group, queryType);
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		return compExecMgr.getExecutionInfo(execQuery);
	}

	/**
	 * Returns null when HostsManager has no configuration map for the host, and an empty array
	 * when none of its configurations is enabled.
	 */
	protected static String[] getHostGroups(String hostId,String aggType)
	{
		
		HostsManager hostsMgr = HostsManager.getInstance();
		
		HashMap hostMeasurementConfMap = hostsMgr.getHostMeasurementConfigurations(hostId);
						
		if ( hostMeasurementConfMap == null) return null;
		
		List list = new LinkedList();
		
		Iterator it = hostMeasurementConfMap.entrySet().iterator();
		
		while ( it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			
			String measurementType = (String)entry.getKey();
			
			HostMeasurementConfiguration conf = (HostMeasurementConfiguration)entry.getValue();
			
			// Only the map keys of enabled configurations become groups; each value must be a
			// HostMeasurementConfiguration or the cast throws.
			if ( conf.isEnabled()) list.add(measurementType);						
		}
		
		return (String[])list.toArray(new String[list.size()]);
	}

	/**
	 * A null group leaves the query's group unset, so the query is not narrowed to one measurement
	 * type.
	 */
	protected static ComputationExecutionQuery createComputationExecutionQuery(String hostId, String aggType, String group, int queryType) {
		
			ComputationExecutionQuery execQuery = new ComputationExecutionQuery(queryType,"Host",hostId,aggType);
			
			if ( group != null) execQuery.setGroup(group);	
			
			return execQuery;
	}

	
	
}
