/*
 * Holds the selected remote members as prefixed strings, "Log-<id>" or "Module-<id>", and converts
 * between that flat array and a remote builder's single log id, log-id map and module-id map.
 * updateFromBuilder flattens the builder into the array. updateBuilder splits the array back,
 * putting a lone log into the single id and anything else into the maps. Every method ignores
 * builders that are not remote ones.
 */
package zalmerio.middleware.bl.manager.addata.logparams.remotexpolog;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import zalmerio.eye.admin.builders.RemoteLogBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.middleware.bl.manager.addata.logic.LogParamsSection;

public class RemoteZalmerioLogParams implements LogParamsSection, Serializable{
	private static final long serialVersionUID = 1485615838127545222L;
	
	/**
	 * Null until set from a builder or the setter; every entry carries a "Log-" or "Module-"
	 * prefix.
	 */
	protected String[] remoteMembersIds = null;
	
	/**
	 * For a remote builder, rebuilds the builder's member list and compares it element by element,
	 * in order, with the stored array; a null stored array counts as changed. For example, stored
	 * ["Log-7"] against a builder holding only remoteLogId "7" gives false. Non-remote builders
	 * report false.
	 */
	public boolean isChanged(SimpleLogBrowserBuilder builder) {
		boolean result = false;
		if(builder instanceof RemoteLogBuilder) {
			RemoteLogBuilder remoteBuilder = (RemoteLogBuilder)builder;
			String[] ids = getRemoteMembersIds(remoteBuilder);
			if(ids != remoteMembersIds) {
				if(ids == null || remoteMembersIds == null) {
					return true;
				}else {
					return !Arrays.equals(remoteMembersIds, ids);
				}
			}
			return true;
		}
		return result;
	}
	
	/**
	 * Adds log keys, then module keys, in each map's iteration order, and never returns null. For
	 * example, no maps and remoteLogId "7" give ["Log-7"].
	 */
	protected String[] getRemoteMembersIds(RemoteLogBuilder builder) {
		ArrayList<String> list = new ArrayList<>();
		HashMap map = builder.getRemoteLogsIds();
		String key;
		if(map != null) {
			Iterator<String> iter = map.keySet().iterator();
			while(iter.hasNext()) {
				key = iter.next();
				list.add("Log-" + key);
			}
		}
		map = builder.getRemoteModulesIds();
		if(map != null) {
			Iterator<String> iter = map.keySet().iterator();
			while(iter.hasNext()) {
				key = iter.next();
				list.add("Module-" + key);
			}
		}
		// map now holds the module ids, so only the module map is tested; the single log id is
		// added even when the logs map had entries.
		if((map == null || map.isEmpty()) 
				&& builder.getRemoteLogId() != null && builder.getRemoteLogId().length() > 0) {
			list.add("Log-" + builder.getRemoteLogId());
		}
		return list.toArray(new String[list.size()]);
	}
	
	@Override
	public void updateBuilder(SimpleLogBrowserBuilder builder) throws Exception {
		if(builder instanceof RemoteLogBuilder) {
			RemoteLogBuilder remoteBuilder = (RemoteLogBuilder)builder;
			String[] ids = getRemoteMembersIds();
			HashMap<String, String> logsIds = new HashMap<>();
			HashMap<String, String> foldersIds = new HashMap<>();
			String key;
			String logId = null;
			if(ids != null && ids != null) {
				for(int i = 0; i < ids.length; i++) {
					key = ids[i];
					if(key.startsWith("Log")) {
						// Skips the prefix plus its one-character separator, so "Log-12" yields
						// "12"; each id is stored as both key and value.
						key = key.substring("Log".length() + 1);
						logsIds.put(key, key);
						// Keeps the last log id seen, which is the only one when exactly one log
						// is selected.
						logId = key;
					} else if(key.startsWith("Module")) {
						key = key.substring("Module".length() + 1);
						foldersIds.put(key, key);
					}
				}
			}
			// A lone log with no modules goes into the single id with empty maps, the shape
			// getRemoteMembersIds reads back as ["Log-<id>"]; otherwise the single id is cleared
			// and the maps carry the selection.
			if(foldersIds.isEmpty() && logsIds.size() == 1) {
				remoteBuilder.setRemoteLogId(logId);
				remoteBuilder.setRemoteLogsIds(new HashMap<>());
				remoteBuilder.setRemoteModulesIds(new HashMap<>());
			} else {
				remoteBuilder.setRemoteLogId(null);
				remoteBuilder.setRemoteLogsIds(logsIds);
				remoteBuilder.setRemoteModulesIds(foldersIds);
			}
		}
	}

	@Override
	public void updateFromBuilder(SimpleLogBrowserBuilder builder) throws Exception {
		if(builder instanceof RemoteLogBuilder) {
			RemoteLogBuilder remoteBuilder = (RemoteLogBuilder)builder;
			setRemoteMembersIds(getRemoteMembersIds(remoteBuilder));
		}
	}
	
	/**
	 * For example, ["Log-1"] gives false, ["Module-3"] gives true, ["Log-1","Log-2"] gives true,
	 * and null or empty gives false. JsonIgnore keeps this derived flag out of JSON.
	 */
	@JsonIgnore
	public boolean isMultiLog() {
		return getRemoteMembersIds() != null
				&& (getRemoteMembersIds().length > 1
						|| (getRemoteMembersIds().length == 1
							&& getRemoteMembersIds()[0] != null
							&& getRemoteMembersIds()[0].startsWith("Module")));
	}

	public String[] getRemoteMembersIds() {
		return remoteMembersIds;
	}

	public void setRemoteMembersIds(String[] remoteMembersIds) {
		this.remoteMembersIds = remoteMembersIds;
	}

}
