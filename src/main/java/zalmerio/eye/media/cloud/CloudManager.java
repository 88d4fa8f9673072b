/*
 * Keeps two pieces of cloud state and their files in step: a map of cloud account infos, grouped
 * by account type and read from and written to an XML file, and a Properties table that maps cloud
 * instances to IP addresses. getInstance hands out one shared instance and rebuilds it whenever
 * either file's watcher reports a change. Adding or removing an account updates the info map,
 * resets that account's scheduled operations and rewrites the XML. Instance queries merge fresh
 * IPs into the table, refreshing telnet pools for instances whose IP changed. In cluster mode,
 * file access is guarded by a lock file, retried every 100 ms for up to 5 seconds.
 */
package zalmerio.eye.media.cloud;

import com.zalmerio.cloud.amazon.driver.AmazonCloudExpoClient;
import com.zalmerio.cloud.common.CloudInstance;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AccountAdministrationRequest;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.AddressFilter;
import zalmerio.eye.media.aws.AWSAccount;
import zalmerio.eye.media.dfs.hdfs.HDFSAccount;
import zalmerio.eye.media.gae.GAEAccount;
import zalmerio.eye.media.telsh.TelShMediaPoolManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.grid.models.cloud.CloudAccountInfosComparator;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioFileLock;
import zalmerio.eye.util.hosts.HostsManager;

/**
 * This class is responsible for managing all aspects related to the cloud.
 * The main responsibilities of this class are:
 *  - Keep track of all cloud accounts
 *  - Perform all cloud related operations including interrogating the cloud, create schedulers
 *    to check and collect information for every cloud account.
 *
 */
public class CloudManager {

	public static final String TYPE_GAE = "gae"; 
	public static final String DISPLAY_NAME_GAE = "Google App Engine";
	public static final String SHORT_DISPLAY_NAME_GAE = "Google App Engine";
	public static final String TOP_MODULE_NAME_GAE = "Google App Engine"; 
	public static final String TOP_APPLICATION_NAME_GAE = "Google App Engine"; 
	/**
	 * Not read anywhere in this class.
	 */
	public static final String GAE_ID_SEPARATOR = "_xplSep_";
	/**
	 * Used twice in onAddGAEAccount: as the id of the policy to look up, and as the id of the
	 * template to fall back on when that policy does not exist yet.
	 */
	public static final String GAE_DEFAULT_LOG_COLLECTION_POLICY_ID = "gaeLogCollectionPolicy";


	/** Amazon AWS related constants */
	public static final String TYPE_AWS = "aws"; 
	public static final String DISPLAY_NAME_AWS = "Amazon Web Services";
	public static final String SHORT_DISPLAY_NAME_AWS = "Amazon WS";


	/**
	 * HDFS accounts get info entries like the other types, but their add and remove hooks do
	 * nothing.
	 */
	public static final String TYPE_HDFS = "hdfs"; 
	public static final String DISPLAY_NAME_HDFS = "Hadoop";
	public static final String SHORT_DISPLAY_NAME_HDFS = "Hadoop";


	private final static Logger log = Logger.getLogger(CloudManager.class);

	/**
	 * getInstance replaces this with a new instance whenever either watched file changes, so
	 * callers that keep an old reference keep working on stale maps.
	 */
	private static CloudManager current = null;

	// Cloud Account infos related members & methods
	public static final String CLOUD_ACCOUNT_INFOS_TAG = "CloudAccountInfos";
	/**
	 * Read by loadCloudAccountInfos and rewritten in full by saveCloudAccountInfos; in cluster
	 * mode the lock file is this path plus ".lock".
	 */
	public static final String CLOUD_ACCOUNT_INFOS_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/cloud/cloudAccountInfos.xml";

	/**
	 * getInstance and checkForUpdate poll this watcher; saveCloudAccountInfos calls
	 * updateLastChanged on it after each write.
	 */
	protected FileWatcher cloudAccountInfosFileWatcher = new FileWatcher(CLOUD_ACCOUNT_INFOS_FILE);    
	/**
	 * The inner map is keyed by the info's cloud account id, not the info's own id, so adding a
	 * second info for the same account replaces the first.
	 */
	protected HashMap<String, HashMap> cloudAccountInfos = new HashMap<String, HashMap>();  // Key: Account type, Val: HashMap<String, CloudAccountInfo>, where the key is account id


	// Cloud Instance to IP mapping 
	public static final String CLOUD_INSTANCE_IP_MAPPING_DIR = Configuration.ZALMERIO_ROOT_PATH + "platform/cloud/";
	public static final String CLOUD_INSTANCE_IP_MAPPING_FILE = "instanceIpMapping.prop"; 
	public static final String CLOUD_INSTANCE_IP_MAPPING_PATH = CLOUD_INSTANCE_IP_MAPPING_DIR + CLOUD_INSTANCE_IP_MAPPING_FILE;
	/**
	 * Shared by the load and save of the IP mapping, so in a cluster a reader and a writer cannot
	 * hold the file at the same time.
	 */
	public static final String CLOUD_INSTANCE_IP_MAPPING_PATH_LOCK = CLOUD_INSTANCE_IP_MAPPING_DIR + CLOUD_INSTANCE_IP_MAPPING_FILE + ".lck";

	protected FileWatcher cloudInstanceIpMappingFileWatcher = new FileWatcher(CLOUD_INSTANCE_IP_MAPPING_PATH);
	/**
	 * Keys come from CloudManagerHelper.getCloudInstanceIpMappingKey(cloudAccountId, instanceId);
	 * getInstancesByAccount expects each key to start with the account id and to place the
	 * instance id after "*;*". A value may be an empty string when no IP was found.
	 */
	protected Properties instanceIpMapping = new Properties();


	/**
	 * Both files are loaded eagerly, so the instance is ready as soon as getInstance returns it.
	 */
	private CloudManager() {
		load();
	}

	/**
	 * Static and synchronized, so two threads cannot build rival instances. fileHasChanged runs
	 * only when current is non-null, because of the short-circuit.
	 */
	public synchronized static CloudManager getInstance() {

		if (current == null || fileHasChanged()) {
			current = new CloudManager();
		}
		return current;
	}

	private static boolean fileHasChanged() {

		// The || short-circuits: when the account infos file reports a change, the IP mapping
		// watcher is not checked on this call.
		return current.cloudAccountInfosFileWatcher.isFileChanged(true) || current.cloudInstanceIpMappingFileWatcher.isFileChanged(true);
	}

	private synchronized void load() {

		// Account infos load first; loading them also registers each account's scheduler.
		loadCloudAccountInfos();
		loadInstanceIpMapping();
	}

	private synchronized void loadCloudAccountInfos() {

		// The map is not cleared before loading. On a reload through checkForUpdate or reInit,
		// entries still in the file replace those with the same key, and entries no longer in the
		// file stay.
		synchronized(cloudAccountInfos) {

			File f = new File(CLOUD_ACCOUNT_INFOS_FILE);
			try {

				// A missing file leaves the map as it was; parse or configuration errors are
				// logged and swallowed.
				if (f.exists()) {

					Document doc = XMLUtil.parseXML(f.getAbsolutePath());
					Element elem =  doc.getDocumentElement();
					if (elem != null) {
						setConfiguration(elem);
					}
				}
			} catch (Exception e) {

				log.error("Failed to load cloud accoutn infos configuration from " + f.getAbsolutePath(), e);
			}
		}
		// Reached on failure as well, so the watcher period is reset even when the load did not
		// succeed.
		cloudAccountInfosFileWatcher.setDefaultCheckForChangePeriod();

	}

	/**
	 * Expects a root element with a CloudAccountInfos child holding CloudAccountInfo elements;
	 * each one is parsed and passed to addCloudAccountInfo, which also updates its scheduler.
	 */
	public void setConfiguration(Element elem) {

		Element cloudAccountInfosElem = XMLUtil.getFirstElementByTagName(elem, CLOUD_ACCOUNT_INFOS_TAG);
		if (cloudAccountInfosElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(cloudAccountInfosElem, "CloudAccountInfo");
			if (list != null) {
				CloudAccountInfo info = null;
				Element e = null;
				for (int i = 0 ; i < list.size(); i++) {
					e = (Element)list.get(i);
					info = new CloudAccountInfo();
					info.setConfiguration(e);
					addCloudAccountInfo(info);
				}
			}
		}
	}

	/**
	 * An info with no type is dropped without any message. A missing info id is filled with the
	 * current time in milliseconds, and that id later names the info's scheduler.
	 */
	public void addCloudAccountInfo(CloudAccountInfo cloudAccountInfo) {
		String type = cloudAccountInfo.getType();
		if (type != null) {

			if (cloudAccountInfo.getId() == null)
				cloudAccountInfo.setId(String.valueOf(System.currentTimeMillis()));

			HashMap infosMap = cloudAccountInfos.get(type);
			if (infosMap == null) {
				infosMap = new HashMap();
				cloudAccountInfos.put(type, infosMap);
			}
			// Files the info under its type, creating the inner map on first use, then hands its
			// current operations to the scheduler.
			infosMap.put(cloudAccountInfo.getCloudAccountId(), cloudAccountInfo);

			// update the scheduler for this cloud account infos
			updateCloudAccountInfoScheduler(cloudAccountInfo);
		}    	
	}

	/**
	 * Reuses the info kept for this type and account id if there is one; otherwise it creates one
	 * with a time-based id and registers it. Type-specific setup comes next, and the whole info
	 * file is saved in every case.
	 */
	public void onAddCloudAccount(Account cloudAccount, HashMap extraData, boolean isNew) {

		String type = cloudAccount.getType();
		CloudAccountInfo cloudAccountInfo = getCloudAccountInfo(type, cloudAccount.getId());
		if (cloudAccountInfo == null) {

			cloudAccountInfo = new CloudAccountInfo();
			cloudAccountInfo.setId(String.valueOf(System.currentTimeMillis()));
			cloudAccountInfo.setType(type);
			cloudAccountInfo.setCloudAccountId(cloudAccount.getId());

			addCloudAccountInfo(cloudAccountInfo);
		}

		// Dispatches on the account's runtime class; an account of any other class gets only the
		// generic info and the save.
		if (cloudAccount instanceof GAEAccount) {
			onAddGAEAccount(cloudAccountInfo, extraData, isNew);
		} else if (cloudAccount instanceof AWSAccount) {
			onAddAWSAccount(cloudAccountInfo, extraData, isNew);
		} else if (cloudAccount instanceof HDFSAccount) {
			onAddHDFSAccount(cloudAccountInfo, extraData, isNew);
		}

		saveCloudAccountInfos();
	}

	/**
	 * Does nothing unless the account is new. It makes sure the default GAE log collection policy
	 * exists, creating it from the template of the same id when needed, then links the info to
	 * that policy.
	 */
	private void onAddGAEAccount(CloudAccountInfo cloudAccountInfo, HashMap extraData, boolean isNew) {

		// create scheduled operation for this cloud account
		if (isNew) {

			// set default log collection policy of the application
			LogCollectionSystemManager logCollectionSystemManager = LogCollectionSystemManager.getInstance();
			LogCollectionPolicy defaultGAELogCollectionPolicy = logCollectionSystemManager.getLogCollectionPolicy(GAE_DEFAULT_LOG_COLLECTION_POLICY_ID);
			if (defaultGAELogCollectionPolicy == null) {
				defaultGAELogCollectionPolicy = logCollectionSystemManager.getLogCollectionPolicyTemplate(GAE_DEFAULT_LOG_COLLECTION_POLICY_ID);
				if (defaultGAELogCollectionPolicy != null) {
					logCollectionSystemManager.addLogCollectionPolicy(defaultGAELogCollectionPolicy, true);
				}
			}

			cloudAccountInfo.setLogCollectionPolicyId(GAE_DEFAULT_LOG_COLLECTION_POLICY_ID);


			// set scheduled refresh rate
			String cronExpression = Configuration.getInstance().getPropertiesManager().getProperty("cloud.gae.defaultRefreshRate", "0 0 0 * * ? *");
			if (cronExpression != null && cronExpression.length() > 0) {
				XpoScheduledOperation schedOp = CloudManagerHelper.createScheduler(cloudAccountInfo.getType(), cloudAccountInfo.getCloudAccountId(), cronExpression);
				if (schedOp != null)
					cloudAccountInfo.setSchedOp(schedOp);
			}
		}
	}

	/**
	 * A region from extraData is used unless it is empty or the literal "none". If none was given
	 * and none was stored before, the first entry of AmazonCloudExpoClient.REGIONS_EC2 becomes the
	 * default. This runs for existing accounts too; only the scheduler is limited to new ones.
	 */
	private void onAddAWSAccount(CloudAccountInfo cloudAccountInfo, HashMap extraData, boolean isNew) {

		if (extraData != null) {
			String defaultRegion = (String)extraData.get("defaultRegion");
			if (defaultRegion != null && defaultRegion.length() > 0 && !defaultRegion.equals("none")) {
				cloudAccountInfo.setDefaultRegion(defaultRegion);
			}
		}

		if (cloudAccountInfo.getDefaultRegion() == null) {
			cloudAccountInfo.setDefaultRegion(AmazonCloudExpoClient.REGIONS_EC2[0]);
		}

		// create scheduled operation for this cloud account
		if (isNew) {

			// set scheduled refresh rate
			String cronExpression = Configuration.getInstance().getPropertiesManager().getProperty("cloud.aws.defaultRefreshRate", "0 0 * * * ? *");
			if (cronExpression != null && cronExpression.length() > 0) {
				XpoScheduledOperation schedOp = CloudManagerHelper.createScheduler(cloudAccountInfo.getType(), cloudAccountInfo.getCloudAccountId(), cronExpression);
				if (schedOp != null)
					cloudAccountInfo.setSchedOp(schedOp);
			}
		}
	}

	private void onAddHDFSAccount(CloudAccountInfo cloudAccountInfo, HashMap extraData, boolean isNew) {

	}

	/**
	 * A request with no account is ignored. The stored info is found by the account's type and id;
	 * if it exists, it is removed (which also clears its scheduler) before the type-specific
	 * cleanup runs, and the file is saved only in that case.
	 */
	public void onRemoveCloudAccount(AccountAdministrationRequest accountAdminRequest) {

		Account acc = accountAdminRequest.getAccount();
		if (acc == null)
			return;

		String type = acc.getType();
		String cloudAccountInfoId = acc.getId();

		CloudAccountInfo cloudAccountInfo = getCloudAccountInfo(type, cloudAccountInfoId);

		if (cloudAccountInfo != null) {

			removeCloudAccountInfo(cloudAccountInfo);

			// Dispatches on the account held by the stored info, not on the account in the
			// request.
			Account cloudAccount = cloudAccountInfo.getCloudAccount();
			if (cloudAccount instanceof GAEAccount) {
				onRemoveGAEAccount(accountAdminRequest, cloudAccountInfo);
			} else if (cloudAccount instanceof AWSAccount) {
				onRemoveAWSAccount(accountAdminRequest, cloudAccountInfo);
			} else if (cloudAccount instanceof HDFSAccount) {
				onRemoveHDFSAccount(accountAdminRequest, cloudAccountInfo);
			}

			saveCloudAccountInfos();
		}
	}

	/**
	 * Removes the entry keyed by cloud account id, then clears the scheduler named after the
	 * info's own id by giving it an empty list. An info with no type, or a type with no map,
	 * changes nothing.
	 */
	public void removeCloudAccountInfo(CloudAccountInfo cloudAccountInfo) {

		if (cloudAccountInfo.getType() != null) {
			HashMap infosMap = cloudAccountInfos.get(cloudAccountInfo.getType());
			if (infosMap != null) {
				infosMap.remove(cloudAccountInfo.getCloudAccountId());
				removeCloudAccountInfoScheduler(cloudAccountInfo.getId());
			}
		}    	
	}

	/**
	 * Deletes every system metadata entry whose source equals the account's type-and-id string,
	 * removing related data as well (both flags true), then removes the account's logs.
	 */
	private void onRemoveGAEAccount(AccountAdministrationRequest accountAdminRequest, CloudAccountInfo cloudAccountInfo) {

		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();        
		Account acc = cloudAccountInfo.getCloudAccount();

		HashSet<String> cuIds = new HashSet<String>(); // Collection Unit Ids

		if (acc != null) {

			// Remove all applications which are attached to this account
			MetaData[] applications = metaDataMgr.getAllSystemMetaDatas();
			if (applications != null && acc != null) {

				String source = acc.getTypeAndId();
				for (int i = 0 ; i < applications.length ; i++) {
					if (applications[i].isFromSource(source))
						metaDataMgr.removeMetaData(applications[i].getId(), true, true);
				}
			}

			// remove logs (if applicable)
			removeCloudAccountLogs(acc, accountAdminRequest.isRemoveCollectionUnits(), cuIds);
		}
	}

	/**
	 * Order: logs first, then the instance accounts and their host entries, then this account's IP
	 * mapping entries, saving the mapping file.
	 */
	private void onRemoveAWSAccount(AccountAdministrationRequest accountAdminRequest, CloudAccountInfo cloudAccountInfo) {

		// remove logs (if applicable)
		removeCloudAccountLogs(cloudAccountInfo.getCloudAccount(), accountAdminRequest.isRemoveCollectionUnits(), null);

		//remove instance accounts and cloud instances from the address book
		removeCloudInstanceAccounts(cloudAccountInfo.getCloudAccount(), null);

		// remove instance ip mapping
		removeInstanceIpMapping(cloudAccountInfo.getCloudAccount(), true);

	}	


	private void onRemoveHDFSAccount(AccountAdministrationRequest accountAdminRequest, CloudAccountInfo cloudAccountInfo) {


	}

	/**
	 * For each instance account under the cloud account, deletes the host named after the account
	 * name, then removes the account from the address book. A null filter is passed straight
	 * through to the address book.
	 */
	protected void removeCloudInstanceAccounts(Account cloudAccount, AddressFilter filter) {

		AddressBook addressBook = AddressBook.getInstance();
		List<Account> instanceAccounts = addressBook.getCloudInstanceAccounts(cloudAccount.getId(), filter);

		HostsManager hostsManager = HostsManager.getInstance();

		if (instanceAccounts != null) {
			for (Account instanceAccount: instanceAccounts) {
				hostsManager.deleteHost(instanceAccount.getAccountName(), true);
				addressBook.removeAccount(instanceAccount.getId());
			}
		}
	}


	/**
	 * Queries the log ids tied to this account, then removes each log browser on its own; one
	 * failure is logged and the loop moves on to the next id.
	 */
	protected void removeCloudAccountLogs(Account acc, boolean removeCollectionUnits, HashSet<String> cuIds) {

		CloudQuery cloudQuery = new CloudQuery();        
		cloudQuery.setType(acc.getType());
		cloudQuery.setAccount(acc);
		List<String> cloudLogIds = CloudManagerHelper.getCloudLogIds(cloudQuery);        
		if (cloudLogIds != null && cloudLogIds.size() > 0) {

			SiteAdministrator siteAdmin = SiteManagment.getAdminInstance();
			String lbmId = null;
			for (int i = 0 ; i < cloudLogIds.size() ; i++) {
				lbmId = cloudLogIds.get(i);
				try {

					siteAdmin.removeLogBrowser(lbmId);
				} catch (Exception e1) {
					log.error("Failed to remove log " + lbmId + " of GAE account " + acc.getAccountName(), e1);
				}
			}
		}        
	}	

	/**
	 * Returns null when the type has no map or the account id is not in it.
	 */
	public CloudAccountInfo getCloudAccountInfo(String type, String cloudAccountId) {

		HashMap infosMap = cloudAccountInfos.get(type);
		CloudAccountInfo info = null;
		if (infosMap != null)
			info = (CloudAccountInfo)infosMap.get(cloudAccountId);

		return info;
	}


	/**
	 * Turns the info's scheduled operation into a flat list: a MultiScheduledOperation gives its
	 * child operations, a single operation gives a one-item list, and no operation gives an empty
	 * list, which clears the schedule.
	 */
	protected void updateCloudAccountInfoScheduler(CloudAccountInfo cloudAccountInfo) {

		if (cloudAccountInfo == null)
			return;

		List scheduledOpsList = new ArrayList();        
		if (cloudAccountInfo.getSchedOp() != null) {
			XpoScheduledOperation op = cloudAccountInfo.getSchedOp();
			if (op instanceof MultiScheduledOperation) {
				MultiScheduledOperation multi = (MultiScheduledOperation)op;
				List schedOps = multi.getSchedOps();
				if (schedOps != null)
					scheduledOpsList.addAll(schedOps);
			} else {
				scheduledOpsList.add(op);
			}
		}

		updateCloudAccountInfoScheduler(cloudAccountInfo.getId(), scheduledOpsList);		   
	}

	protected void removeCloudAccountInfoScheduler(String cloudAccountInfoId) {

		updateCloudAccountInfoScheduler(cloudAccountInfoId, new ArrayList());
	}

	/**
	 * The scheduler entry is named after the info id, not the cloud account id; for example, info
	 * id "1700" becomes "CloudAccountInfo-1700".
	 */
	protected void updateCloudAccountInfoScheduler(String cloudAccountInfoId, List scheduledOpsList) {

		String id = "CloudAccountInfo-" + cloudAccountInfoId;
		SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();
		mgr.setScheduledOps(id, scheduledOpsList);
	}


	/**
	 * Synchronized, so saves within one JVM do not overlap; in cluster mode, the lock file keeps
	 * nodes from writing at the same time.
	 */
	public synchronized void saveCloudAccountInfos() {

		File f = new File(CLOUD_ACCOUNT_INFOS_FILE);
		Document doc = null;

		boolean isCluster = Configuration.getInstance().isCluster();
		ZalmerioFileLock zalmerioFileLock = null;

		try {     

			if (isCluster) {
				String lockFile = CLOUD_ACCOUNT_INFOS_FILE + ".lock";
				zalmerioFileLock = new ZalmerioFileLock(lockFile);
				boolean lockFileCreated = zalmerioFileLock.createFileLock();

				// couldn't lock it... wait for it to be deleted and try again
				if (!lockFileCreated) {

					// After a failed first attempt, the lock is released and then retried every
					// 100 ms for up to 5000 ms, about 50 tries. If it still fails, the method
					// returns without writing.
					zalmerioFileLock.releaseFileLock();
					long start = System.currentTimeMillis();
					while (!lockFileCreated && System.currentTimeMillis() - start < 5000) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException iex) {}

						lockFileCreated = zalmerioFileLock.createFileLock();
					}

					if (!lockFileCreated) {
						log.error("Failed to lock cloud account infos");
						// Set to null so the finally block does not release or delete a lock file
						// this node does not hold.
						zalmerioFileLock = null;
						return;
					}
				}
			}

			// The document is rebuilt from the whole in-memory map on every save; if
			// getConfiguration returns null, an empty document is written.
			doc = XMLUtil.buildXml();
			Element elem = getConfiguration(doc);
			if (elem != null) {
				doc.appendChild(elem);
			}
			XMLUtil.saveXml(doc, f);
			cloudAccountInfosFileWatcher.updateLastChanged();

		} catch (Exception e) {

			log.error("Failed to save cloud account infos to " + f.getAbsolutePath(), e);
		} finally {

			// The lock is released and the lock file deleted even when the write failed; a failed
			// delete is only logged.
			if (isCluster && zalmerioFileLock != null) {
				zalmerioFileLock.releaseFileLock();
				f = new File(zalmerioFileLock.getFileName());
				if (!f.delete()) {
					log.error("failed to delete lock file " + f.getAbsolutePath());
				}
			}
		}

	}

	/**
	 * Puts the infos of every type under a single CloudAccountInfos element inside the root
	 * element, skipping any info whose getConfiguration returns null. An exception is logged, and
	 * whatever root was built so far (possibly null) is returned.
	 */
	public Element getConfiguration( Document doc) {

		Element elem = null;
		try {
			elem = XMLUtil.createZalmerioElement(doc);
			Element cloudAccountInfosElem = doc.createElement(CLOUD_ACCOUNT_INFOS_TAG);

			Iterator it = cloudAccountInfos.values().iterator();
			HashMap infosMap = null;
			CloudAccountInfo info = null;
			Element infoElement = null;
			Iterator it1 = null;
			while (it.hasNext()) {

				infosMap = (HashMap)it.next();
				info = null;
				it1 = infosMap.values().iterator();
				while (it1.hasNext()) {
					info = (CloudAccountInfo)it1.next();
					infoElement = info.getConfiguration(doc);
					if (infoElement != null)
						cloudAccountInfosElem.appendChild(infoElement);
				}

			}
			elem.appendChild(cloudAccountInfosElem);
		} catch (Exception e) {
			log.error("Failed to get cloud account infos configuration", e);
		}

		return elem;

	}

	/**
	 * Creates the directory if it is missing. A missing mapping file returns early, before the
	 * watcher period reset at the end.
	 */
	private synchronized void loadInstanceIpMapping() {

		File instanceIpMappingDir = new File(CLOUD_INSTANCE_IP_MAPPING_DIR);
		if (!instanceIpMappingDir.exists()) {
			if (!instanceIpMappingDir.mkdirs()) {
				log.error("Failed to create instance ip mapping dir " + instanceIpMappingDir.getAbsolutePath());
				return;
			}
		}

		File instanceIpMappingFile = new File(CLOUD_INSTANCE_IP_MAPPING_PATH);

		if (!instanceIpMappingFile.exists()) 
			return;

		boolean isCluster = Configuration.getInstance().isCluster();
		ZalmerioFileLock zalmerioFileLock = null;

		InputStream is = null;
		try {

			// Uses the same lock-and-retry scheme as saveCloudAccountInfos, with the shared .lck
			// path.
			if (isCluster) {
				zalmerioFileLock = new ZalmerioFileLock(CLOUD_INSTANCE_IP_MAPPING_PATH_LOCK);
				boolean lockFileCreated = zalmerioFileLock.createFileLock();

				if (!lockFileCreated) {
					zalmerioFileLock.releaseFileLock();
					long start = System.currentTimeMillis();
					while (!lockFileCreated && System.currentTimeMillis() -start < 5000) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {}

						lockFileCreated = zalmerioFileLock.createFileLock();
					}

					if (!lockFileCreated) {
						log.error("Failed to lock instance ip mapping during load");
						zalmerioFileLock = null;
						return;
					}
				}
			}


			is = new FileInputStream(instanceIpMappingFile);
			// Properties.load adds to the existing table without clearing it, so keys missing from
			// the file survive a reload.
			instanceIpMapping.load(is);

		} catch (Exception e) {
			log.error("Failed to load cloud instance ip mapping from file " + instanceIpMappingFile.getAbsolutePath(), e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
			if (isCluster && zalmerioFileLock != null) {
				zalmerioFileLock.releaseFileLock();
				File f = new File(zalmerioFileLock.getFileName());
				if (!f.delete()) {
					log.error("Failed to delete lock file " + f.getAbsolutePath());
				}
			}
		}
		cloudInstanceIpMappingFileWatcher.setDefaultCheckForChangePeriod();
	}

	/**
	 * Writes the whole in-memory table, under the same directory check and cluster lock as the
	 * load.
	 */
	public synchronized void saveInstanceIpMapping() {

		File instanceIpMappingDir = new File(CLOUD_INSTANCE_IP_MAPPING_DIR);
		if (!instanceIpMappingDir.exists()) {
			if (!instanceIpMappingDir.mkdirs()) {
				log.error("Failed to create instance ip mapping dir " + instanceIpMappingDir.getAbsolutePath());
				return;
			}
		}

		File instanceIpMappingFile = new File(CLOUD_INSTANCE_IP_MAPPING_PATH);

		boolean isCluster = Configuration.getInstance().isCluster();
		ZalmerioFileLock zalmerioFileLock = null;

		OutputStream os = null;
		try {


			if (isCluster) {
				zalmerioFileLock = new ZalmerioFileLock(CLOUD_INSTANCE_IP_MAPPING_PATH_LOCK);
				boolean lockFileCreated = zalmerioFileLock.createFileLock();

				if (!lockFileCreated) {
					zalmerioFileLock.releaseFileLock();
					long start = System.currentTimeMillis();
					while (!lockFileCreated && System.currentTimeMillis() -start < 5000) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {}

						lockFileCreated = zalmerioFileLock.createFileLock();
					}

					if (!lockFileCreated) {
						log.error("Failed to lock instance ip mapping during save");
						zalmerioFileLock = null;
						return;
					}
				}
			}

			// FileOutputStream truncates the file, so the stored table replaces the old contents
			// completely.
			os = new FileOutputStream(instanceIpMappingFile);
			instanceIpMapping.store(os, "Mapping from cloud instances to actual IP address");
			cloudInstanceIpMappingFileWatcher.updateLastChanged();

		} catch (Exception e) {
			log.error("Failed to load cloud instance ip mapping from file " + instanceIpMappingFile.getAbsolutePath(), e);
		} finally {

			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {}
			}

			if (isCluster && zalmerioFileLock != null) {
				zalmerioFileLock.releaseFileLock();
				File f = new File(zalmerioFileLock.getFileName());
				if (!f.delete()) {
					log.error("Failed to delete lock file " + f.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * A null IP is stored as "" because Properties does not accept null values. Since
	 * getCloudInstanceHostAddress treats an empty value as a miss, the next call looks the address
	 * up again.
	 */
	public synchronized void updateInstanceIpMapping(Account cloudAccount, String cloudInstanceId, String ip, boolean save) {

		Properties instanceIpMapping = new Properties();
		instanceIpMapping.put(CloudManagerHelper.getCloudInstanceIpMappingKey(cloudAccount.getId(), cloudInstanceId), (ip == null ? "" : ip));

		updateInstanceIpMapping(instanceIpMapping, cloudAccount, save);
	}


	/**
	 * The accounts must be compared before putAll; once the new values are merged in, the old IPs
	 * are gone and no change could be found.
	 */
	public synchronized void updateInstanceIpMapping(Properties instanceIpMapping, Account cloudAccount, boolean save) {

		updateAccountsByCloudAccount(instanceIpMapping, cloudAccount);

		this.instanceIpMapping.putAll(instanceIpMapping);
		if (save)
			saveInstanceIpMapping();
	}

	private void updateAccountsByCloudAccount(Properties instanceIpMapping, Account cloudAccount) {


		HashSet<String> cloudAccountIdsToUpdate = new HashSet<String>();

		// iterate through all instance ip mapping entries, find these entries whose IP was modified and need to update their accounts
		Iterator it = instanceIpMapping.entrySet().iterator();
		Map.Entry entry = null;
		String key = null;
		String ip = null;
		String currentIp = null;
		String cloudAccountId = null;
		while (it.hasNext()) {
			entry = (Map.Entry)it.next();
			key = (String)entry.getKey();
			ip = (String)entry.getValue();

			// Get the current ip from the current mapping
			currentIp = this.instanceIpMapping.getProperty(key);
			if (ip == null || currentIp == null || ip.equals(currentIp))
				continue;

			cloudAccountId = CloudManagerHelper.getCloudAccountIdFromKey(key);
			if (cloudAccountId != null)
				cloudAccountIdsToUpdate.add(cloudAccountId);

		}

		// update all accounts which belong to the cloudAccounts requiring update
		it = cloudAccountIdsToUpdate.iterator();
		AddressBook addressBook = AddressBook.getInstance();
		List accounts = null;
		Account account = null;
		while (it.hasNext()) {
			cloudAccountId = (String)it.next();
			accounts = addressBook.getCloudInstanceAccounts(cloudAccountId);
			if (accounts != null && accounts.size() > 0) {
				for (int i = 0  ; i < accounts.size() ; i++) {
					account = (Account)accounts.get(i);
					if (account instanceof TelnetAccount) {
						TelShMediaPoolManager.getInstance().updatePool((TelnetAccount)account);
					}
				}
			}
		}
	}

	/**
	 * Iterates over a clone of the table. Each key that starts with the account id is cut after
	 * the "*;*" separator; for example, key "acc1*;*i-5" gives "i-5", which maps to that key's IP.
	 * Keys without the separator are skipped.
	 */
	public HashMap<String, String> getInstancesByAccount(Account cloudAccount) {

		HashMap<String, String> result = new HashMap<String, String>();

		String cloudAccountId = cloudAccount.getId();
		if (cloudAccountId != null) {

			Properties tmp = (Properties)instanceIpMapping.clone();
			Iterator it = tmp.entrySet().iterator();
			Map.Entry<String, String> entry = null;
			String key = null;
			String value = null;
			int index = 0;
			while (it.hasNext()) {

				entry = (Map.Entry)it.next();
				key = entry.getKey();
				value = entry.getValue();

				if (key.startsWith(cloudAccountId)) {

					// the instance id follows the separator in the mapping key
					index = key.indexOf("*;*");
					if (index != -1) {
						key = key.substring(index + "*;*".length());
						result.put(key, value);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Removes every key that starts with the account id, iterating over a clone so the live table
	 * can be changed. The file is written only if something was removed and save is true.
	 */
	public synchronized void removeInstanceIpMapping(Account cloudAccount, boolean save) {

		if (cloudAccount == null)
			return;

		String cloudAccountId = cloudAccount.getId();
		if (cloudAccountId != null) {

			Properties tmp = (Properties)instanceIpMapping.clone();
			Iterator<Object> it = tmp.keySet().iterator();
			String key = null;
			int removed = 0;
			while (it.hasNext()) {
				key = (String)it.next();
				if (key.startsWith(cloudAccountId)) {
					instanceIpMapping.remove(key);
					removed++;
				}
			}

			if (save && removed > 0)
				saveInstanceIpMapping();
		}
	}

	/**
	 * Only GAE queries do anything; any other type is ignored.
	 */
	public void addCloudApplication(CloudQuery cloudQuery) {

		String type = cloudQuery.getType();
		if (type.equals(TYPE_GAE)) {            
			CloudManagerHelper.addGAECloudApplication(cloudQuery);
		}
	}


	public List<CloudInstance> getCloudInstances(Account cloudAccount) {

		return getCloudInstances(cloudAccount, null);
	}

	public List<CloudInstance> getCloudInstances(Account cloudAccount, UserContext userContext) {

		return getCloudInstances(cloudAccount, null, userContext);
	}        

	public List<CloudInstance> getCloudInstances(Account cloudAccount, String region, UserContext userContext) {

		CloudQuery cloudQuery = new CloudQuery();
		cloudQuery.setType(cloudAccount.getType());
		cloudQuery.setAccount(cloudAccount);
		cloudQuery.setUserContext(userContext);
		// Stored under "defaultRegion", the same extraData key onAddAWSAccount reads; a null
		// region is passed on as is.
		cloudQuery.addExtraData("defaultRegion", region);

		return getCloudInstances(cloudQuery);
	}

	/**
	 * Returns null when the query has no account. Otherwise, on every call, the instances are
	 * fetched, turned into a fresh IP table, merged in and saved.
	 */
	public List<CloudInstance> getCloudInstances(CloudQuery cloudQuery) {    	  	  


		Account cloudAccount = cloudQuery.getAccount();
		if (cloudAccount == null)
			return null;

		List<CloudInstance> instances = CloudManagerHelper.getCloudInstances(cloudQuery);        

		// Now create new instanceIpMapping object and check if it contains any new items from the current instanceIpMapping object
		Properties instanceIpMapping = CloudManagerHelper.createCloudInstanceIpMapping(cloudAccount, instances);        
		updateInstanceIpMapping(instanceIpMapping, cloudAccount, true);

		return instances;
	}

	/**
	 * Uses the cached IP when it is non-empty; otherwise it asks the cloud and stores the answer
	 * (or "" for null) with an immediate save.
	 */
	public String getCloudInstanceHostAddress(Account cloudAccount, String cloudInstanceId) {

		String cloudHostAddress = getCachedCloudInstanceHostAddress(cloudAccount, cloudInstanceId);

		if (cloudHostAddress == null || cloudHostAddress.length() == 0) {
			cloudHostAddress = CloudManagerHelper.getCloudInstanceHostAddress(cloudAccount, cloudInstanceId);
			updateInstanceIpMapping(cloudAccount, cloudInstanceId, cloudHostAddress, true);
		}

		return cloudHostAddress;
	}

	protected synchronized String getCachedCloudInstanceHostAddress(Account cloudAccount, String cloudInstanceId) {

		return instanceIpMapping.getProperty(CloudManagerHelper.getCloudInstanceIpMappingKey(cloudAccount.getId(), cloudInstanceId));
	}

	/**
	 * Returns null rather than an empty list when nothing matches. An info is skipped only when
	 * its account is in the address book and hidden from the user; infos whose account is not
	 * found are kept. Two or more results are sorted with CloudAccountInfosComparator.
	 */
	public List<CloudAccountInfo> getCloudAccountInfos(UserContext userContext, String type) {

		List<CloudAccountInfo> infosList = null;

		HashMap<String, CloudAccountInfo> tmp = cloudAccountInfos.get(type);
		if (tmp != null) {

			String cloudAccountId = null;
			CloudAccountInfo info = null;

			AddressBook addressBook = AddressBook.getInstance();
			Iterator it = tmp.entrySet().iterator();
			Map.Entry entry = null;
			while (it.hasNext()) {
				entry = (Map.Entry)it.next();

				cloudAccountId = (String)entry.getKey();
				info = (CloudAccountInfo)entry.getValue();

				Account cloudAccount = addressBook.getAccountById(cloudAccountId);
				if (cloudAccount != null && !userContext.isAccountVisible(cloudAccountId))
					continue;

				if (infosList == null) {
					infosList = new ArrayList<CloudAccountInfo>();
				}
				infosList.add(info);
			}
		}

		if (infosList != null && infosList.size() > 1)
			Collections.sort(infosList, new CloudAccountInfosComparator());

		return infosList;
	}


	/**
	 * Reloads each file into this same instance when its watcher reports a change; the two checks
	 * are independent, and neither reload clears the old state first.
	 */
	public void checkForUpdate() {

		if (cloudAccountInfosFileWatcher.isFileChanged(true)) {
			loadCloudAccountInfos();
		}        

		if (current.cloudInstanceIpMappingFileWatcher.isFileChanged(true)) {
			loadInstanceIpMapping();
		}
	}
	/**
	 * Reloads both files in the same order as the constructor, merging into the existing maps.
	 */
	public void reInit() {

		load();
	}


}
