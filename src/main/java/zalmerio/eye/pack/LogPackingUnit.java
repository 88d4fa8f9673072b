/*
 * Packs one log's configuration, a metaInfo properties entry and, unless only configuration is
 * wanted, its transformed data files into pack entries, and unpacks such a directory back into a
 * log browsing manager. Packing runs the file transformer, then groups its output files by the
 * log's name expressions so each group goes under its own Location_<n> folder. Unpacking reads
 * metaInfo to find the conf file, loads the log from it, may give it a new id, and resolves data
 * locations from unit properties, global key/value substitutions or the unpacked data folders. It
 * then remaps account ids and deletes the conf entries it consumed.
 */
package zalmerio.eye.pack;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.helpers.IntervalAdminHelper;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.helpers.MergeAdminHelper;
import zalmerio.eye.admin.helpers.SshAdminHelper;
import zalmerio.eye.admin.helpers.XMLLogAdminHelper;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.data.transform.Transformer;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.Account;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.LbmUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class LogPackingUnit extends PackingUnit {
	/**
	 * Log being packed; unpackFromData replaces it with the log loaded from the pack, and again
	 * with a local copy on import.
	 */
	protected LogBrowsingManager lbm = null;
	/**
	 * Created only by scanEntityForPackInfo when data is packed; getCurrentStatus reads its
	 * progress.
	 */
	protected Transformer tran = null;
	/**
	 * Prefix of per-name-expression data folders; on unpack any data subfolder whose lowercased
	 * name starts with "location" marks a pack laid out this way.
	 */
	public static final String LOCATION_DIR = "Location_";
	
	
	public void setLogBrowsingManager (LogBrowsingManager _lbm) {
		this.lbm = _lbm;
	}
	public LogBrowsingManager getLogBrowsingManager() {
		return this.lbm ;
	}
	
	public void scanEntityForPackInfo() {
		
		File conf  = null ;
		try {
			status.setCurrentStatus("packing log " + lbm.getName());
			
			// With no configuration file registered for the id, the method returns before
			// confEntry and metaInfo are set.
			String f = SiteManagment.getInstance().getLogBrowserManagerFile(lbm.getId());
			if (f == null)
				return ;
			conf = new File(f) ;
		} catch (Exception e) {
			log.error("Failed to get log", e);
			return ;
		}
		this.confEntry =  new PackInfo();
		this.confEntry.file = conf ;
		this.confEntry.name = "logs/" + this.lbm.getId() + "/conf/" + conf.getName() ;
		this.confEntry.path = "logs/" + this.lbm.getId()  ;
		
		this.metaInfo=  new MetaInfo();
		this.metaInfo.name = "logs/" + this.lbm.getId() + "/conf/" + "metaInfo";
		this.metaInfo.header  = "Meta for " + this.lbm.getId();
		this.metaInfo.prop = new Properties();
		// unpackFromData reads the "conf" property to locate the configuration file beside
		// metaInfo.
		this.metaInfo.prop.setProperty("type", this.getType());
		this.metaInfo.prop.setProperty("conf", conf.getName());
		if (!this.isOnlyConfiguration()) {
			tran = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_FILE);
			tran.setLogBrowsingManager(this.getLogBrowsingManager());
			tran.setStatus(this.getStatus());
			tran.transformAllDataFile();
			File[] fl =tran.getTransformedDataAsFiles() ;
			
			List nexprList = null;
			// The root path only affects info.path; entry names always start at logs/<id>/.
			String root = this.getRootPath() == null  ? "" : this.getRootPath() ;
			String path = root + "/" + lbm.getId() + "/data";
			
			PackInfo info = null ;
			String type = this.lbm.getType() ;
			// Without online packing every transformed file goes flat under data/, and nexprList
			// stays null, so the location grouping below does nothing.
			if (!this.isPackOnlineData()) {
				for (int i =0 ; i<fl.length ; i++) {
					info = new PackInfo() ;
					info.file = fl[i] ;
					info.name = "logs/" + this.lbm.getId() + "/data/" + fl[i].getName();
					info.path = "logs/" + path;
					this.packsList.add(info);
				}
			} else if (type.equals("xmlLog") || type.equals("FtpXmlLog") || type.equals("HttpXmlLog")){
				nexprList = XMLLogAdminHelper.getLogNexprList(this.getLogBrowsingManager());
			} else {
				nexprList = LogAdminHelper.getLogNerxprList(this.getLogBrowsingManager());
			}
			
			// Array keeps list order so Location_<i> matches the i-th name expression, while the
			// map holds the matched files.
			NameExpression[] nexprIndxArr = nexprList != null ? new NameExpression[nexprList.size()] : null;
			HashMap dirsMap = new HashMap();
			for (int j =0 ; nexprList != null && j<nexprList.size() ; j++) {
				dirsMap.put(nexprList.get(j), new LinkedList());
				nexprIndxArr[j] = (NameExpression)nexprList.get(j);
			}
						
			for (int i =0 ; fl != null && i<fl.length ; i++) {
				insertFileToMapByNameExpr (dirsMap, fl[i]) ;
			}
			// Example: getFilesFromLast of 3600000 gives a cutoff one hour before now, and older
			// files are skipped at the check below; -1 gives 0 and, like 0, no filtering since the
			// check needs a positive value.
			long strtFilesTime = this.getFilesFromLast() == -1 ? 0 : System.currentTimeMillis() - this.getFilesFromLast();
			for (int i = 0 ; nexprIndxArr != null && i<nexprIndxArr.length ; i++) {
				String locationDir = LOCATION_DIR + String.valueOf(i) ;
				NameExpression key = nexprIndxArr[i] ;
				List files = (List)dirsMap.get(key) ;
				
				
				for (int j = 0 ; files != null && j<files.size() ; j++) {
					if (this.getFilesFromLast() > 0 && strtFilesTime > ((File)files.get(j)).lastModified())
						continue ;
					info = new PackInfo() ;
					info.file = (File)files.get(j);
					info.name = "logs/" + this.lbm.getId() + "/data/" + locationDir + "/" + ((File)files.get(j)).getName();
					info.path = "logs/" + path;
					this.packsList.add(info);
				}
				
			}
		} 
	}
	
	
	/**
	 * Unpacks with fresh, empty id mappings.
	 */
	public void unpackFromData (String directory) throws Exception {
		this.unpackFromData(directory, new PackingUnitIdsMaps()) ;
	}
	/**
	 * Expects directory/conf/metaInfo; if it is missing and the directory holds exactly one entry,
	 * that entry is tried as the pack root, covering packs wrapped in a single top folder.
	 */
	public void unpackFromData (String directory, PackingUnitIdsMaps idsMapping) throws Exception {
		File dirConf = new File(directory +"/conf/") ;
		File dataDir = new File (directory+"/data/");
		File metafile = new File(dirConf, "metaInfo");  
		if  (!metafile.exists()) {
			File f = new File(directory);
			if (f.exists()) {
				File[] files = f.listFiles();
				if (files != null && files.length == 1) {
					directory = files[0].getAbsolutePath();
					dirConf = new File(directory +"/conf/") ;
					dataDir = new File (directory+"/data/");
					metafile = new File(dirConf, "metaInfo");
				}
			}
			
			if  (!metafile.exists()) {
				throw new Exception("Invalid file. ZalmeRio did not find configuration entries in the file.") ;
			}
		}
		
		FileInputStream fin = new FileInputStream(metafile);
		Properties prop = new Properties();
		prop.load(fin);
		fin.close();
		String configFile = prop.getProperty("conf");
		File confFile = new File(dirConf, configFile) ;
		// Rejects a conf name from metaInfo that resolves outside conf, such as one with "../" in
		// it.
		if (!isInsideDirectory(dirConf, confFile)) {
			throw new Exception("Invalid file. ZalmeRio did not find configuration entries in the file.") ;
		}
		
		SiteManagment mgmt = SiteManagment.getInstance();
		LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmFromFileRequest();
		lbm = mgmt.getLogBrowserFromFile(confFile, lbmRequest);
		ArrayList logDirectoryList = new ArrayList();
		
		if(this.getProperties() != null) {
				String locationFromProp = this.getProperties().getProperty("log_"+ lbm.getId());
				if (locationFromProp != null && locationFromProp.length() > 0) {
					logDirectoryList.add(0, locationFromProp);
				} else {
		  			String numOfLocationsFromProp = "";
		  			for (int j =0 ; j<10 ; j++) {
		  				numOfLocationsFromProp = this.getProperties().getProperty("log_"+ lbm.getId() + "_" + j);
		  				if (numOfLocationsFromProp != null && numOfLocationsFromProp.length() > 0){
		  				String[] propArr = numOfLocationsFromProp.split("\\*");
		  				if (propArr != null && propArr[0] != null && propArr[1] != null)
		  					logDirectoryList.add(propArr[1]);
		  				}
		  			}
		  		}
		}
	// When properties give no location, directories come from the global key/value substitution of
	// the log's own directories.
	if (logDirectoryList == null || logDirectoryList.size() == 0){
		logDirectoryList = new ArrayList();
		logDirectoryList = getGlobalLogDirectoryList(lbm);
	}
	
	if (logDirectoryList != null && logDirectoryList.size() > 0){
		
		for(int i = 0; i < logDirectoryList.size(); i++) {
			String dir = (String)logDirectoryList.get(i);
			dir = StringUtil.replaceIpAddressInPath(dir);
			logDirectoryList.set(i, dir);
		}
	}
		
		// Builds a new identity for the log unless the existing configuration image is being
		// overridden without a forced child.
		if (!this.isOverrideConfImage() || this.isForceCreateChild()) {
			SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
			
			builder.setName(lbm.getName()) ;
			LogBrowsingManager origLbm = null;

			try {
				// On import (not for merged logs) a local copy pointing at the unpacked data
				// folder replaces the loaded log and the loaded one is disposed; any failure is
				// printed and the loaded log is kept.
				if(this.isImport() && !(lbm instanceof MergedLogBrowserManager)) {
					LbmUtil.LbmUtilRequest request = new LbmUtil.LbmUtilRequest(dataDir.getAbsolutePath(), null,null);
					request.setGenerateLogData(true);
					builder = LbmUtil.createLocalLbm(lbm, request);
					builder.updateBuilder();
					origLbm = lbm;
					lbm = builder.getLogBrowserManager();
					LbmUtil.updateWithOrigLbm(lbm, origLbm);
					origLbm.dispose();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
            lbm.setImported(isImport());


			String type = lbm.getType();
			// The old to new id pair is recorded so merged logs (below) and callers can translate
			// references.
			String newId = builder.generateID();
			if(idsMapping.getLogIdsMapping() != null) {
				idsMapping.getLogIdsMapping().put(lbm.getId(), newId);
			}
			lbm.setID(newId);
			LogCollectionPolicy defaultPolicy = LogCollectionSystemManager.getInstance().getDefaultLogCollectionPolicy();
			lbm.setLogCollectionPolicyId(defaultPolicy.getId());

			if(this.isImport() && !this.isOnlyConfiguration()) {
				boolean isDataStoreLog = true;
				File[] locationDirs = dataDir.listFiles(new FileFilter() {
					public boolean accept(File pathname) {
						return pathname.getName().toLowerCase().startsWith("location") && pathname.isDirectory();
					}
				});
				// Data without location folders is treated as data-store content and moved into
				// the store directory for the new id and default policy; failing to create that
				// directory returns before account remapping and conf deletion.
				isDataStoreLog = locationDirs == null || locationDirs.length == 0;
				if(isDataStoreLog) {
					String logDataPath = ZalmerioDataStoreManager.getInstance().getZalmerioLogDataDirectory(newId, defaultPolicy.getId());
					if(logDataPath != null && logDataPath.length() > 0) {
						File logDataDirectory = new File(logDataPath);
						if(!logDataDirectory.exists()) {
							if(!logDataDirectory.mkdirs()) {
								log.error("Failed to create data directory for log " + lbm.getName() + " (" + lbm.getId() + ")");
								return;
							}
						}
						FileUtil.moveDir(dataDir, logDataDirectory);
					}
				}
				else {
					if (type != null && type.length() > 0) {					
						if (type.equals("SIMPLE_LOG_TYPE")) {
							// For location layouts the log's directories are set to the unpacked
							// subfolders, replacing any property-derived list.
							logDirectoryList = getLogDataDirsList(dataDir.getAbsolutePath());							
							LogAdminHelper.setLogDirectoryList(lbm, logDirectoryList);
						} else if (type.equals("xmlLog")) {
							logDirectoryList = getLogDataDirsList(dataDir.getAbsolutePath());
							XMLLogAdminHelper.setLogDirectoryList(lbm, logDirectoryList);
						} else if (type.equals("SSH_LOG_TYPE")) {
							if (logDirectoryList != null && logDirectoryList.size() > 0){
							if(lbm.getDefaultLinearDataBuilder().getLinearDataSource() instanceof IntervalDataSource)
								IntervalAdminHelper.setSourceDirLocationList(lbm, logDirectoryList);
							else 
								LogAdminHelper.setLogDirectoryList(lbm, logDirectoryList);
							}
						}
					}
				}
			}
			lbm.setRootDirectory(null);
		}
		// Applies whichever location list is current to the log according to its type; types other
		// than the three shown are left untouched.
		if (logDirectoryList != null && logDirectoryList.size() > 0) {
			String type = lbm.getType();
			if (type != null && type.length() > 0) {
				if (type.equals("SIMPLE_LOG_TYPE")) {
					LogAdminHelper.setLogDirectoryList(lbm, logDirectoryList);
				} else if (type.equals("xmlLog")) {
					XMLLogAdminHelper.setLogDirectoryList(lbm, logDirectoryList);
				} else if (type.equals("SSH_LOG_TYPE")) {
					if(lbm.getDefaultLinearDataBuilder().getLinearDataSource() instanceof IntervalDataSource)
						IntervalAdminHelper.setSourceDirLocationList(lbm, logDirectoryList);
					else 
						LogAdminHelper.setLogDirectoryList(lbm, logDirectoryList);
				}
			}
		}

		// Account ids found in the mapping are replaced; ids not in it stay as they are.
		HashMap accountIdsMap = idsMapping.getAccountsIdsMapping();
		Account sshAccount = SshAdminHelper.getAccount(lbm);
		if(sshAccount != null) {
			String newId = (String)accountIdsMap.get(sshAccount.getId());
			if(newId != null) {
				sshAccount.setId(newId);
			}
		}
		Account pumperAccount = IntervalAdminHelper.getAccount(lbm);
		if(pumperAccount != null) {
			String newId = (String)accountIdsMap.get(pumperAccount.getId());
			if(newId != null) {
				pumperAccount.setId(newId);
			}
		}
		Account authAcc = LogAdminHelper.getAuthenticationAccount(lbm);
		if(authAcc != null) {
			String newId = (String)accountIdsMap.get(authAcc.getId());
			if(newId != null) {
				authAcc.setId(newId);
			}
		}
		if(lbm != null && lbm instanceof MergedLogBrowserManager) {
			MergeAdminHelper.updateLogIds((MergedLogBrowserManager)lbm, idsMapping.getLogIdsMapping());
		}

		// File.delete removes a directory only when empty, so conf stays if it holds anything
		// besides these two files.
		metafile.delete();
		confFile.delete();
		dirConf.delete();
	}
	
	/**
	 * Compares canonical paths with a trailing separator so a sibling like /x/conf2 is not taken
	 * as inside /x/conf.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}
	
	/**
	 * For each name expression the first global_log_key_<n> (n from 1 to 999) contained in its
	 * directory is replaced by global_log_value_<n>, e.g. "/old/logs" with key "/old" and value
	 * "/new" gives "/new/logs"; expressions with no match add nothing.
	 */
	protected ArrayList getGlobalLogDirectoryList(LogBrowsingManager lbm) {
		if (lbm == null)
			return null ;
		Properties prop = this.getProperties();
		if (prop == null)
			return null;
		ArrayList dirList = new ArrayList();
		ArrayList nexprList = new ArrayList();
		String type = lbm.getType();
		
		
			if (type.equals("SIMPLE_LOG_TYPE")) {
				nexprList = LogAdminHelper.getLogNerxprList(lbm);
			} else if (type.equals("xmlLog")) {
				nexprList = XMLLogAdminHelper.getLogNexprList(lbm);
			} else if (type.equals("SSH_LOG_TYPE")) {
				if(lbm.getDefaultLinearDataBuilder().getLinearDataSource() instanceof IntervalDataSource)
					nexprList = IntervalAdminHelper.getNexprList(lbm);
				else 
					nexprList = LogAdminHelper.getLogNerxprList(lbm);
			}
			for (int j = 0; (nexprList != null && j < nexprList.size()); j++) {
				boolean find = false;
				for (int count = 1; (count < 1000 && !find && prop != null && !prop.isEmpty()); count++) {
					String dir = ((NameExpression) nexprList.get(j)).getDirectory();
					String key = prop.getProperty("global_log_key_" + (count));
					if (key != null && key.length() > 0 && dir.indexOf(key) >= 0) {
						String newDir = prop.getProperty("global_log_value_" + (count));
						dir = ZalmerioUtil.replaceAll(dir, key, newDir);
						find = true;
						dirList.add(dir);
					} 
				}
			}
		return dirList;
	}

	/**
	 * Applies every matching global key in turn, stopping at the first absent or empty key, and
	 * returns the substituted directory only if some key matched, otherwise null.
	 */
	protected String getGlobalLogDirectory(LogBrowsingManager lbm) {
		if (lbm == null)
			return null ;
		Properties prop = this.getProperties();
		if (prop == null)
			return null;
		String dir = null;
		String type = lbm.getType();
		
		if(type.equals("SIMPLE_LOG_TYPE")) {
			dir = LogAdminHelper.getLogDirectory(lbm);
		}
		else if(type.equals("xmlLog")) {
			dir = XMLLogAdminHelper.getLogDirectory(lbm);
		}else if(type.equals("SSH_LOG_TYPE")) {
			if(lbm.getDefaultLinearDataBuilder().getLinearDataSource() instanceof IntervalDataSource)
				dir = IntervalAdminHelper.getSourceDirLocation(lbm);
			else 
				dir = LogAdminHelper.getLogDirectory(lbm);
		}
		if (dir != null) {
			boolean find = false ;
			for (int count = 1 ; count< 1000 ; count ++) {
				String key = prop.getProperty("global_log_key_" + (count));
				if (key == null || key.length() <= 0) {
					return find ? dir : null   ;
				}
				if (dir.indexOf(key) >= 0) {
					String newDir = prop.getProperty("global_log_value_" + (count)) ;
					dir = ZalmerioUtil.replaceAll(dir, key, newDir);
					find = true ;
				}
			}
		}
		return null ;
	}
	@Override
	public String getCurrentStatus() {
		if (tran != null){
			return tran.getCurrentStatus();
		}
		return null;
	}
	
	/**
	 * Returns the immediate subdirectories of path, or path itself when it has none, or an empty
	 * list when path does not exist.
	 */
	protected ArrayList getLogDataDirsList(String path) {
		
		ArrayList dirsList = new ArrayList();
		File root = new File(path);
		if(root != null && root.exists()) {
			File[] filesArr = root.listFiles();
			for(int i = 0; (filesArr != null && i < filesArr.length); i++) {
				if	(filesArr[i] != null && filesArr[i].isDirectory())
					dirsList.add(filesArr[i].getPath());	 
			}
			if(dirsList.size() == 0)
				dirsList.add(root.getPath());
			return dirsList;
		}
		return dirsList;
	}
	
	/**
	 * Places the file with the first name expression, in map key order, that accepts both its name
	 * and its directory.
	 */
	protected void insertFileToMapByNameExpr (HashMap dirsMap , File f) {
		if (f == null || dirsMap == null || dirsMap.isEmpty())
			return ;
		for (Iterator it = dirsMap.keySet().iterator() ; it.hasNext() ; ) {
			NameExpression nexpr = (NameExpression)it.next() ;
			if (nexpr != null && nexpr.accept(f)) {
				boolean acceptDir = false ;
				if (nexpr.isDirPatten()) {
					acceptDir = nexpr.acceptDirForDepth(f.getPath());
				} else {
					// Parent path is normalised to forward slashes with a trailing slash, e.g.
					// C:\logs\app becomes C:/logs/app/, then compared with the expression's root
					// as given and, failing that, its absolute form.
					String dirName = f.getParent().replaceAll("\\\\", "/");
					dirName = dirName.endsWith("/") ? dirName : dirName + "/" ;
					acceptDir = dirName.equals(nexpr.getRootPath().replaceAll("\\\\", "/"));
					if (!acceptDir){
						File nexprFullDir = new File(nexpr.getRootPath());
						if (nexprFullDir != null) {
						String nexprFullDirStr = nexprFullDir.getAbsolutePath().replaceAll("\\\\", "/") ;
						nexprFullDirStr = nexprFullDirStr.endsWith("/") ? nexprFullDirStr : nexprFullDirStr + "/";
						acceptDir = dirName.equals(nexprFullDirStr);
						}
					}
				}
					if (acceptDir) {
						List l = (List)dirsMap.get(nexpr);
						if (l == null) {
							l = new LinkedList();
						} 
						l.add(f);
						break ;
					}
				}
			}
		}
}
