/*
 * Works out which logs, under a module, a metadata value or a host, are covered by which enabled
 * or external internal verifiers of a multi-verifier, and groups logs that share the same verifier
 * set. An entry point collects the wanted verifier ids, and a dispatcher picks the starting
 * modules and log filters by type. A recursive module walk then fills a map from log id to a
 * sorted list of verifier ids. Ids found on a nested module's own verifier are added to the
 * qualifying logs below it. A final pass inverts that map into joined log-id keys with joined
 * verifier-id values, and stores leftover ids under a key the caller supplies.
 */
package zalmerio.eye.site.statistics.computation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.monitoring.ComputationVerifier;
import zalmerio.eye.computation.conf.monitoring.MultiComputationVerifier;
import zalmerio.eye.reports.health.ui.HealthViewModelHelper;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

public class ComputationExecutionTaskHelper {
	/**
	 * Used to report failures that the module walk catches and swallows.
	 */
	protected static final Logger log = Logger.getLogger(ComputationExecutionTaskHelper.class); 

	/**
	 * Returns null when the verifier has no internal verifiers. Otherwise only enabled or external
	 * internal verifier ids count as wanted.
	 */
	public static HashMap updateLogsToInternalVerifiers(MultiComputationVerifier ver, String type, String id, HashMap logsToInternalVerifiers, String separator, String none){
		if(!ver.hasInternalVerifiers()){
    		return null;
    	}
		
		HashSet internalVerifierIdssSet = getInternalVerifierIdsSet(ver);
		
		return updateLogsToIgnore(type, id, internalVerifierIdssSet, separator, none);
    	
	}
	
	/**
	 * Returns null for an unknown type, or when no log ended up with any verifier. Otherwise
	 * returns the grouped map built by handleLogIdToVerifiers.
	 */
	public static HashMap updateLogsToIgnore(String type, String id, HashSet internalVerifierIdssSet, String separator, String none){
		HashMap logsKeyToVerifiers =  new HashMap();
		
		HashMap logIdToVerifiers = new HashMap();
		HashSet piggyBackInternalVerifiers = new HashSet();
		if(type.equals("Module")){
			updateModuleLogsToIgnore(id, internalVerifierIdssSet, logsKeyToVerifiers, logIdToVerifiers, piggyBackInternalVerifiers, false, null, null);
		} else
		if(type.equals("MetaData")){
			updateMetaDataLogsToIgnore(id, internalVerifierIdssSet, logsKeyToVerifiers, logIdToVerifiers, piggyBackInternalVerifiers);
		} else
		if(type.equals("Host")){
			updateHostLogsToIgnore(id, internalVerifierIdssSet, logsKeyToVerifiers, logIdToVerifiers, piggyBackInternalVerifiers);
		}
		
		if(logIdToVerifiers.size() > 0){
			return handleLogIdToVerifiers(internalVerifierIdssSet, logIdToVerifiers, separator, none);
		} else {
			return null;
		}
	}
	
	
	/**
	 * With checkSelf false, as at every top-level call, the starting module's own verifier is
	 * ignored, so only nested modules contribute piggy-back ids. A null include set means no
	 * filtering. An empty, non-null set skips every member of that kind. Any exception is logged,
	 * and entries already written to logIdToVerifiers are kept.
	 */
	private static void updateModuleLogsToIgnore(String moduleId, HashSet internalVerifierIdssSet, HashMap logsKeyToVerifiers, HashMap logIdToVerifiers, HashSet piggyBackInternalVerifiers, boolean checkSelf, HashSet modulesToInclude, HashSet logsToInclude){
		try {
		ComputationConfiguration computationConfiguration = ComputationConfiguration.getInstance();
		MultiComputationVerifier ver = null;
		zalmerio.eye.Module module = SiteManagment.getInstance().getModuleFromId(moduleId); 
		if(module == null){
			return;
		}
		// A nested module's ids are cut to the wanted set first, so only wanted ids pass down to
		// its subtree.
		if(checkSelf){
			ver = computationConfiguration.getVerifierByKey("Module-" + moduleId, false, null);
			if(ver != null && ver.hasInternalVerifiers()){
				HashSet selfInternalVerifiersSet = getInternalVerifierIdsSet(ver);
				selfInternalVerifiersSet.retainAll(internalVerifierIdssSet);
				if(selfInternalVerifiersSet.size() > 0){
					piggyBackInternalVerifiers.addAll(selfInternalVerifiersSet);
				}
			}
		}
		// Each child receives its own copy of this set, so ids a nested module adds reach only its
		// own subtree and never its siblings or the caller's set.
		HashSet piggyBackInternalVerifiersCopy = new HashSet();
		piggyBackInternalVerifiersCopy.addAll(piggyBackInternalVerifiers);
		
		List moduleMembers = module.getModuleMembers();
		
		for(int i=0; i<moduleMembers.size(); i++){
			ModuleMember moduleMember = (ModuleMember)moduleMembers.get(i);
			if(moduleMember.getType().equals("Module")){
				if(modulesToInclude != null && !modulesToInclude.contains(moduleMember.getId())){
					continue;
				}
				updateModuleLogsToIgnore(moduleMember.getId(), internalVerifierIdssSet, logsKeyToVerifiers, logIdToVerifiers, new HashSet(piggyBackInternalVerifiersCopy), true, modulesToInclude, logsToInclude);
			} else
			if(moduleMember.getType().equals("Log")){
				if(logsToInclude != null && !logsToInclude.contains(moduleMember.getId())){
					continue;
				}
				// A log whose own verifier is missing or has no internal verifiers gets no entry,
				// even when piggy-back ids are pending.
				ver = computationConfiguration.getVerifierByKey("Log-" + moduleMember.getId(), false, null);
				if(ver != null && ver.hasInternalVerifiers()){
					HashSet moduleMemberInternalVerifiersSet = getInternalVerifierIdsSet(ver);
					moduleMemberInternalVerifiersSet.retainAll(internalVerifierIdssSet);
					// add piggy back verifiers
					moduleMemberInternalVerifiersSet.addAll(piggyBackInternalVerifiersCopy);
					if(moduleMemberInternalVerifiersSet.size() > 0){
						List verifierIdsList = new ArrayList();
						for(Iterator it = moduleMemberInternalVerifiersSet.iterator(); it.hasNext();){
							String moduleMemberInternalVerifierId = (String) it.next();
							verifierIdsList.add(moduleMemberInternalVerifierId);
						}
						// Sorting makes equal sets give equal joined keys later. For example,
						// {b,a} and {a,b} both become "a" + separator + "b". A log id reached
						// twice keeps the list from its last visit.
						Collections.sort(verifierIdsList);
						logIdToVerifiers.put(moduleMember.getId(), verifierIdsList);
					}
				}
			}
		}
		} catch(Exception e){
			log.error("Failed to get module from id " + moduleId, e);
		}
	}
	
	
	private static void updateMetaDataLogsToIgnore(String metaDataId, HashSet internalVerifierIdssSet, HashMap logsToIgnore, HashMap logIdToVerifiers, HashSet piggyBackInternalVerifiers){
		String[] modulesArr =  SiteManagment.getInstance().getMetaDataMgr().getXplgObjectIdsByMetaDataAndType(metaDataId, "Module");
		
		if(modulesArr == null){
			return;
		}
		// The resulting module ids become the include filter for the walk below, not its starting
		// points.
		modulesArr = ModuleMembersUtil.updateModules(modulesArr, true);
		HashSet moduleIdsSet = new HashSet();
		for(int i=0; i<modulesArr.length; i++){
			moduleIdsSet.add(modulesArr[i]);
		}

		List logIdsList = HealthViewModelHelper.getApplicationLogIds(null, metaDataId);
		HashSet logIdsSet = new HashSet();
		logIdsSet.addAll(logIdsList);
		
		HashSet modules = new HashSet();
		HashMap logsToModules = new HashMap();
		// Top parents are looked up under both roots, and the union, with duplicates removed,
		// gives the modules to walk from.
		SiteManagment.getInstance().updateLogsTopParents(logIdsList, "rootModule",  logsToModules, null, null);
		modules.addAll(logsToModules.values());

		logsToModules = new HashMap();
		SiteManagment.getInstance().updateLogsTopParents(logIdsList, "rootModule_STORAGE",  logsToModules, null, null);
		modules.addAll(logsToModules.values());

		for(Iterator it=modules.iterator(); it.hasNext();){
			String moduleId = (String) it.next();
			// The walk is restricted to the metadata's modules and logs, so unrelated branches
			// under the same root are skipped.
			updateModuleLogsToIgnore(moduleId, internalVerifierIdssSet, logsToIgnore, logIdToVerifiers, piggyBackInternalVerifiers, false, moduleIdsSet, logIdsSet);
		}
		
	}
	
	/**
	 * Same shape as the metadata case, but the modules and logs come from the host's HostInfo. A
	 * host with no known logs yields nothing.
	 */
	private static void updateHostLogsToIgnore(String host, HashSet internalVerifierIdssSet, HashMap logsToIgnore, HashMap logIdToVerifiers, HashSet piggyBackInternalVerifiers){
		Set logIds = HostsManager.getInstance().getHostLogs(host);
		if(logIds == null){
			return;
		}
		
		List logIdsList = new ArrayList();
		logIdsList.addAll(logIds);
		
		HashMap hosts = HostsManager.getInstance().getLogsByHosts((String[])logIdsList.toArray(new String[logIdsList.size()]));
		HostInfo hostInfo = (HostInfo)hosts.get(host);
		HashSet modulesSet = new HashSet();
		List modulesList = hostInfo.getModuleIds();
		// A null list leaves its filter empty rather than null, so the walk then skips every
		// member of that kind.
		if(modulesList != null){
			modulesSet.addAll(modulesList);
		}
		HashSet logsSet = new HashSet();
		List logsList = hostInfo.getLogIds();
		if(logsList != null){
			logsSet.addAll(logsList);
		}
		
		HashSet modules = new HashSet();
		
		HashMap logsToModules = new HashMap();
		SiteManagment.getInstance().updateLogsTopParents(logIdsList, "rootModule",  logsToModules, null, null);
		modules.addAll(logsToModules.values());
		
		logsToModules = new HashMap();
		SiteManagment.getInstance().updateLogsTopParents(logIdsList, "rootModule_STORAGE",  logsToModules, null, null);
		modules.addAll(logsToModules.values());
		
		for(Iterator it=modules.iterator(); it.hasNext();){
			String moduleId = (String) it.next();
			updateModuleLogsToIgnore(moduleId, internalVerifierIdssSet, logsToIgnore, logIdToVerifiers, piggyBackInternalVerifiers, false, modulesSet, logsSet);
		}
	}

	/**
	 * Returns a new set on every call, so callers may retainAll or addAll on it without touching
	 * the verifier. If there are no internal verifiers, it returns an empty set.
	 */
	private static HashSet getInternalVerifierIdsSet(MultiComputationVerifier verifier){
		HashSet internalVerifierIdssSet = new HashSet();
		
		List internalVerifiers = verifier.getInternalVerifiers();
		ComputationVerifier internalVerifier = null;
		if(internalVerifiers != null && internalVerifiers.size() > 0){
			// collect the ids of enabled or external verifiers
			for(int i=0; i<internalVerifiers.size(); i++){
				internalVerifier = (ComputationVerifier)internalVerifiers.get(i);
				if(internalVerifier.isEnabled() ||
					internalVerifier.isExternal()){
					internalVerifierIdssSet.add(internalVerifier.getId());
				}
			}
		}
		return internalVerifierIdssSet;
	}
	
	/**
	 * Example with wanted {a,b,c} and separator "|": L1→[a,b], L2→[a,b] and L3→[a] give
	 * "L1,L2"→"a|b" and "L3"→"a". The unused c goes under the key none. Log order inside a key
	 * follows HashMap iteration.
	 */
	private static HashMap handleLogIdToVerifiers(HashSet internalVerifierIdssSet, HashMap logIdToVerifiers, String separator, String none){
		HashMap logIdsToVerifiers = new HashMap();
		HashSet internalVerifierIdsSetCopy = new HashSet();
		internalVerifierIdsSetCopy.addAll(internalVerifierIdssSet);
		HashMap verifierIdsToLogIds = new HashMap();
		
		for(Iterator it = logIdToVerifiers.entrySet().iterator(); it.hasNext();){
			Map.Entry entry = (Map.Entry) it.next();
			String logId = (String)entry.getKey();
			List verifierIds = (List)entry.getValue();
			// The lists are already sorted, so the joined string serves as a set identity for
			// grouping logs.
			String verifierIdsKey = "";
			for(int i=0; i<verifierIds.size(); i++){
				if(i > 0){
					verifierIdsKey += separator;
				}
				String verifierId = (String)verifierIds.get(i);
				// Ticks off each id that some log uses, so the copy ends up holding only ids no
				// log carries.
				if(internalVerifierIdsSetCopy.contains(verifierId)){
					internalVerifierIdsSetCopy.remove(verifierId);
				}
				verifierIdsKey += verifierId;
			}
			List logIdsList = (List)verifierIdsToLogIds.get(verifierIdsKey);
			if(logIdsList == null){
				logIdsList = new ArrayList();
				verifierIdsToLogIds.put(verifierIdsKey, logIdsList);
			}
			logIdsList.add(logId);
		}
		
		for(Iterator it = verifierIdsToLogIds.entrySet().iterator(); it.hasNext();){
			Map.Entry entry = (Map.Entry) it.next();
			String verifierIdsKey = (String)entry.getKey();
			List logIdsList = (List)entry.getValue();
			
			String logIdsKey = "";
			for(int i=0; i<logIdsList.size(); i++){
				if(i > 0){
					logIdsKey += ",";
				}
				logIdsKey += (String)logIdsList.get(i);
			}
			
			// Log ids are always joined with a comma, whatever separator the verifier ids use.
			logIdsToVerifiers.put(logIdsKey, verifierIdsKey);
		}
		
		// handled the not ignored logs
		if(internalVerifierIdsSetCopy.size() > 0){
			Iterator it = internalVerifierIdsSetCopy.iterator();
			int index = 0;
			String verifierIdsKey = "";
			while(it.hasNext()){
				if(index++ > 0){
					verifierIdsKey += separator;
				}
				String verifierId = (String)it.next();
				verifierIdsKey += verifierId;
			}
			if(verifierIdsKey.length() > 0){
				logIdsToVerifiers.put(none, verifierIdsKey);
			}
		}
		
		return logIdsToVerifiers;
	}
}
