/*
 * Runs a collection monitor. createData prepares the repository data and may disable collection
 * for a limited license. Each monitor() call on the master node, unless data is ignored, builds a
 * generator request from the configuration and data, with alerts on and view-only off. The data's
 * UI visibility follows whether this node is master.
 */
package zalmerio.eye.system.monitor.collection;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.repository.collection.SystemHealthRepositoryCollectionData;
import zalmerio.eye.system.monitor.ZalmeRioSystemHealthMonitor;

public class ZalmeRioSystemHealthCollectionMonitor extends ZalmeRioSystemHealthMonitor{
	
	/**
	 * Set only in createData, when a limited license has no allowed data volume; nothing here
	 * clears it, so monitor() skips generation from then on.
	 */
	protected boolean ignoreData = false;

	@Override
	public void init(){
		super.init();
		// Without a configuration there is no data to adjust.
		if (super.config == null){
			return;
		}
		if (this.data != null){
			this.data.setVisibleInUi(Configuration.getInstance().isMaster());
		}
	}

	@Override
	protected SystemHealthRepositoryData createData(){
		SystemHealthRepositoryCollectionData result = new SystemHealthRepositoryCollectionData(getKey());
		// Status starts at 1 and drops to 0 in the disabled case below.
		result.setStatus(1);
		
		ZalmerioManagment mng = SiteManagment.getInstance().getZalmerioManagment();
		ZalmerioLicenseManager license = ZalmerioLicenseManager.getInstance();
		long dataVolumeAllowed = mng.getDataVolumeAllowed();
		// a limited license without allowed data volume disables the collection data
		if (license.isLimitedLicense() && dataVolumeAllowed <= 0){
			this.ignoreData = true;
			result.setStatus(0);
		}
		return result;
	}

	@Override
	public void monitor() {
		if (!this.ignoreData && Configuration.getInstance().isMaster()){
			// These casts rely on the config being a collection configuration and the data being
			// the collection data built by createData.
			SystemHealthCollectionMonitorConfiguration collectionConfig = (SystemHealthCollectionMonitorConfiguration)super.config;
			SystemHealthRepositoryCollectionData data = (SystemHealthRepositoryCollectionData)getData();

			ZalmeRioSystemHealthDataGeneratorRequest request = new ZalmeRioSystemHealthDataGeneratorRequest();
			request.setCollectionConfig(collectionConfig);
			request.setData(data);
			request.setSendAlerts(true);
			request.setViewOnly(false);
			
			ZalmeRioSystemHealthCollectionDataGenerator gen = new ZalmeRioSystemHealthCollectionDataGenerator();
			gen.generateData(request);
		}
		// Visibility is refreshed on every cycle, so a change in master role shows up on the next
		// run.
		if (this.data != null){
			this.data.setVisibleInUi(Configuration.getInstance().isMaster());
		}
	}
}
