/*
 * Wizard node whose value is a LogBrowsingManager. The log is loaded from a configuration file
 * under the wizard's directory, rebuilt when the wizard account is ssh, hdfs or external, and
 * later added to a module. setCurrentConfiguration reads logPath from the XML element and calls
 * updateLog, which loads the log and records its id, group and repository mappings in the shared
 * wizardInfo. For those account types it then swaps the value for a copy from updateSshLog,
 * updateHdfsLog or updateExternalMediaLog, each of which moves the loaded log's parsing settings
 * into a builder for that media. updateCurrentData runs afterwards and adds the value to the first
 * selected module parent, or reuses an existing member of the same name.
 */
package zalmerio.eye.admin.wizards.common.nodes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.ExternalMediaLogBuilder;
import zalmerio.eye.admin.builders.HdfsSimpleBuilder;
import zalmerio.eye.admin.builders.LogBrowserBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.SshSimpleBuilder;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardUtil;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.repository.DataRepository;
import zalmerio.eye.repository.RepositoryInfo;
import zalmerio.eye.util.XMLUtil;

public class WizardLogNode extends WizardNode {

	
	/**
	 * Attribute naming the log configuration file; the path is resolved against this wizard's
	 * directory in updateLog.
	 */
	public static final String LOG_CONFIG_PATH_ATT = "logConfigPath"; 
	/**
	 * Read as a boolean that defaults to true when the attribute is missing, so the false initial
	 * value of allowLogPatternOverride holds only until a configuration is applied.
	 */
	public static final String ALLOW_PATTERN_OVERRIDE_ATT = "allowPatternOverride"; 
    public static final String WIZARD_LOG_NODE_TYPE = "WizardLog";
	/**
	 * Only read and written through its accessors in this class.
	 */
	protected boolean useTemplate = false; 
	/**
	 * Null or empty makes updateLog do nothing; getConfiguration writes it back only when it is
	 * not null.
	 */
	String logPath;
	
	/**
	 * Log directory that LogAdminHelper reports for the file-loaded log; when not null, each
	 * rebuild appends it to the root directory string.
	 */
	String nameExpDir = null;
	protected boolean allowLogPatternOverride = false;
	/**
	 * Read once per node from the "indexNullValues" property, false when unset, and applied to
	 * every log this node loads or rebuilds.
	 */
	protected boolean indexNullValues = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("indexNullValues", false);
	/**
	 * When true, updateCurrentData first looks in the parent module for a member with the log's
	 * name.
	 */
	protected boolean overrideExistingLog = false;
	/**
	 * Only consulted when override is on and a same-named member exists: false makes
	 * updateCurrentData return without adding anything, true loads that member's log instead.
	 */
	protected boolean updateExistingLog = false;
	/**
	 * Only exposed through its accessors in this class.
	 */
	protected boolean deleteExistingLogIfNoDataExists = false;
	
	public WizardLogNode() {
		super();
	}
	
 
	/**
	 * Delegates to setInfo; the builder is passed on unchanged.
	 */
	public void setLogInfo(String name, String desc, LogBrowserBuilder builder) {
		 setInfo(name, desc, builder); 
	}
	 
	/**
	 * Order matters: super applies the shared settings first, logPath must be read before
	 * updateLog, and the account switch works on the value updateLog sets. An account type other
	 * than the three matched ones, such as "winAuthentication", leaves the file-loaded value in
	 * place.
	 */
	protected void setCurrentConfiguration(Element elem) {
		 
		super.setCurrentConfiguration(elem);
		logPath = elem.getAttribute(LOG_CONFIG_PATH_ATT);
		allowLogPatternOverride = XMLUtil.getAttribute(elem, ALLOW_PATTERN_OVERRIDE_ATT, true);
		updateLog();
		// A null wizardInfo, a missing account or a non-log value skips the rebuild entirely.
		Account acc = wizardInfo != null ? wizardInfo.getAccount() : null;
		if(acc != null && value != null && value instanceof LogBrowsingManager) {
			LogBrowsingManager lbm = null;
			if(acc.getType().equals("ssh")) {
				lbm =  updateSshLog((LogBrowsingManager)value);			
			} else if(acc.getType().equals("hdfs")) {
				lbm = updateHdfsLog((LogBrowsingManager)value);
			} else if(acc.getType().equals("external")) {
				lbm = updateExternalMediaLog((LogBrowsingManager)value);		
			} 
			// Null means the rebuild threw (already logged) or no branch matched, so the earlier
			// value is kept. Otherwise the copy is overlaid from the data repository, with the
			// pattern override taken from the XML attribute.
			if(lbm != null) {
				
				if(wizardInfo != null) {
					DataRepository dataRep = wizardInfo.getDataRepository();
					lbm = updateLbmFromRepository(lbm, dataRep, allowLogPatternOverride);		
				}	
				setValue(lbm);
			}	
		}
	} 
	
	
	/**
	 * Resolves logPath inside the directory named by WIZARD_DIR_PATH concatenated with the wizard
	 * path. A missing file returns silently and leaves the value unchanged; any exception while
	 * loading is printed and swallowed.
	 */
	protected void  updateLog() {
		
		if(logPath != null && logPath.length() > 0) {
			
			File f = new File(WizardManager.WIZARD_DIR_PATH + wizardInfo.getWizardPath());
			File file = new File(f, logPath);
			
			if(file == null || !file.exists()) {
				return;  
			}
			
			try {
				LogBrowsingManager log = SiteManagment.getInstance().getLogBrowserFromFile(file);
				if(log != null) {	
					
					setName(log.getName());
					setDescription(log.getDescription());
					// Group mappings use the id from the file, recorded before a non-internal node
					// renames the log.
					wizardInfo.addLogIdToGroupId(log.getId(), groupId);
					wizardInfo.addGroupIdToLbmId(groupId, log.getId());
					
					// A non-internal node gives the log a new id generated from its name and
					// records the mapping from the file id to it, so references to the file id can
					// be translated.
					if(!isInternal()) {
						String id = WizardUtil.generateID(log.getName());
						wizardInfo.addLogIdMapping(log.getId(), id);
						log.setID(id);
						
					}	
					
					// Read before the root directory is replaced below.
					nameExpDir = LogAdminHelper.getLogDirectory(log);
					
					File root = getRootDirectory();
					if(root != null) {
						
						log.setRootDirectory(root);
						
					}	
					   
					// Line counting off and indexing on for every loaded log; null-value indexing
					// follows the property read at construction.
					LogAdminHelper.setDsUpdateLines(log, false);					
					log.setUseIndexing(true);					
					log.setIndexNullValues(indexNullValues);
					 
					// Runs after any renaming, so repository maps are keyed by the new id.
					addToRepositoryMap(log);
					
					// This overlay never overrides the record pattern (false), unlike the one in
					// setCurrentConfiguration, and is skipped in administration mode or when
					// useRepository is off.
					if(!wizardInfo.isInAdministration() && useRepository ) {		
						DataRepository dataRep = wizardInfo.getDataRepository();
						log = updateLbmFromRepository(log, dataRep, false);		
					}		
					
					// A Windows authentication account is attached here directly, since
					// setCurrentConfiguration rebuilds only for the ssh, hdfs and external account
					// types.
					if(wizardInfo.getAccount() != null  && wizardInfo.getAccount().getType().equals("winAuthentication")) {
						LogAdminHelper.setAuthenticationAccount(log, (AuthenticationAccount)wizardInfo.getAccount());
					}	
					
					// The loaded log becomes the value and is recorded as created; a later rebuild
					// records its copy as well.
					setValue(log);
			        wizardInfo.addCreatedLog(log);
				}	
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}	
	
	
	
	/**
	 * Builds a new ssh log carrying orgLbm's parsing settings. Returns null for null input, or
	 * after logging the log's name when any step throws.
	 */
	protected LogBrowsingManager updateSshLog(LogBrowsingManager orgLbm) {
		
		if(orgLbm == null)
			return null;
		
		try {
			SshSimpleBuilder simpleBuilder = (SshSimpleBuilder)LogBrowserBuilderFactory.getLogBroserBuilderByType("SshLog");
	        simpleBuilder.setIgnoreUnparsedRecords(LogAdminHelper.isIgnoreUnparsedRecords(orgLbm));
	        simpleBuilder.setUpdateLinesNumber(false);
			simpleBuilder.setDataSourceFactory(LogAdminHelper.dataSourceFactory(orgLbm));
			simpleBuilder.setName(orgLbm.getName());		
	        // Patterns are joined with commas, e.g. ["a.log", "b.log"] gives "a.log,b.log"; an
	        // empty list leaves the builder's pattern unset.
	        List l = LogAdminHelper.getLogFilesPattern(orgLbm);	      
	        if(l.size() > 0) {       	
	        	String logNameExp = "";
	        	for(int i = 0; i < l.size(); i++) {
	        		logNameExp += (i > 0 ? "," : "") + (String)l.get(i); 
	        	}
	        	simpleBuilder.setLogsFileNamePattern(logNameExp);
	        }	
	        simpleBuilder.setNameExprList(LogAdminHelper.getLogNerxprList(orgLbm));
	        simpleBuilder.setRecordPattern(LogAdminHelper.getZalmerioPattern(orgLbm));	
			simpleBuilder.setLogDescription(orgLbm.getDescription());
	        // The literal "default" is passed when the log uses the default time zone; otherwise
	        // the zone id is used.
	        simpleBuilder.setTimeZoneId(orgLbm.isUsingDefaultTimeZone() ? "default" : orgLbm.getTimeZone().getID());
	        simpleBuilder.setCharset(orgLbm.getCharset());
	        simpleBuilder.setLineReaderConfig(LogAdminHelper.getLineReaderConfig(orgLbm));
	        simpleBuilder.setName(orgLbm.getName());
	        simpleBuilder.setLogDescription(orgLbm.getDescription());
	        
	        Media med = MediaManager.newInstace().getMediaByType("SshMedia");
	        simpleBuilder.setMedia(med);
	        simpleBuilder.setAccount(wizardInfo.getAccount());
			// Files are not downloaded.
			simpleBuilder.setDownloadFiles(false);
			
			// When nameExpDir is set it is appended after a separator. Example: root "C:\\logs"
			// and nameExpDir "app" give "C:\\logs/app", and the replace below turns it into
			// "C:/logs/app".
			String sourceDir = getRootDirString();
			
	        if(nameExpDir != null) {      	
	        	if(sourceDir.endsWith("\\") || sourceDir.endsWith("/")) {
	        		// already ends with a separator
	        	} else {
	        		sourceDir += "/";
	        	}		
	        	sourceDir += nameExpDir;
	        }	
	        
	        // The regex "\\\\" matches a single backslash, so every backslash becomes "/".
	        sourceDir = sourceDir.replaceAll("\\\\", "/");	        
	        ArrayList sourceDirList = new ArrayList();        
	        sourceDirList.add(sourceDir);
	        
	        simpleBuilder.setSourceLocationList(sourceDirList);        
	        simpleBuilder.setDynamicFiles(false);
	        simpleBuilder.setFileBehavior(LogAdminHelper.fileBehavior(orgLbm));
	        
	        simpleBuilder.setRepositoryInfo(orgLbm.getRepositoryInfo());
	         
	        simpleBuilder.setIgnoreDSUpdate(true);
			// updateBuilder builds the manager from the settings above, so all setters must come
			// before this call.
			simpleBuilder.updateBuilder();    
			
			LogBrowsingManager lbm = simpleBuilder.getLogBrowserManager();
			// The copy takes the original id, so the group maps and the id mapping below use
			// orgLbm's id.
			lbm.setID(orgLbm.getId());
			
        	// Merge indexing, record mask, customization and the filter manager (below) are
        	// carried over from orgLbm, since the builder does not set them.
        	MergeIndexing indexing = LogAdminHelper.getMergeIndexing(orgLbm);
        	LogAdminHelper.setMergeIndexing(lbm, indexing);
        	RecordMask recordMask = orgLbm.getRecordMask();
        	lbm.setRecordMask(recordMask);
        	CustomizationManager cust = orgLbm.getCustomizationManager();
        	lbm.setCustomizationManager(cust);
			wizardInfo.addLogIdToGroupId(lbm.getId(), groupId);
			wizardInfo.addGroupIdToLbmId(groupId, lbm.getId());
			// Because lbm already has orgLbm's id, the mapping recorded here maps that id to
			// itself.
			if(!isInternal()) {
				wizardInfo.addLogIdMapping(orgLbm.getId(), lbm.getId());
			} else {
				lbm.setID(orgLbm.getId());
			}	
			lbm.setUseIndexing(true);	
			lbm.setIndexNullValues(indexNullValues);
			lbm.setFilterManager(orgLbm.getFilterManager());
			wizardInfo.addCreatedLog(lbm);

			return lbm;	
			
		} catch (Exception e) {
			log.error("Failed to create ssh log from log " + orgLbm.getName()); 
			
		}	 
			
		return null;
		
	}	
	

	/**
	 * Same steps as updateSshLog, using the "HdfsLog" builder type and the "HdfsMedia" media.
	 */
	protected LogBrowsingManager updateHdfsLog(LogBrowsingManager orgLbm) {
		
		if(orgLbm == null)
			return null;
		
		try {
			HdfsSimpleBuilder simpleBuilder = (HdfsSimpleBuilder)LogBrowserBuilderFactory.getLogBroserBuilderByType("HdfsLog");
	        simpleBuilder.setIgnoreUnparsedRecords(LogAdminHelper.isIgnoreUnparsedRecords(orgLbm));
	        simpleBuilder.setUpdateLinesNumber(false);
			simpleBuilder.setDataSourceFactory(LogAdminHelper.dataSourceFactory(orgLbm));
			simpleBuilder.setName(orgLbm.getName());		
	        List l = LogAdminHelper.getLogFilesPattern(orgLbm);	      
	        if(l.size() > 0) {       	
	        	String logNameExp = "";
	        	for(int i = 0; i < l.size(); i++) {
	        		logNameExp += (i > 0 ? "," : "") + (String)l.get(i); 
	        	}
	        	simpleBuilder.setLogsFileNamePattern(logNameExp);
	        }	
	        simpleBuilder.setNameExprList(LogAdminHelper.getLogNerxprList(orgLbm));
	        simpleBuilder.setRecordPattern(LogAdminHelper.getZalmerioPattern(orgLbm));	
			simpleBuilder.setLogDescription(orgLbm.getDescription());
	        simpleBuilder.setTimeZoneId(orgLbm.isUsingDefaultTimeZone() ? "default" : orgLbm.getTimeZone().getID());
	        simpleBuilder.setCharset(orgLbm.getCharset());
	        simpleBuilder.setLineReaderConfig(LogAdminHelper.getLineReaderConfig(orgLbm));
	        simpleBuilder.setName(orgLbm.getName());
	        simpleBuilder.setLogDescription(orgLbm.getDescription());
	        
	        Media med = MediaManager.newInstace().getMediaByType("HdfsMedia");
	        simpleBuilder.setMedia(med);
	        simpleBuilder.setAccount(wizardInfo.getAccount());
			
			String sourceDir = getRootDirString();
			
	        if(nameExpDir != null) {      	
	        	if(sourceDir.endsWith("\\") || sourceDir.endsWith("/")) {
	        		// already ends with a separator
	        	} else {
	        		sourceDir += "/";
	        	}		
	        	sourceDir += nameExpDir;
	        }	
	        sourceDir = sourceDir.replaceAll("\\\\", "/");	        
	        ArrayList sourceDirList = new ArrayList();        
	        sourceDirList.add(sourceDir);
	        simpleBuilder.setDynamicFiles(false);
	        simpleBuilder.setRepositoryInfo(orgLbm.getRepositoryInfo());	         
	        simpleBuilder.setIgnoreDSUpdate(true);
			simpleBuilder.updateBuilder();    
			
			LogBrowsingManager lbm = simpleBuilder.getLogBrowserManager();
			lbm.setID(orgLbm.getId());
        	MergeIndexing indexing = LogAdminHelper.getMergeIndexing(orgLbm);
        	LogAdminHelper.setMergeIndexing(lbm, indexing);
        	RecordMask recordMask = orgLbm.getRecordMask();
        	lbm.setRecordMask(recordMask);
        	CustomizationManager cust = orgLbm.getCustomizationManager();
        	lbm.setCustomizationManager(cust);
			wizardInfo.addLogIdToGroupId(lbm.getId(), groupId);
			wizardInfo.addGroupIdToLbmId(groupId, lbm.getId());
			if(!isInternal()) {
				wizardInfo.addLogIdMapping(orgLbm.getId(), lbm.getId());
			} else {
				lbm.setID(orgLbm.getId());
			}	
			lbm.setUseIndexing(true);	
			lbm.setIndexNullValues(indexNullValues);
			lbm.setFilterManager(orgLbm.getFilterManager());
			wizardInfo.addCreatedLog(lbm);

			return lbm;	
			
		} catch (Exception e) {
			log.error("Failed to create hdfs log from log " + orgLbm.getName()); 
			
		}	 
			
		return null;
		
	}	
	
	/**
	 * Same steps as updateSshLog, using the "externalLog" builder type.
	 */
	protected LogBrowsingManager updateExternalMediaLog(LogBrowsingManager orgLbm) {
		
		if(orgLbm == null)
			return null;
		
		try {
			ExternalMediaLogBuilder simpleBuilder = (ExternalMediaLogBuilder)LogBrowserBuilderFactory.getLogBroserBuilderByType("externalLog");
	        simpleBuilder.setIgnoreUnparsedRecords(LogAdminHelper.isIgnoreUnparsedRecords(orgLbm));
	        simpleBuilder.setUpdateLinesNumber(false);
			simpleBuilder.setDataSourceFactory(LogAdminHelper.dataSourceFactory(orgLbm));
			simpleBuilder.setName(orgLbm.getName());		
	        List l = LogAdminHelper.getLogFilesPattern(orgLbm);	      
	        if(l.size() > 0) {       	
	        	String logNameExp = "";
	        	for(int i = 0; i < l.size(); i++) {
	        		logNameExp += (i > 0 ? "," : "") + (String)l.get(i); 
	        	}
	        	simpleBuilder.setLogsFileNamePattern(logNameExp);
	        }	
	        simpleBuilder.setNameExprList(LogAdminHelper.getLogNerxprList(orgLbm));
	        simpleBuilder.setRecordPattern(LogAdminHelper.getZalmerioPattern(orgLbm));	
			simpleBuilder.setLogDescription(orgLbm.getDescription());
	        simpleBuilder.setTimeZoneId(orgLbm.isUsingDefaultTimeZone() ? "default" : orgLbm.getTimeZone().getID());
	        simpleBuilder.setCharset(orgLbm.getCharset());
	        simpleBuilder.setLineReaderConfig(LogAdminHelper.getLineReaderConfig(orgLbm));
	        simpleBuilder.setName(orgLbm.getName());
	        simpleBuilder.setLogDescription(orgLbm.getDescription());
	        
	        // Unlike the ssh and hdfs variants, the media is looked up from the wizard account
	        // rather than by a fixed type name.
	        Media med = MediaManager.newInstace().getMediaByAccount(wizardInfo.getAccount());
	        simpleBuilder.setMedia(med);
	        simpleBuilder.setAccount(wizardInfo.getAccount());
			
			String sourceDir = getRootDirString();
			
	        if(nameExpDir != null) {      	
	        	if(sourceDir.endsWith("\\") || sourceDir.endsWith("/")) {
	        		// already ends with a separator
	        	} else {
	        		sourceDir += "/";
	        	}		
	        	sourceDir += nameExpDir;
	        }	
	        sourceDir = sourceDir.replaceAll("\\\\", "/");	        
	        ArrayList sourceDirList = new ArrayList();        
	        sourceDirList.add(sourceDir);
	        simpleBuilder.setDynamicFiles(false);
	        simpleBuilder.setRepositoryInfo(orgLbm.getRepositoryInfo());	         
	        simpleBuilder.setIgnoreDSUpdate(true);
			simpleBuilder.updateBuilder();    
			
			LogBrowsingManager lbm = simpleBuilder.getLogBrowserManager();
			lbm.setID(orgLbm.getId());
        	MergeIndexing indexing = LogAdminHelper.getMergeIndexing(orgLbm);
        	LogAdminHelper.setMergeIndexing(lbm, indexing);
        	RecordMask recordMask = orgLbm.getRecordMask();
        	lbm.setRecordMask(recordMask);
        	CustomizationManager cust = orgLbm.getCustomizationManager();
        	lbm.setCustomizationManager(cust);
			wizardInfo.addLogIdToGroupId(lbm.getId(), groupId);
			wizardInfo.addGroupIdToLbmId(groupId, lbm.getId());
			if(!isInternal()) {
				wizardInfo.addLogIdMapping(orgLbm.getId(), lbm.getId());
			} else {
				lbm.setID(orgLbm.getId());
			}	
			lbm.setUseIndexing(true);	
			lbm.setIndexNullValues(indexNullValues);
			lbm.setFilterManager(orgLbm.getFilterManager());
			wizardInfo.addCreatedLog(lbm);
			return lbm;	
			
		} catch (Exception e) {
			log.error("Failed to create external media log from log " + orgLbm.getName()); 
			
		}	 
			
		return null;
		
	}	
	
	
	/**
	 * Adds logPath so that setCurrentConfiguration can reload the same file from this element.
	 */
	public Element getConfiguration(Document doc) {	
		 
		Element elem = super.getConfiguration(doc);
		if(logPath != null) {
			elem.setAttribute(LOG_CONFIG_PATH_ATT, logPath);
		}	
		return elem;
		
	}	
	
	 /**
	  * The map argument is not used; both overloads do the same work.
	  */
	 protected void  updateCurrentData(HashMap map) throws Exception {	 
		 
		 updateCurrentData();
		 
	 }	
	 
	 /**
	  * Internal nodes add nothing. Otherwise this acts only when the first selected parent is a
	  * WizardModuleNode with a value. The finally block disposes the current log whether it was
	  * added, reused or neither, including after the early return.
	  */
	 protected void updateCurrentData() throws Exception {
		
		if(isInternal())
			 return;
		
		SiteAdministrator admin = SiteManagment.getAdminInstance();	
		LogBrowsingManager log = (LogBrowsingManager)getValue();
		WizardNode parentNode = getFirstSelectedParent();
		
		try {
		
			if(parentNode != null && parentNode instanceof WizardModuleNode) {
				
				zalmerio.eye.Module modParent = (zalmerio.eye.Module)parentNode.getValue();
				
				if(modParent != null) {				
					// Replaced by the module SiteManagment returns for the same id; if that is
					// null, nothing is added.
					modParent = SiteManagment.getInstance().getModuleFromId(modParent.getId());				
				}
					
				
				if(log != null && modParent != null) {			
					
					if(status != null) {
						status.setCurrentStatus("Update  data for " + log.getName() + " log.");
					}	
		
					boolean addLog = true;
					
					// Example: with override on and a member named after the log present, update
					// off returns at once (finally still disposes), while update on loads that
					// member's log with an online request and makes it the value without adding it
					// again.
					if(isOverrideExistingLog()) {
					
						ModuleMember mm = modParent.getMemberByName(log.getName());
						if(mm != null) {
							
							if(!isUpdateExistingLog()) {
								return;
							}	
							
							addLog = false;
							LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
							lbmRequest.setLbmId(mm.getId());
							 
							log = SiteManagment.getInstance().getLogBrowserManager(mm.getId(), lbmRequest);
							setValue(log);
						}	
						
					}	
					
					if(addLog) {
						
						// Collection policy and time zone from the wizard are applied only to
						// newly added logs.
						if(wizardInfo.getCollectionPolicy() != null) {
							log.setLogCollectionPolicyId(wizardInfo.getCollectionPolicy());
						}	
				        
						if(wizardInfo.getTimeZone() != null) {
							log.setTimeZone(wizardInfo.getTimeZone());
						}	
						
						admin.addLogBrowser(log, modParent, wizardInfo.getUserContext());
					}	
					
					// Records the id of the added or reused log.
					setNewObjectId(log.getId());	
					
				}	
			}	
		} finally {
			if(log != null) {
				log.dispose();
			}	
		}
		
		
	}

	 /**
	  * If either lbm or rep is null, lbm is returned unchanged; otherwise the repository returns
	  * the updated log.
	  */
	 protected LogBrowsingManager updateLbmFromRepository(LogBrowsingManager lbm, DataRepository rep, boolean overridePattern) {
		 
		 if(lbm != null && rep != null) {
			 
			return rep.updateLbmFromRepository(lbm, overridePattern);	 
		 }	
		 
		 return lbm;
	}		
	
	 /**
	  * The node's own repositoryId takes precedence over the log's RepositoryInfo; an empty or
	  * null id in either place records nothing.
	  */
	 protected void addToRepositoryMap(LogBrowsingManager lbm) {
		 
		 if(lbm == null)
			 return;
		 
		 RepositoryInfo repInfo = lbm.getRepositoryInfo();
		 
		 if(repositoryId != null && repositoryId.length() > 0) {
			 wizardInfo.addLogIdToRepId(lbm.getId(), repositoryId);
			 wizardInfo.addRepIdToLbmId(repositoryId, lbm.getId());
		 } else if (repInfo != null) {
			 
			String repId = repInfo.getId();
			if(repId != null && repId.length() > 0) {
				wizardInfo.addLogIdToRepId(lbm.getId(), repId);
				wizardInfo.addRepIdToLbmId(repId, lbm.getId());
			}	
		 }	
		 
	}	
	
	
	/**
	 * Gives the clone a log rebuilt from its XML configuration, or, when that is null, a copy made
	 * through a simple builder. setValue is called on result, and any failure is
	 * logged and the partial result returned.
	 */
	public Object clone() {
		
        WizardLogNode result = null;
        try {
            result = (WizardLogNode)super.clone();
            if(result != null) {	        
            	// The value is cast to LogBrowsingManager and its configuration is written to a
            	// fresh XML document before being rebuilt.
            	LogBrowsingManager lbm = (LogBrowsingManager)getValue();
            	Document doc = XMLUtil.buildXml();
        		Element e = lbm.getConfiguration(doc);
        		if(e != null) {        			 
        			lbm = (LogBrowsingManager)SiteManagment.getInstance().getDataBrowserFromElement(e);
        		} else {
        			
        			// The builder first reads its settings from the current log, then targets a
        			// new LogBrowsingManager, so updateBuilder writes into the new instance rather
        			// than the original.
        			SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
        			builder.setLogBrowserManager(lbm);
        			builder.updateFromLogBrowserManager();
        			builder.setLogBrowserManager(new LogBrowsingManager());
        			builder.updateBuilder();
        			lbm = builder.getLogBrowserManager();        			
        		}	
            	
            	result.setValue(lbm);
            }	
        } catch (Exception e) {
			log.error("Failed to clone Wizard log node", e);
		}    
        return result;	
		
	}	
	
	/**
	 * Constant type string used to identify this node kind.
	 */
	public String getType() {
		return WIZARD_LOG_NODE_TYPE;
	}
	
	public boolean isUseTemplate() {
		return useTemplate;
	}

	public void setUseTemplate(boolean useTemplate) {
		this.useTemplate = useTemplate;
	}
	
	public String getLogPath() {
		return logPath;
	}


	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}


	public boolean isAllowLogPatternOverride() {
		return allowLogPatternOverride;
	}


	public void setAllowLogPatternOverride(boolean allowLogPatternOverride) {
		this.allowLogPatternOverride = allowLogPatternOverride;
	}


	public boolean isOverrideExistingLog() {
		return overrideExistingLog;
	}


	public void setOverrideExistingLog(boolean overrideExistingLog) {
		this.overrideExistingLog = overrideExistingLog;
	}


	public boolean isUpdateExistingLog() {
		return updateExistingLog;
	}


	public void setUpdateExistingLog(boolean updateExistingLog) {
		this.updateExistingLog = updateExistingLog;
	}


	public boolean isDeleteExistingLogIfNoDataExists() {
		return deleteExistingLogIfNoDataExists;
	}


	public void setDeleteExistingLogIfNoDataExists(boolean deleteExistingLogIfNoDataExists) {
		this.deleteExistingLogIfNoDataExists = deleteExistingLogIfNoDataExists;
	}

	
	
}
