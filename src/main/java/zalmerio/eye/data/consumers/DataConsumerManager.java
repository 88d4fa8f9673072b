/*
 * Loads data consumer definitions from the JSON files under conf/dataConsumers, system first and
 * then user, indexes them by log type, and builds runner objects for a log type on request. The
 * manager is a lazily built singleton held in InstanceHolder. reload swaps in a newly loaded
 * instance, so a caller that kept the old reference keeps the old map. It also resolves each log's
 * consumer directory and manages a maintenance marker file there, which DataConsumerHelper creates
 * before it queues maintenance jobs.
 */
package zalmerio.eye.data.consumers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.data.consumers.exceptions.DataConsumerException;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class DataConsumerManager {

	protected static Logger log = Logger.getLogger(DataConsumerInfo.class);
	
	private static String pathToDataConsumersDir = Configuration.ZALMERIO_ROOT_PATH + "conf/dataConsumers";
	private static String pathToSystem = pathToDataConsumersDir + "/system";
	private static String pathToUser = pathToDataConsumersDir + "/user";

	private final String JSON_FILE_TYPE = ".json";
	private final String MAINTENANCE_FILE_NAME = "maintenance";
	
	/**
	 * Maps each log type to its definitions in load order, system before user; the key "*" holds
	 * the consumers for all log types.
	 */
	private Map<String, List<DataConsumerInfo>> logTypeVsDataConsumerInfo;
	
	protected File dataConsumerMainPath;
	protected boolean hasAllConsumer;
	
	/**
	 * When the root directory is missing or unreadable, the map stays empty and
	 * dataConsumerMainPath stays null, because the root is checked before the system and user
	 * subdirectories.
	 */
	private DataConsumerManager() {
		logTypeVsDataConsumerInfo = new HashMap<>();
		dataConsumerMainPath = null;
		hasAllConsumer = false;
		
		File dir = new File(pathToDataConsumersDir);
		File[] dirs = dir.listFiles();
		
		if (!dir.exists() || dirs == null) {
			return;
		}
		
		String dataConsumerPath = Configuration.getInstance().getPropertiesManager().getProperty("data.consumer.path", "");
		if (StringUtil.isNotEmpty(dataConsumerPath)) {
			dataConsumerPath = ZalmerioUtil.replaceWithEnvVariables(dataConsumerPath);
			dataConsumerMainPath = new File(dataConsumerPath);
		}
		
		ObjectMapper mapper = new ObjectMapper();

		// System definitions load first, so within a log type they come before user ones in the
		// list of runners.
		loadDataConsumersByDir(pathToSystem, mapper);
		loadDataConsumersByDir(pathToUser, mapper);
	}
	
	private void loadDataConsumersByDir(String pathToDir, ObjectMapper mapper) {
		File dir = new File(pathToDir);
		
		if (!dir.exists() || !dir.isDirectory()) {
			return;
		}

		File[] dataConsumerInfoFiles = dir.listFiles();
		
		if (dataConsumerInfoFiles == null) {
			return;
		}
		
		// Files that are not JSON are skipped. A file whose init returns false is not registered,
		// and parse errors are logged, so one bad file does not stop the rest from loading.
		for (File dataConsumerInfoFile : dataConsumerInfoFiles) {
			String absolutePath = dataConsumerInfoFile.getAbsolutePath();
			
			boolean isJsonFile = absolutePath.endsWith(JSON_FILE_TYPE);
			
			if (isJsonFile) {
				try {
					DataConsumerInfo dataConsumerInfo = mapper.readValue(dataConsumerInfoFile, DataConsumerInfo.class);
					if (dataConsumerInfo != null) {
						if (dataConsumerInfo.init()) {
							String logType = dataConsumerInfo.getLogType();
							
							// an empty log type is registered under "*", meaning all log types
							if (StringUtil.isEmpty(logType)) {
								logType = "*";
							}
							
							if (logType.equalsIgnoreCase("*")) {
								hasAllConsumer = true;
							}
							
							List<DataConsumerInfo> dataConsumerInfos = logTypeVsDataConsumerInfo.get(logType);
							if (dataConsumerInfos == null) {
								dataConsumerInfos = new ArrayList<>();
								logTypeVsDataConsumerInfo.put(logType, dataConsumerInfos);
							}
							
							dataConsumerInfos.add(dataConsumerInfo);
						}
					}
					else {
						throw new DataConsumerException("can not load conf file: " + absolutePath);
					}
				}
				catch(IOException | DataConsumerException e) {
					log.error(e.getMessage());
				}
			}
		}
	}
	
	public Map<String, List<DataConsumerInfo>> getLogTypeVsDataConsumerInfo() {
		return logTypeVsDataConsumerInfo;
	}

	public void setLogTypeVsDataConsumerInfo(Map<String, List<DataConsumerInfo>> logTypeVsDataConsumerInfo) {
		this.logTypeVsDataConsumerInfo = logTypeVsDataConsumerInfo;
	}
	
	public Set<String> getConsumerLogTypes() {
		return logTypeVsDataConsumerInfo.keySet();
	}
	
	/**
	 * Creates new runner objects on every call from each definition's classKey and drops any
	 * definition whose class cannot be created. It returns null both for an unknown log type and
	 * when no runner was created. Only the exact key is looked up, so "*" consumers are not merged
	 * in.
	 */
	public List<DataConsumerRunner> getDataConsumerRunner(String logType) {
		List<DataConsumerInfo> dataConsumerInfos = logTypeVsDataConsumerInfo.get(logType);
		if (dataConsumerInfos != null) {
			List<DataConsumerRunner> runners = new ArrayList<>(dataConsumerInfos.size());
			for (DataConsumerInfo dataConsumerInfo : dataConsumerInfos) {
				
				String classKey = dataConsumerInfo.getClassKey();
				DataConsumerRunner runner = (DataConsumerRunner) ClassResourceManager.createObject(classKey);
				if (runner != null) {
					runner.setInfo(dataConsumerInfo);
					runners.add(runner);
				}
			}
			
			if (runners.isEmpty()) {
				return null;
			}
			
			return runners;
		}
		
		return null;
	}
	
	
	public static void main(String[] args) {
		DataConsumerManager instance = DataConsumerManager.getInstance();
		Set<String> consumerLogTypes = instance.getConsumerLogTypes();
		System.out.println(consumerLogTypes);
	}
	
	private static class InstanceHolder {
		private static DataConsumerManager instance = new DataConsumerManager();
	}

	/**
	 * @return instance
	 */
	public static DataConsumerManager getInstance() {
		return InstanceHolder.instance;
	}
	
	/**
	 * reload the instance
	 */
	public void reload() {
		// The replacement is fully constructed before it is assigned; the current instance's
		// fields are not changed.
		InstanceHolder.instance = new DataConsumerManager();
	}
	
	
	public boolean hasAllConsumer() {
		return hasAllConsumer;
	}
	
	/**
	 * With data.consumer.path set, log id "abc" resolves to <path>/abc/consumer; otherwise the
	 * data store's consumer directory for the log is used.
	 */
	public File getDataConsumerMainPath(String logId) {
		return dataConsumerMainPath != null ? new File(dataConsumerMainPath, logId+ "/consumer") : new File(ZalmerioDataStoreManager.getInstance().getZalmerioLogDataConsumerDirectory(logId));
	}

	public File getDataConsumerMainPath() {
		return dataConsumerMainPath;
	}

	public void setDataConsumerMainPath(File dataConsumerMainPath) {
		this.dataConsumerMainPath = dataConsumerMainPath;
	}
	
	/**
	 * Returns true only when the consumer directory already exists and the file is newly created;
	 * an existing file, a missing directory or an IOException all return false.
	 */
	public boolean createMaintenanceFile(String logId) {
		File f;
		File dir = getDataConsumerMainPath(logId);
		if (dir != null && dir.exists()) {
			f = new File(dir, MAINTENANCE_FILE_NAME);
			if (!f.exists()) {
				try {
					return f.createNewFile();
				}
				catch(IOException e) {
					log.error("Failed to create maintenance file " + f, e);
				}
			}
		}
		
		return false;
	}
	
	public boolean hasMaintenanceFile(String logId) {
		File f = getMaintenanceFile(logId);
		if (f != null && f.exists()) {
			return true;
		}
		return false;
	}
	
	public boolean deleteMaintenanceFile(String logId) {
		File f = getMaintenanceFile(logId);
		if (f != null && f.exists()) {
			return f.delete();
		}
		
		return false;
	}
	
	/**
	 * The returned file may not exist, so hasMaintenanceFile and deleteMaintenanceFile check for
	 * it themselves.
	 */
	public File getMaintenanceFile(String logId) {
		File dir = getDataConsumerMainPath(logId);
		if (dir != null) {
			return new File(dir, MAINTENANCE_FILE_NAME);
		}
		
		return null;
	}
}
