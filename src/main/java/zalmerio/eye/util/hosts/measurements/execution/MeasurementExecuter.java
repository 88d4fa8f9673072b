/*
 * Base for host-type-specific executers whose execute returns a HostMeasurement. A static map
 * gives the executer class name for a host type, built through Configurator. shouldExecute reads
 * the last execution status that HostsManager caches, together with the
 * hostMeasurementExecutionSuspendTime property, to hold off reruns after a failure;
 * updateExecutionStatus records new results there. The account used is the default account id when
 * AddressBook knows it, else the first id in accountsIds.
 */
package zalmerio.eye.util.hosts.measurements.execution;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.measurements.HostMeasurement;

public abstract class MeasurementExecuter {
	
	/**
	 * Maps a host type ("windows", "unix") to the executer class name; other types yield null.
	 */
	protected static final HashMap executers = new HashMap();
	
	public static final String SCRIPT_RESULTS_SEP = "\n";
	
	static {
		executers.put("windows", "zalmerio.eye.util.hosts.measurements.execution.WindowsMeasurementExecuter");
		executers.put("unix", "zalmerio.eye.util.hosts.measurements.execution.UnixMeasurementExecuter");
	}
	
	protected String host;
	protected String measurementType;
	protected List accountsIds = null;
	protected String defaultAccountId = null;  /* if null then use accounts ids list */
	
	protected static final Logger log = Logger.getLogger(MeasurementExecuter.class);
	
	public abstract HostMeasurement execute();
	
	/**
	 * With no cache entry the measurement runs. A null status runs unless the suspend time is
	 * negative. After a failure a positive suspend time allows a rerun only once that much time
	 * has passed; 0 always reruns and a negative value never does. Any other status runs.
	 */
	public  boolean shouldExecute(String host,String measurmentType) {
		final HostsManager hostsMgr = HostsManager.getInstance(); 
		if (!hostsMgr.isHostExecutionStatusCacheExists(host,measurmentType))
			return true;
		
		final MeasurementExecutionStatus status = hostsMgr.getLastHostExecution(host,measurmentType);
		
		// Defaults to 24*60*60*1000 = 86,400,000 ms, one day; e.g. a failure 3,600,000 ms ago is
		// then not rerun.
		final long suspendTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("hostMeasurementExecutionSuspendTime", 24*60*60*1000);
		
		if (status == null) {
			if (suspendTime>=0)
				return true;
			else 
				return false;
		}
		
		if (status.measurementExecutionFailed()) {
			final long currentTime = System.currentTimeMillis();
			final long lastExecution = status.getLastExecution();
			if (suspendTime > 0)
				return currentTime - lastExecution > suspendTime;
			else if (suspendTime==0)
				return true;
			else
				return false;
		}
		
		return true;
	}
	
	public void updateExecutionStatus(String host,int status,long executionTime,String errorMessage,String measurmentType) {
		final HostsManager hostsMgr = HostsManager.getInstance(); 
		hostsMgr.updateHostExecutionStatus(host,status,executionTime,errorMessage,measurmentType);
	}
	
	/**
	 * Returns null for an unknown or empty class name, or when the instance built is not a
	 * MeasurementExecuter.
	 */
	public static MeasurementExecuter  getMeasurementExecuterByHostType(String hostType) {
		final String clsName = (String)executers.get(hostType);
		if (clsName == null || clsName.length()==0) return null;
		Object o = Configurator.createInstance(clsName);
		if (o !=null && o instanceof MeasurementExecuter) 
			return (MeasurementExecuter)o;
		
		return null;
	}
	
	protected String getPreferedAccountId() {
		if (canUseDefaultAccount()) 
			return getDefaultAccountId();
		
		return getAccountToUse();
	}
	
	/**
	 * True only for a non-empty default id that AddressBook resolves to an account.
	 */
	protected boolean canUseDefaultAccount() {
		boolean canUseDefaultAccount = false;
		final String defaultAccountId = getDefaultAccountId();
		if (defaultAccountId != null && defaultAccountId.length() >0){
			final AddressBook addressBook = AddressBook.getInstance();
			Account acc = addressBook.getAccountById(defaultAccountId);
			if (acc !=null) {
				canUseDefaultAccount = true;
			}
		}
		
		return canUseDefaultAccount;
	}
	
	/**
	 * Returns the first id in the list, or null when the list is null or empty.
	 */
	protected String getAccountToUse() {
		List accountsIds = getAccountsIds(); 
		if (accountsIds !=null && accountsIds.size() >0) {
			return (String)accountsIds.get(0);
		}
		
		return null;
		
	}
	
	/**
	 * Splits a comma-separated type, e.g. "cpu,memory" into {"cpu","memory"}; null when no type is
	 * set.
	 */
	public String[] getMeasurementTypes() {
		String measurementType = getMeasurementType();
		if (measurementType != null) {
			return measurementType.split(",");
		}
		
		return null;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getMeasurementType() {
		return measurementType;
	}

	public void setMeasurementType(String measurementType) {
		this.measurementType = measurementType;
	}

	public List getAccountsIds() {
		return accountsIds;
	}

	public void setAccountsIds(List accountsIds)  {
		this.accountsIds = accountsIds;
	}

	public String getDefaultAccountId() {
		return defaultAccountId;
	}

	public void setDefaultAccountId(String defaultAccountId) {
		this.defaultAccountId = defaultAccountId;
	}
	
	

}
