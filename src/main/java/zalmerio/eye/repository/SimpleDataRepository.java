/*
 * Implements a repository backed by a directory of XML files, one per stored log browsing manager,
 * each named by its repository id plus ".xml". Lookups by id load the file through SiteManagment,
 * and getAllInfos parses every XML file in the directory into RepositoryInfo objects whose data is
 * the loaded manager. updateLbmFromRepository ties these together: it finds repository managers
 * matching the given manager's repository id, or failing that every saved manager. It then either
 * rebuilds the manager with the repository's record pattern or copies filters into it, and finally
 * copies the statistics and data-source sort settings. All file access goes through the dir field,
 * which is set by a constructor, setDir or setConfiguration.
 */
package zalmerio.eye.repository;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.SshSimpleBuilder;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.admin.wizards.common.WizardUtil;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.util.FilterHelper;
import zalmerio.eye.util.XMLUtil;

/**
 * Works with a directory of xml files as repository. 
 *
 */
public class SimpleDataRepository extends DataRepository{
	/**
	 * Holds the expanded directory path. When it is null, saving does nothing, getAllInfos returns
	 * an empty array and id lookups resolve file names against the working directory.
	 */
	protected String dir;
	HashMap repCache = new HashMap();	
	
	public final static String DIR_ATT = "dir";
	protected static Logger log = Logger.getLogger(SimpleDataRepository.class);
	
	public SimpleDataRepository() {
		
	}
	
	public SimpleDataRepository(String dir) {
		this.dir = dir;
	}
	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// The stored value is passed through replaceWizardsURL with the parent of the wizards
		// directory, paired with the unreplaceWizardsURL call in getConfiguration.
		dir = XMLUtil.getAttribute(elem, DIR_ATT, null);
		dir = WizardUtil.replaceWizardsURL(getWizardsPath(), dir);
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if(elem != null) {
			// Only the saved attribute holds the unexpanded form; dir itself keeps the expanded
			// path.
			String portableDir = dir != null ? WizardUtil.unreplaceWizardsURL(getWizardsPath(), dir) : null;
			// A null dir is saved as an empty attribute. saveRepositoryLogBrowsingManager treats
			// an empty dir like a null one and does nothing.
			elem.setAttribute(DIR_ATT, portableDir != null ? portableDir : "");
		}
		return elem;
	}
	
	/**
	 * Cuts WIZARD_DIR_PATH at its last "wizards" occurrence, so "/opt/app/wizards/" becomes
	 * "/opt/app/". A path that lacks that word is used whole.
	 */
	private String getWizardsPath() {
		String wizardsPath = WizardManager.WIZARD_DIR_PATH;
		int index = wizardsPath.lastIndexOf("wizards");
		if(index > -1) wizardsPath = wizardsPath.substring(0, index);
		return wizardsPath;
	}
	
	@Override
	public Object getObject(RepositoryQuery repQuery) {
		// Only a query whose info has type "Log" returns anything, namely the manager loaded for
		// that info's id. Every other case returns null.
		if(repQuery == null) return null;
		RepositoryInfo repInfo = repQuery.getRepInfo();
		if(repInfo == null) return null;
		
		String type = repInfo.getXplgObjectType();
		String id = repInfo.getId();
		
		if(type == null) return null;
		
		if(type.equals("Log")) {
			return getRepositoryLogBrowsingManagerById(id);
		}
		return null;
	}
	
	/**
	 * @param id - may contain several wizard ids separated by ','
	 * @return
	 */
	public List getRepositoryLogBrowsingManagersById(String id) { 
		// Only a null id returns null. Otherwise each comma-separated part is looked up
		// separately, so "a,b" reads a.xml and b.xml. Parts with no file are skipped, and each
		// manager found gets its own part as ID so callers can match it. The result is an empty
		// list when nothing is found.
		if(id == null) return null;
		String[] ids = id.split(",");
		
		List result = new LinkedList();
		LogBrowsingManager lbm = null;
		for(int i = 0; i < ids.length; i++) {
			lbm = getRepositoryLogBrowsingManagerById(ids[i]);
			if(lbm != null) {
				lbm.setID(ids[i]);
				result.add(lbm);
			}
		}
		return result;
	}
	
	@Override
	public Object getRepositoryObjectByTypeAndId(String type, String id) {
		if(type != null && type.equals("Log")) {
			return getRepositoryLogBrowsingManagerById(id);
		}
		return null;
	}
	
	public LogBrowsingManager getRepositoryLogBrowsingManagerById(String id) {		
		// The file is id plus ".xml" inside dir, matching the name
		// saveRepositoryLogBrowsingManager writes. With a null dir the parent File is null, so the
		// name resolves against the working directory.
		File logFile = new File(dir != null ? new File(dir) : null, id + ".xml");
		if(logFile.exists()) {
			try {
				// Loading uses the online load request from LogsManager. Any failure is logged and
				// returned as null, the same result as a missing file.
				LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
				
				return SiteManagment.getInstance().
					getLogBrowserFromFile(logFile, lbmRequest);
			} catch (Exception e) {
				log.error("Failed to load log browsing manager for id: " + id);
				return null;
			}
		} else {
			return null;
		}		
	}
	
	/**
	 * The repository info from log browsing manager will be assigned to saved instance of LBM.
	 * @param lbm
	 */
	public void saveRepositoryLogBrowsingManager(LogBrowsingManager lbm) {
		// Saving needs a non-null manager with repository info, a non-empty dir and a non-empty
		// repository id. Otherwise the call returns without doing anything.
		if(lbm == null || lbm.getRepositoryInfo() == null
				|| dir == null
				|| dir.length() == 0) return;
		String repInfoId = lbm.getRepositoryInfo().getId();
		if(repInfoId == null || repInfoId.length() == 0) return;
		
		File fDir = new File(dir);
		// mkdirs also creates missing parent directories. The file is named after the repository
		// id so that getRepositoryLogBrowsingManagerById can find it.
		if(!fDir.exists()) fDir.mkdirs();
		String lbmFile = fDir.getAbsolutePath() + "/"
			+ repInfoId + ".xml";
		
		try {
			// Failures are logged rather than thrown, so callers cannot tell whether the file was
			// written.
			SiteManagment.getAdminInstance().saveLogBrowser(lbm, lbmFile);
		} catch (Exception e) {
			log.error("Failed to save log browsing manager " + lbm.getName(), e);
		}		
	}
	
	@Override
	public LogBrowsingManager updateLbmFromRepository(LogBrowsingManager lbm, boolean overridePattern) {
		if(lbm == null) return lbm;
		
		// The wrapper holds either the managers for lbm's own repository ids or, when none are
		// found, every saved manager together with a merged info.
		LbmRepositoryInfoWrapper wrapper = getRepositoryLogBrowsingManager(lbm);
		if(wrapper == null) return lbm;
		LogBrowsingManager repLbm = null;
		
		List repLbms = wrapper.lbms;
		if(repLbms == null || repLbms.isEmpty()) return lbm;
		
		RepositoryInfo repInfo = lbm.getRepositoryInfo();
		String repLbmId = repInfo != null ? repInfo.getId() : null;
		if(repLbmId != null && repLbmId.length() > 0) {
			// Only the first id of a comma list is matched, so "a,b" looks for a manager whose ID
			// is "a". Those IDs were assigned by getRepositoryLogBrowsingManagersById or by the
			// fallback scan.
			if(repLbmId.indexOf(",") != -1) repLbmId = repLbmId.substring(0, repLbmId.indexOf(","));
			
			for(int i = 0; i < repLbms.size(); i++) {
				repLbm = (LogBrowsingManager)repLbms.get(i);
				// Only simple, SSH and event viewer repository managers qualify. The first match
				// wins, and the method returns after updating lbm.
				if(repLbm.getId().equals(repLbmId) &&
						(repLbm.getType().equals("SIMPLE_LOG_TYPE") 
								|| repLbm.getType().equals("SSH_LOG_TYPE")
								|| repLbm.getType().equals("EVENT_VIEWER_TYPE")
								)
						){
					if(overridePattern) {
						SimpleLogBrowserBuilder builder = null;
						// The builder follows lbm's own type. An event viewer lbm gets no builder,
						// so overriding leaves its pattern and filters as they are.
						if(lbm.getType().equals("SIMPLE_LOG_TYPE"))
							builder = new SimpleLogBrowserBuilder();
						else if(lbm.getType().equals("SSH_LOG_TYPE"))
							builder = new SshSimpleBuilder();
						
						if(builder != null) {
							// The order matters. The builder first reads lbm's current settings
							// and then takes the repository pattern. Only after the old manager is
							// cleared and disposed does updateBuilder produce the replacement that
							// lbm then refers to.
							builder.setLogBrowserManager(lbm);
							builder.updateFromLogBrowserManager();
							builder.setRecordPattern(LogAdminHelper.getZalmerioPattern(repLbm));
							try {
								builder.clearLbm();
								lbm.dispose();
								builder.updateBuilder();
								lbm = builder.getLogBrowserManager();
								
								// The rebuilt manager takes the repository's mask, customization
								// and merge columns. The filter manager is cloned so that later
								// filter edits do not change the repository's copy.
								lbm.setRecordMask(repLbm.getRecordMask());
								lbm.setCustomizationManager(repLbm.getCustomizationManager());
								FilterManager fm = (FilterManager)repLbm.getFilterManager().clone();
								lbm.setFilterManager(fm);
								LogAdminHelper.getLogRecordBuilder(lbm).setMergeColumns(LogAdminHelper.getMergeIndexing(repLbm));
							} catch (Exception e) {
								log.error("failed to update builder", e);
							}
						}
					} else {
						// Without overriding, only the matched manager's filters are mapped in.
						// allowEmptyColumnIndex is true here but false in the fallback below.
						List singleLbms = new LinkedList();
						singleLbms.add(repLbm);
						updateFilters(lbm, singleLbms, true);
					}
					
					// Statistics and data-source sorting are copied in both branches.
					lbm.setComputeStatistics(repLbm.isComputeStatistics());
					
					updateDataSource(lbm, repLbm);
					
					return lbm;
				}
			}
		}
		//log browsing manager with specified id not found
		RepositoryInfo repInfo1 = wrapper.repInfo;
		// A manager with no repository id is linked to a clone of the merged info, with saveData
		// off so that saving lbm does not embed the repository manager held as data. Managers that
		// already have an id keep their own info.
		if(lbm.getRepositoryInfo() == null || lbm.getRepositoryInfo().getId() == null) {
			//just link to repository info without data
			if(repInfo1 != null) {
				try {
					repInfo1 = (RepositoryInfo)repInfo1.clone();
					repInfo1.setSaveData(false);
					lbm.setRepositoryInfo(repInfo1);
				}catch (Exception e) {
					log.error("Failed to close repository info", e);
				}
			}			
		}
		// Both a failed match and a missing id end here, and filters from every manager in the
		// wrapper are appended.
		updateFilters(lbm, repLbms, false);
		
		return lbm;
	}
	
	/**
	 * Each filter collection of each repository manager is rebuilt by FilterHelper against both
	 * the repository record mask and lbm's mask. Null results are dropped and the rest are
	 * appended to lbm's filter manager, so calling this twice adds the collections twice.
	 */
	protected void updateFilters(LogBrowsingManager lbm, List repLbms, boolean allowEmptyColumnIndex) {
		if(lbm == null || repLbms == null || repLbms.size() == 0) return;
		
		RecordMask mask = lbm.getRecordMask();
		
		LogBrowsingManager repLbm = null;
		RecordMask repMask = null;
		FilterManager repFilterMgr = null;
		List fcs = null;
		FilterCollection repFc = null;
		FilterManager filterMgr = lbm.getFilterManager();
		FilterCollection fc = null;
				
		for(int i = 0; i < repLbms.size(); i++) {
			repLbm = (LogBrowsingManager)repLbms.get(i);
			repMask = repLbm.getRecordMask();
			repFilterMgr = repLbm.getFilterManager();
			
			fcs = repFilterMgr.getFilterCollections();
			
			for(int j = 0; j < fcs.size(); j++) {
				repFc = (FilterCollection)fcs.get(j);
				fc = FilterHelper.createFilterCollection(repFc, repMask, mask, allowEmptyColumnIndex);
				if(fc != null) filterMgr.addFilterCollection(fc);
			}
		}
	}
	
	/**
	 * Pairs the repository managers found by a lookup with the repository info that describes
	 * them. getRepositoryLogBrowsingManager fills lbms and repInfo.
	 */
	class LbmRepositoryInfoWrapper {
		LogBrowsingManager lbm;
		RepositoryInfo repInfo;
		List lbms;
		
		LbmRepositoryInfoWrapper(LogBrowsingManager lbm, RepositoryInfo repInfo) {
			this.lbm = lbm;
			this.repInfo = repInfo;
		}
		LbmRepositoryInfoWrapper(List lbms, RepositoryInfo repInfo) {
			this.lbms = lbms;
			this.repInfo = repInfo;
		}
	}
	
	public LbmRepositoryInfoWrapper getRepositoryLogBrowsingManager(LogBrowsingManager lbm) {		
		if(lbm == null) return null;
		
		LbmRepositoryInfoWrapper result = null;
		LogBrowsingManager repLbm = null;
		List repLbms = null;
		
		RepositoryInfo repInfo = lbm.getRepositoryInfo();
		
		// First tries lbm's own repository id, which may list several ids. In that case the
		// wrapper keeps lbm's own info.
		if(repInfo != null && repInfo.getId() != null && repInfo.getId().length() > 0) {
			repLbms = getRepositoryLogBrowsingManagersById(repInfo.getId());
			if(repLbms != null && !repLbms.isEmpty())
				result = new LbmRepositoryInfoWrapper(repLbms, repInfo);			
		}
		
		//lets search for any log browsing manager saved in repository
		RepositoryInfo repInfoMerged = null;
		
		// As a fallback, collects every saved manager and gives each its file's repository id as
		// ID. It builds one merged info from a clone of the first, and the id grows by comma
		// joins, so files a and b give "a,b". If the first info has no id, the merged id is not
		// extended.
		if(result == null) {
			repLbms = new LinkedList();
			RepositoryInfo[] infos = getAllInfos();
			if(infos != null) {
				for(int i = 0; i < infos.length; i++) {
					Object data = infos[i].getData();						
					if(data instanceof LogBrowsingManager) {
						repLbm = (LogBrowsingManager)data;
						if(repLbm != null) {
							//assign id to repositoryLog Browsing manager
							repLbm.setID(infos[i].getId());
							repLbms.add(repLbm);
							if(repInfoMerged == null) {
								try {
									repInfoMerged = (RepositoryInfo)infos[i].clone();
								} catch (Exception e) {
									//ignore
								}
							} else if(repInfoMerged.getId() != null && repInfoMerged.getId().length() > 0) {
								repInfoMerged.setId(repInfoMerged.getId() + ","
										+ repLbm.getId());
							}
						}
					}
				}
				result = new LbmRepositoryInfoWrapper(repLbms, repInfoMerged);
			}
		}
		return result;
	}
	
	/**
	 * @return this version return information for saved log browsing managers
	 */
	@Override
	public RepositoryInfo[] getAllInfos() {
		//Scan log browsing manager  files in configured directory
		List list = new LinkedList();
		if(dir != null) {
			File directory = new File(dir);
			File[] files = directory.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".xml");					
				}				
			});
			// listFiles returns null when dir is not a readable directory, which gives an empty
			// array. Files that fail to parse are skipped.
			if(files != null) {
				for(int i = 0; i < files.length; i++) {
					// Each file's root element is read as a RepositoryInfo, so a "Log" entry also
					// loads its manager as data. The fallback scan in
					// getRepositoryLogBrowsingManager depends on that.
					Document doc = XMLUtil.parseXML(files[i].getAbsolutePath());
					if(doc != null) {
						Element elem = doc.getDocumentElement();
						RepositoryInfo info = new RepositoryInfo();
						info.setConfiguration(elem);
						list.add(info);
					}
				}
			}
		}		
		return (RepositoryInfo[])list.toArray(new RepositoryInfo[list.size()]);		
	}

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}
	
	/**
	 * Only the sort-by-last-update flag is copied, and only when both managers read from
	 * multi-file sources. Other source types are left untouched.
	 */
	protected void updateDataSource(LogBrowsingManager lbm, LogBrowsingManager repLbm) {
		LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource();
		LinearDataSource repLds = repLbm.getLinearDataBuilder().getLinearDataSource();
		if(lds instanceof MultiFilesDataSource && repLds instanceof MultiFilesDataSource)
			((MultiFilesDataSource)lds).setSortByLastUpdate(
					((MultiFilesDataSource)repLds).isSortByLastUpdate());
	}
}
