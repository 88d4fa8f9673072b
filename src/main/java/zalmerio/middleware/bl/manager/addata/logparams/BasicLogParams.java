/*
 * Moves a log's basic settings (name, collection policy, parent folder, application ids and log
 * types) between this object and a SimpleLogBrowserBuilder. updateBuilder writes the log types to
 * the builder twice: once as tag text, where each "system#key" entry is expanded through
 * LogTypesHelper, and once as the raw ids. updateFromBuilder reads the raw ids first, so a
 * selection survives a round trip, and it fills in default policy and folder ids. Neither method
 * reads or writes sourceHost or customHost.
 */
package zalmerio.middleware.bl.manager.addata.logparams;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.middleware.bl.manager.addata.logic.LogParamsSection;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.FoldersAndLogsHelper;
import zalmerio.middleware.bl.manager.administration.Logtypes.LogTypesHelper;

public class BasicLogParams implements LogParamsSection{
	
	// The log name
	private String logName;
	
	// Id of log collection policy
	private String logCollectionPolicyId;
	
	// Applications Ids for the log
	private String[] apptagsIds;
	
	// Folder Id for the log
	private String parentFolderId;

	// the id of the log types
	private String[] logTypes;
	
	// the host of the log
	private String sourceHost;
	
	// whether the selected host is a custom one
	private boolean customHost;
	
	@Override
	public void updateBuilder(SimpleLogBrowserBuilder builder) {
		// log collection policy
		builder.setLogCollectionPolicyId(getLogCollectionPolicyId());

		// log name
		builder.setName(getLogName());

		// parent folder
		String coreId = FoldersAndLogsHelper.getCoreId(getParentFolderId());
		// updateFromBuilder adds the prefix "Module-" to the builder's folder id, so the value
		// held here is passed through FoldersAndLogsHelper.getCoreId before it goes back.
		builder.setParentFolderId(coreId);
		
		// set applications
		if (apptagsIds != null) {
			// The HashSet removes duplicate ids, and a null array becomes an empty set, so the
			// builder never receives null here.
			builder.setApplicationsIds(new HashSet<String>(Arrays.asList(apptagsIds)));
		} else {
			builder.setApplicationsIds(new HashSet<String>());
		}
		// set types
		if (logTypes!=null){
			// convert the types to tag text
			HashSet<String> logTypesSet = new HashSet<String>();
			StringBuilder strBuilder = new StringBuilder();
			// Only a "#" after position 0 counts. "x" and "#x" are kept as they are, and a group
			// other than "system" (compared ignoring case) adds nothing.
			for (int i=0;i<logTypes.length;i++){
				String type = logTypes[i];
				int index = type.indexOf("#");
				if (index>0){
					// it is system related
					String group = type.substring(0,index);
					if (group.equalsIgnoreCase("system")){
						// it is type
						String systemKey = type.substring(index+1);
						LogTypesHelper handler = new LogTypesHelper();
						// Inside this block only, this local String hides the logTypes array
						// field, and the loop bound above still reads the field.
						String logTypes = handler.getLogtypeTags(systemKey);
						if (logTypes != null){
							// Example: for {"system#k1","raw"}, if the helper returns "a,b" for
							// k1, the set becomes {a, b, raw}.
							String tags[] = logTypes.split(",");
							for (int j=0;j<tags.length;j++){
								logTypesSet.add(tags[j]);
							}
						}
					}
				}else{
					// add it as is
					logTypesSet.add(type);
				}
			}
			// The tag text follows HashSet iteration order, not input order.
			for (String type : logTypesSet){
				if (strBuilder.length()>0) strBuilder.append(",");
				strBuilder.append(type);
			}
			builder.setSourceTypes(strBuilder.toString());
			strBuilder = new StringBuilder();
			// The raw ids stay unexpanded and in their original order, for example
			// "system#k1,raw".
			for (int i=0;i<logTypes.length;i++){
				if (i>0) strBuilder.append(",");
				strBuilder.append(logTypes[i]);
			}
			builder.setSourceTypesIds(strBuilder.toString());
		} else {
			// SourceTypesIds is cleared too in this branch.
			builder.setSourceTypes(null);
			builder.setSourceTypesIds(null);
		}
	}

	@Override
	public void updateFromBuilder(SimpleLogBrowserBuilder builder) throws Exception {
		// log name
		setLogName(builder.getName());
		// log policy
		setLogCollectionPolicyId(builder.getLogCollectionPolicyId());
		// parent folder
		String parent = builder.getParentFolderId();
		// An empty id is left empty rather than becoming "Module-", so the default below replaces
		// it.
		if (parent !=null && parent.length() >0){
			parent = "Module-" + parent;
		}
		setParentFolderId(parent);
		// check default values
		if (getLogCollectionPolicyId() == null || getLogCollectionPolicyId().length() == 0){
			// Defaults are applied after the builder is read, so neither id is left null or empty.
			setLogCollectionPolicyId("defaultLogCollectionPolicy");
		}
		if (getParentFolderId() == null || getParentFolderId().length() == 0){
			setParentFolderId("Module-rootModule");
		}
		
		// set apps
		Set<String> set = builder.getApplicationsIds();
		if (set!=null){
			apptagsIds = set.toArray(new String[set.size()]);
		} else {
			apptagsIds = null;
		}
		
		// set source types if any
		if (builder.getSourceTypesIds() != null && builder.getSourceTypesIds().length() > 0){
			// Raw ids win over tag text. String.split keeps inner empty entries but drops trailing
			// ones, so "a,,b" gives three elements.
			logTypes = builder.getSourceTypesIds().split(",");
		} else if (builder.getSourceTypes() != null && builder.getSourceTypes().length()>0){
			// use the group unless it is custom
			if (builder.getSourceTypesGroup() != null && builder.getSourceTypesGroup().length()>0 
					&& !builder.getSourceTypesGroup().equalsIgnoreCase("custom")){
				// The group is used unless it equals "custom" in any case; otherwise the tag text
				// itself is split.
				logTypes = builder.getSourceTypesGroup().split(",");
			}else{
				// custom
				logTypes = builder.getSourceTypes().split(",");
			}
		}else{
			// Without ids or types the array is cleared, and then updateBuilder sets both type
			// values on the builder to null.
			logTypes = null;
		}
	}

	public String getLogName() {
		return logName;
	}
	public void setLogName(String logName) {
		this.logName = logName;
	}
	public String getLogCollectionPolicyId() {
		return logCollectionPolicyId;
	}
	public void setLogCollectionPolicyId(String logCollectionPolicyId) {
		this.logCollectionPolicyId = logCollectionPolicyId;
	}
	public String[] getApptagsIds() {
		return apptagsIds;
	}
	public void setApptagsIds(String[] apptagsIds) {
		this.apptagsIds = apptagsIds;
	}
	public String getParentFolderId() {
		return parentFolderId;
	}
	public void setParentFolderId(String parentFolderId) {
		this.parentFolderId = parentFolderId;
	}

	public String getSourceHost() {
		return sourceHost;
	}

	public void setSourceHost(String sourceHost) {
		this.sourceHost = sourceHost;
	}

	public String[] getLogTypes() {
		return logTypes;
	}

	public void setLogTypes(String[] logTypes) {
		this.logTypes = logTypes;
	}

	public boolean isCustomHost() {
		return customHost;
	}

	public void setCustomHost(boolean customHost) {
		this.customHost = customHost;
	}
	
}
